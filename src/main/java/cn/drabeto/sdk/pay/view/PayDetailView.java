/*
 * Builds the detail pane for one pay method from the activity's current order and its list of pay
 * methods. createView inflates the layout, writes the discounted amount and the method's name,
 * stores the confirm button and only then calls activityCreated, so a subclass finds
 * detailConfirmBt already set when it binds it. selectAmount and showfailInfo are helpers for
 * subclasses.
 */
package cn.drabeto.sdk.pay.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.pay.ChargeAbstractView;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;
import cn.drabeto.sdk.pay.entity.CpPaymentEntity;

/**
 * The right-hand page of one pay method: the amount to pay, the method's name and the confirm
 * button. Subclasses bind the button in activityCreated.
 */
public abstract class PayDetailView extends ChargeAbstractView {
    protected GuildPayActivity activity;
    protected int paymentId;
    protected CpPaymentEntity cppayment;
    protected View detailConfirmBt;
    private View amountView;

    public PayDetailView(GuildPayActivity activity, int paymentId) {
        this.activity = activity;
        this.paymentId = paymentId;
        // The order is read from the activity once, at construction, so the activity's cppayment
        // must be set before this view is made.
        this.cppayment = activity.cppayment;
    }

    public abstract void activityCreated();

    @Override
    public View createView() {
        View view = LayoutInflater.from(activity).inflate(ResUtil.getLayoutId(activity, "guild_pay_detail"), null);
        TextView money = view.findViewById(ResUtil.getId(activity, "guild_pay_chargemoney"));
        // Money is in fen: 48 shows as "¥0.48".
        money.setText("\uffe5" + String.format("%.2f", cppayment.getDiscountMoney(activity) / 100));
        if (this instanceof View.OnClickListener) {
            money.setOnClickListener((View.OnClickListener) this);
        }
        amountView = money;
        TextView method = view.findViewById(ResUtil.getId(activity, "guild_pay_method"));
        // When no entry matches paymentId, the name keeps the layout's text; when several match,
        // the last one wins.
        for (ChargeListsResultEntity entity : activity.chargeLists) {
            if (entity.getPaymentId() == paymentId) {
                method.setText(entity.getPaymentName());
            }
        }
        detailConfirmBt = view.findViewById(ResUtil.getId(activity, "guild_paydetail_confirm"));
        activityCreated();
        return view;
    }

    /**
     * Has no effect until createView has run, since amountView is only set there.
     */
    protected void selectAmount() {
        if (amountView != null) {
            amountView.setSelected(true);
        }
    }

    protected void showfailInfo(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
