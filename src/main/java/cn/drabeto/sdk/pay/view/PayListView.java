/*
 * Builds the list of pay methods from the activity's charge lists, one row per entry, and swaps
 * the right pane when a row is tapped. Each row's click handler captures its own entity, and
 * choose clears the selection of every row before marking the tapped one, so one row at a time
 * shows as selected.
 */
package cn.drabeto.sdk.pay.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.pay.ChargeAbstractView;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.ali.AlipayView;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;
import cn.drabeto.sdk.pay.weixin.WeixinPayView;

/**
 * The left-hand list of pay methods. Choosing one shows its page on the right: WeixinPayView for
 * 5, AlipayView for 6, 7 and 8 (the scan ids included).
 */
public class PayListView extends ChargeAbstractView {
    private GuildPayActivity activity;
    private LinearLayout listLl;

    public PayListView(GuildPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResUtil.getLayoutId(activity, "guild_pay_list"), null);
        listLl = view.findViewById(ResUtil.getId(activity, "guild_pay_list"));
        for (final ChargeListsResultEntity entity : activity.chargeLists) {
            // Passing the list as parent with attachToRoot false gives the row the list's layout
            // params without adding it; addView below adds it.
            final View row = inflater.inflate(ResUtil.getLayoutId(activity, "guild_pay_list_item"), listLl, false);
            TextView name = row.findViewById(ResUtil.getId(activity, "guild_pay_item_name"));
            name.setText(entity.getPaymentName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(row, entity.getPaymentId());
                }
            });
            listLl.addView(row);
        }
        return view;
    }

    private void choose(View row, int paymentId) {
        for (int i = 0; i < listLl.getChildCount(); i++) {
            listLl.getChildAt(i).setSelected(false);
        }
        row.setSelected(true);
        // Only id 5 opens the WeChat page; every other id falls through to AlipayView.
        if (paymentId == 5) {
            activity.replaceRight(new WeixinPayView(activity, paymentId));
        } else {
            activity.replaceRight(new AlipayView(activity, paymentId));
        }
    }
}
