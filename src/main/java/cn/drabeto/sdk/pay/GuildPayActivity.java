/*
 * Hosts the payment screen. The static start method stores the caller's callback and launches this
 * activity with the order details as intent extras. onCreate copies those extras into a
 * CpPaymentEntity, and addChargeLists builds the four payment options, lays out the screen and
 * puts a PayListView in the left pane. replaceRight shows a detail view in the right pane and
 * records it as mCurrentView. Sub-activity results come back through onActivityResult, and a
 * successful payment goes through callback, which shows a success dialog and reports to the stored
 * QdPayCallback before closing.
 */
package cn.drabeto.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabeto.sdk.baseview.DialogView;
import cn.drabeto.sdk.common.utils.DimensionUtil;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.DevBase;
import cn.drabeto.sdk.pay.ali.AlipayView;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;
import cn.drabeto.sdk.pay.entity.CpPaymentEntity;
import cn.drabeto.sdk.pay.entity.PayCallbackInfo;
import cn.drabeto.sdk.pay.view.PayDetailView;
import cn.drabeto.sdk.pay.view.PayListView;
import cn.drabeto.sdk.pay.view.SuccessDialog;
import cn.drabeto.sdk.pay.weixin.WeixinPayView;
import cn.drabeto.sdk.utils.SpMmkvUtils;

