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

import java.lang.reflect.Array;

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
      public CpPaymentEntity cppayment;
      protected ChargeAbstractView mCurrentView;
      public ChargeListsResultEntity[] chargeLists;
      private LinearLayout leftLl;
      private LinearLayout rightLl;
      private Context mContext;
      SuccessDialog successDialog;
      public Dialog dialog;
      int type = Integer.MIN_VALUE;
      private static QdPayCallback listener;

      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (SpMmkvUtils.getValue((Context)this, "key_vertical_orientation").equals("key_vertical_orientation")) {
                  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                  Log.w("GuildPayActivity", "GuildPayActivity setRequestedOrientation PORTRAIT");
            }

            this.mContext = this;
            this.cppayment = new CpPaymentEntity();
            Intent intent = this.getIntent();
            int money = intent.getIntExtra(EXTRA_MONEY, 0);

            this.cppayment.setMoney(money);
            this.cppayment.setTitleStr("充值");
            this.cppayment.setItem_desc(intent.getStringExtra(EXTRA_ITEM_DESC));
            this.cppayment.setExt(intent.getStringExtra(EXTRA_ORDER));
            this.cppayment.setPropsId(intent.getStringExtra(EXTRA_PROPSID));
            this.cppayment.setCpData(intent.getStringExtra(EXTRA_CP_DATA));
            this.type = intent.getIntExtra(EXTRA_TYPE, Integer.MIN_VALUE);
            this.addChargeLists();
      }

      protected void onDestroy() {
            super.onDestroy();
            listener = null;
      }

      private void initView() {
            this.setContentView(ResUtil.getLayoutId(this.mContext, "guild_pay_activity"));
            if (SpMmkvUtils.getValue((Context)this, "key_vertical_orientation").equals("key_vertical_orientation")) {
                  FrameLayout ll = (FrameLayout)this.findViewById(ResUtil.getId(this.mContext, "ll_root"));
                  ViewGroup.LayoutParams params = ll.getLayoutParams();
                  params.width = DimensionUtil.getScreenHeight(this);
                  ll.setLayoutParams(params);
            }

            LinearLayout title = (LinearLayout)this.findViewById(ResUtil.getId(this.mContext, "guild_logo_bar"));
            TextView titleStr = (TextView)this.findViewById(ResUtil.getId(this.mContext, "guild_pay_title"));
            titleStr.setText(this.cppayment.getTitleStr());
            ImageView backTen = (ImageView)this.findViewById(ResUtil.getId(this.mContext, "guild_pay_back"));
            this.leftLl = (LinearLayout)this.findViewById(ResUtil.getId(this.mContext, "left"));
            this.rightLl = (LinearLayout)this.findViewById(ResUtil.getId(this.mContext, "right"));
            if (0 == DevBase.DevEnv.LOGO) {
                  title.setVisibility(View.GONE);
            }

            backTen.setOnClickListener(this);
      }

      public void onBackPressed() {
            this.finish();
      }

      public void callback(final PayCallbackInfo callBack) {
            DialogView.cancelDialog(this.dialog);

            try {
                  this.successDialog = new SuccessDialog(this, new View.OnClickListener() {
                        public void onClick(View v) {
                              GuildPayActivity.this.successDialog.cancel();
                              if (GuildPayActivity.listener != null) {
                                    GuildPayActivity.listener.onPayFinish(callBack);
                              }

                              GuildPayActivity.this.finish();
                        }
                  });
                  this.successDialog.show();
            } catch (Exception e) {
                  e.printStackTrace();
            }

      }

      public void addChargeLists() {
            ChargeListsResultEntity alipay = new ChargeListsResultEntity();
            alipay.setPaymentId(6);
            alipay.setPaymentName("支付宝");
            alipay.setExt(this.cppayment.getExt());
            alipay.setItem_desc(this.cppayment.getItem_desc());
            alipay.setMoney(this.cppayment.getDiscountMoney(this.mContext));
            alipay.setPropsId(this.cppayment.getPropsId());
            alipay.setTitle(this.cppayment.getTitleStr());
            ChargeListsResultEntity alipayqr = new ChargeListsResultEntity();
            alipayqr.setPaymentId(8);
            alipayqr.setPaymentName("支付宝扫码");
            alipayqr.setExt(this.cppayment.getExt());
            alipayqr.setItem_desc(this.cppayment.getItem_desc());
            alipayqr.setMoney(this.cppayment.getDiscountMoney(this.mContext));
            alipayqr.setPropsId(this.cppayment.getPropsId());
            alipayqr.setTitle(this.cppayment.getTitleStr());
            ChargeListsResultEntity wx = new ChargeListsResultEntity();
            wx.setPaymentId(5);
            wx.setPaymentName("微信");
            wx.setExt(this.cppayment.getExt());
            wx.setItem_desc(this.cppayment.getItem_desc());
            wx.setMoney(this.cppayment.getDiscountMoney(this.mContext));
            wx.setPropsId(this.cppayment.getPropsId());
            wx.setTitle(this.cppayment.getTitleStr());
            ChargeListsResultEntity wxqr = new ChargeListsResultEntity();
            wxqr.setPaymentId(7);
            wxqr.setPaymentName("微信扫码");
            wxqr.setExt(this.cppayment.getExt());
            wxqr.setItem_desc(this.cppayment.getItem_desc());
            wxqr.setMoney(this.cppayment.getDiscountMoney(this.mContext));
            wxqr.setPropsId(this.cppayment.getPropsId());
            wxqr.setTitle(this.cppayment.getTitleStr());
            ChargeListsResultEntity[] payMentlist = (ChargeListsResultEntity[])Array.newInstance(ChargeListsResultEntity.class, 4);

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

            this.chargeLists = payMentlist;
            this.initView();
            PayListView payListView = new PayListView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            this.leftLl.addView(payListView.createView(), lp);
      }

      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.e("wxpayresult", "wxpayresult");
            if (data == null) {
                  return;
            }

            if (requestCode == 10) {
                  this.finish();
            } else if (requestCode == AlipayView.REQ_ALI && resultCode == RESULT_OK) {
                  String resultMonry = data.getStringExtra(AlipayView.REQ_EXTRA_MONEY);
                  PayCallbackInfo callBack = new PayCallbackInfo();
                  callBack.statusCode = 0;
                  callBack.money = Double.parseDouble(resultMonry);
                  callBack.desc = this.getResources().getString(ResUtil.getStringId(this, "guild_pay_success_des"));
                  this.callback(callBack);
            } else {
                  PayDetailView payDetailView = null;

                  try {
                     payDetailView = (PayDetailView)this.mCurrentView;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if (payDetailView != null) {
                        if (payDetailView instanceof WeixinPayView) {
                              String payResult = data.getExtras().getString("resultCode");
                              ((WeixinPayView)payDetailView).payResult(payResult);
                        }
                     }

            }
      }

      public void replaceRight(ChargeAbstractView view) {
            this.mCurrentView = view;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            this.rightLl.removeAllViews();
            this.rightLl.addView(view.createView(), lp);
      }

      public static void start(Context context, String paramStr, int money, String itemDesc, String order, String cpdata, QdPayCallback callback) {
            Intent openPayIntent = new Intent();
            listener = callback;
            openPayIntent.putExtra(EXTRA_PROPSID, TextUtils.isEmpty(paramStr) ? "0" : paramStr);
            openPayIntent.putExtra(EXTRA_MONEY, money);
            openPayIntent.putExtra(EXTRA_ITEM_DESC, itemDesc);
            openPayIntent.putExtra(EXTRA_ORDER, order);
            openPayIntent.putExtra(EXTRA_CP_DATA, cpdata == null ? "" : cpdata);
            openPayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openPayIntent.setClass(context, GuildPayActivity.class);
            context.startActivity(openPayIntent);
      }

      public void onClick(View v) {
            if (v.getId() == ResUtil.getId(this.mContext, "guild_pay_back")) {
                  this.onBackPressed();
            }

      }
}
