package cn.drabeto.sdk.pay;

import android.view.View;

/**
 * A page of the pay screen: GuildPayActivity puts the list on the left and the chosen method's
 * page on the right.
 */
public abstract class ChargeAbstractView {
    public abstract View createView();
}