public class GuildPayActivity extends Activity implements View.OnClickListener {
      public static final String EXTRA_CHARGERESOURCE = "chargeSource";
      public static final String EXTRA_PROPSID = "propsId";
      public static final String EXTRA_MONEY = "money";
      public static final String EXTRA_ITEM_DESC = "item_desc";
      public static final String EXTRA_SERVERID = "serverId";
      public static final String EXTRA_ROLEID = "roleId";
      public static final String EXTRA_ORDER = "order";
      public static final String EXTRA_TYPE = "type";
      public static final String EXTRA_CP_DATA = "cpdata";
      /**
       * Order details read from the intent; addChargeLists copies its fields into each payment
       * option.
       */
      public CpPaymentEntity cppayment;
      /**
       * The detail view currently in the right pane. replaceRight sets it, and onActivityResult
       * reads it to forward WeChat results.
       */
      protected ChargeAbstractView mCurrentView;
      /**
       * The payment options in display order, filled by addChargeLists.
       */
      public ChargeListsResultEntity[] chargeLists;
      private LinearLayout leftLl;
      private LinearLayout rightLl;
      private Context mContext;
      SuccessDialog successDialog;
      public Dialog dialog;
      /**
       * Integer.MIN_VALUE marks that no type extra was supplied. start never puts one, so launches
       * through start keep this value.
       */
      int type = Integer.MIN_VALUE;
      /**
       * Static so that start, which runs before any instance exists, can hand over the callback.
       * onDestroy clears it, so a result after destruction notifies nobody.
       */
      private static QdPayCallback listener;

      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Portrait is forced only when the stored value equals the key string itself.
            if (SpMmkvUtils.getValue(this, "key_vertical_orientation").equals("key_vertical_orientation")) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                  Log.w("GuildPayActivity", "GuildPayActivity setRequestedOrientation PORTRAIT");
            }

            mContext = this;
            cppayment = new CpPaymentEntity();
            Intent intent = getIntent();
            // A missing money extra reads as 0.
            int money = intent.getIntExtra(EXTRA_MONEY, 0);

            cppayment.setMoney(money);
            cppayment.setTitleStr("充值");
            cppayment.setItem_desc(intent.getStringExtra(EXTRA_ITEM_DESC));
            cppayment.setExt(intent.getStringExtra(EXTRA_ORDER));
            cppayment.setPropsId(intent.getStringExtra(EXTRA_PROPSID));
            cppayment.setCpData(intent.getStringExtra(EXTRA_CP_DATA));
            type = intent.getIntExtra(EXTRA_TYPE, Integer.MIN_VALUE);
            // addChargeLists also calls initView, so the content view is set here, after the
            // payment entity is filled.
            addChargeLists();
      }

      protected void onDestroy() {
            super.onDestroy();
            listener = null;
      }

      private void initView() {
            setContentView(ResUtil.getLayoutId(mContext, "guild_pay_activity"));
            if (SpMmkvUtils.getValue(this, "key_vertical_orientation").equals("key_vertical_orientation")) {
                  FrameLayout ll = findViewById(ResUtil.getId(mContext, "ll_root"));
                  ViewGroup.LayoutParams params = ll.getLayoutParams();
                  // In portrait mode, the root's width is set to the screen height value from
                  // DimensionUtil.
                  params.width = DimensionUtil.getScreenHeight(this);
                  ll.setLayoutParams(params);
            }

            LinearLayout title = findViewById(ResUtil.getId(mContext, "guild_logo_bar"));
            TextView titleStr = findViewById(ResUtil.getId(mContext, "guild_pay_title"));
            titleStr.setText(cppayment.getTitleStr());
            ImageView back = findViewById(ResUtil.getId(mContext, "guild_pay_back"));
            leftLl = findViewById(ResUtil.getId(mContext, "left"));
            rightLl = findViewById(ResUtil.getId(mContext, "right"));
            // A LOGO setting of 0 hides the title bar; any other value leaves it visible.
            if (0 == DevBase.DevEnv.LOGO) {
                  title.setVisibility(View.GONE);
            }

            back.setOnClickListener(this);
      }

      /**
       * Back closes the screen at once without notifying the listener.
       */
      public void onBackPressed() {
            finish();
      }

      public void callback(final PayCallbackInfo callBack) {
            // Any pending dialog held in dialog is dismissed before the success dialog appears.
            DialogView.cancelDialog(dialog);

            try {
                  // The listener is told only when the user taps the success dialog, and then the
                  // activity finishes. If the dialog fails to show, the exception is printed and
                  // neither happens.
                  successDialog = new SuccessDialog(this, new View.OnClickListener() {
                        public void onClick(View v) {
                              successDialog.cancel();
                              if (listener != null) {
                                    listener.onPayFinish(callBack);
                              }

                              finish();
                        }
                  });
                  successDialog.show();
            } catch (Exception e) {
                  e.printStackTrace();
            }

      }

      public void addChargeLists() {
            ChargeListsResultEntity alipay = new ChargeListsResultEntity();
            alipay.setPaymentId(6);
            alipay.setPaymentName("支付宝");
            alipay.setExt(cppayment.getExt());
            alipay.setItem_desc(cppayment.getItem_desc());
            // Each option carries the discounted amount from getDiscountMoney rather than the raw
            // money, plus the same ext, description, props id and title.
            alipay.setMoney(cppayment.getDiscountMoney(mContext));
            alipay.setPropsId(cppayment.getPropsId());
            alipay.setTitle(cppayment.getTitleStr());
            ChargeListsResultEntity alipayqr = new ChargeListsResultEntity();
            alipayqr.setPaymentId(8);
            alipayqr.setPaymentName("支付宝扫码");
            alipayqr.setExt(cppayment.getExt());
            alipayqr.setItem_desc(cppayment.getItem_desc());
            alipayqr.setMoney(cppayment.getDiscountMoney(mContext));
            alipayqr.setPropsId(cppayment.getPropsId());
            alipayqr.setTitle(cppayment.getTitleStr());
            ChargeListsResultEntity wx = new ChargeListsResultEntity();
            wx.setPaymentId(5);
            wx.setPaymentName("微信");
            wx.setExt(cppayment.getExt());
            wx.setItem_desc(cppayment.getItem_desc());
            wx.setMoney(cppayment.getDiscountMoney(mContext));
            wx.setPropsId(cppayment.getPropsId());
            wx.setTitle(cppayment.getTitleStr());
            ChargeListsResultEntity wxqr = new ChargeListsResultEntity();
            wxqr.setPaymentId(7);
            wxqr.setPaymentName("微信扫码");
            wxqr.setExt(cppayment.getExt());
            wxqr.setItem_desc(cppayment.getItem_desc());
            wxqr.setMoney(cppayment.getDiscountMoney(mContext));
            wxqr.setPropsId(cppayment.getPropsId());
            wxqr.setTitle(cppayment.getTitleStr());
            // The loop places the non-null options in a fixed order: j=0 gets alipay, j=1
            // alipayqr, j=2 wx and j=3 wxqr. Each option is nulled once placed so it is not
            // reused, and with all four built, every slot is filled.
            ChargeListsResultEntity[] payMentlist = new ChargeListsResultEntity[4];

            for(int j = 0; j < 4; ++j) {
                  if (alipay != null) {
                        payMentlist[j] = alipay;
                        alipay = null;
                  } else if (alipayqr != null) {
                        payMentlist[j] = alipayqr;
                        alipayqr = null;
                  } else if (wx != null) {
                        payMentlist[j] = wx;
                        wx = null;
                  } else if (wxqr != null) {
                        payMentlist[j] = wxqr;
                        wxqr = null;
                  }
            }

            chargeLists = payMentlist;
            // initView assigns leftLl, so it must run before the list view is added to it.
            initView();
            PayListView payListView = new PayListView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            leftLl.addView(payListView.createView(), lp);
      }

      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.e("wxpayresult", "wxpayresult");
            // A null data intent ends handling here, even for request code 10.
            if (data == null) {
                  return;
            }

            // Request code 10 closes the activity whatever the result code.
            if (requestCode == 10) {
                  finish();
            } else if (requestCode == AlipayView.REQ_ALI && resultCode == RESULT_OK) {
                  String resultMoney = data.getStringExtra(AlipayView.REQ_EXTRA_MONEY);
                  PayCallbackInfo callBack = new PayCallbackInfo();
                  callBack.statusCode = 0;
                  // The money extra is parsed as a decimal, so "6.00" becomes 6.0. statusCode 0
                  // and the success text then go to callback.
                  callBack.money = Double.parseDouble(resultMoney);
                  callBack.desc = getResources().getString(ResUtil.getStringId(this, "guild_pay_success_des"));
                  callback(callBack);
            } else {
                  PayDetailView payDetailView = null;

                  try {
                     // If mCurrentView is not a PayDetailView, the cast throws, the exception is
                     // printed, and payDetailView stays null, so nothing is forwarded. A null
                     // mCurrentView also leaves it null.
                     payDetailView = (PayDetailView)mCurrentView;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if (payDetailView != null) {
                        // Only a WeixinPayView receives the result, taken as the "resultCode"
                        // string from the returned extras.
                        if (payDetailView instanceof WeixinPayView) {
                              String payResult = data.getExtras().getString("resultCode");
                              ((WeixinPayView)payDetailView).payResult(payResult);
                        }
                     }

            }
      }

      public void replaceRight(ChargeAbstractView view) {
            mCurrentView = view;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Clearing first keeps a single detail view in the right pane at a time.
            rightLl.removeAllViews();
            rightLl.addView(view.createView(), lp);
      }

      public static void start(Context context, String propsId, int money, String itemDesc, String order, String cpdata, QdPayCallback callback) {
            Intent openPayIntent = new Intent();
            // The callback is stored before the activity starts, so later results can reach it. A
            // second call overwrites the first callback.
            listener = callback;
            // An empty or null propsId is sent as "0", and a null cpdata as an empty string.
            openPayIntent.putExtra(EXTRA_PROPSID, TextUtils.isEmpty(propsId) ? "0" : propsId);
            openPayIntent.putExtra(EXTRA_MONEY, money);
            openPayIntent.putExtra(EXTRA_ITEM_DESC, itemDesc);
            openPayIntent.putExtra(EXTRA_ORDER, order);
            openPayIntent.putExtra(EXTRA_CP_DATA, cpdata == null ? "" : cpdata);
            // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an Activity.
            openPayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openPayIntent.setClass(context, GuildPayActivity.class);
            context.startActivity(openPayIntent);
      }

      public void onClick(View v) {
            // Only the back icon is registered with this listener, and it closes the screen the
            // same way as the system back key.
            if (v.getId() == ResUtil.getId(mContext, "guild_pay_back")) {
                  onBackPressed();
            }

      }
}
