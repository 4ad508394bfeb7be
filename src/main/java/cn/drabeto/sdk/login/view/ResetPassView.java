package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassView extends BaseView {
   private EditText guild_login_username_et_again;
   private TextView login;
   private TextView callcustom;
   private EditText guild_login_username_et;
   private ImageView guild_passseen;
   private ImageView guild_passseen_again;
   private ImageView guild_reset_back;
   private SdkAsyncTask<String> resetPassAsyncTask = null;
   private Activity ownerActivity;
   private IActivityManager activityMgr;
   private Context mContext;
   private String username;
   private String id;
   private String phonenum;

   public ResetPassView(Activity ownerActivity, IActivityManager activityMgr, String phonenum, String id, String username) {
      super(ownerActivity.getBaseContext(), ResUtil.getLayoutId(ownerActivity.getBaseContext(), "guild_resetpass"));
      this.mContext = ownerActivity.getBaseContext();
      this.activityMgr = activityMgr;
      this.id = id;
      this.username = username;
      this.ownerActivity = ownerActivity;
      this.phonenum = phonenum;
      this.initView();
   }

   private void initView() {
      this.guild_login_username_et = (EditText)this.findViewById(ResUtil.getId(this.mContext, "guild_login_username_et"));
      this.guild_login_username_et_again = (EditText)this.findViewById(ResUtil.getId(this.mContext, "guild_login_username_et_again"));
      this.guild_login_username_et.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            String editable = guild_login_username_et.getText().toString();
            String str = Pattern.compile("[^a-zA-Z0-9]").matcher(editable).replaceAll("").trim();
            if (!editable.equals(str)) {
               guild_login_username_et.setText(str);
               guild_login_username_et.setSelection(str.length());
            }
         }

         @Override
         public void afterTextChanged(Editable s) {

         }
      });
      this.guild_login_username_et_again.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            String editable = guild_login_username_et_again.getText().toString();
            String str = Pattern.compile("[^a-zA-Z0-9]").matcher(editable).replaceAll("").trim();
            if (!editable.equals(str)) {
               guild_login_username_et_again.setText(str);
               guild_login_username_et_again.setSelection(str.length());
            }
         }

         @Override
         public void afterTextChanged(Editable s) {

         }
      });
      this.login = (TextView)this.findViewById(ResUtil.getId(this.mContext, "login"));
      this.callcustom = (TextView)this.findViewById(ResUtil.getId(this.mContext, "callcustom"));
      this.guild_passseen = (ImageView)this.findViewById(ResUtil.getId(this.mContext, "guild_passseen"));
      this.guild_passseen_again = (ImageView)this.findViewById(ResUtil.getId(this.mContext, "guild_passseen_again"));
      this.guild_reset_back = (ImageView)this.findViewById(ResUtil.getId(this.mContext, "guild_reset_back"));
      this.login.setOnClickListener(this);
      this.callcustom.setOnClickListener(this);
      this.guild_passseen.setOnClickListener(this);
      this.guild_passseen.setSelected(true);
      this.guild_passseen_again.setOnClickListener(this);
      this.guild_passseen_again.setSelected(true);
      this.guild_reset_back.setOnClickListener(this);
      this.guild_passseen_again.setImageResource(ResUtil.getDrawableId(this.mContext, "guild_eye_on"));
      this.guild_passseen.setImageResource(ResUtil.getDrawableId(this.mContext, "guild_eye_on"));
   }

   public void onClick(View v) {
      int id = v.getId();
      if (id == ResUtil.getId(this.mContext, "login")) {
         this.resetRequest();
      } else if (id == ResUtil.getId(this.mContext, "guild_passseen")) {
         Log.e("clickguild_passseen", "clickguild_passseen");
         if (this.guild_passseen.isSelected()) {
            this.guild_passseen.setSelected(false);
            this.guild_passseen.setImageResource(ResUtil.getDrawableId(this.mContext, "guild_eye_off"));
            this.guild_login_username_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
         } else {
            this.guild_passseen.setSelected(true);
            this.guild_passseen.setImageResource(ResUtil.getDrawableId(this.mContext, "guild_eye_on"));
            this.guild_login_username_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
         }
         return;
      } else if (id == ResUtil.getId(this.mContext, "guild_passseen_again")) {
         Log.e("clickguild_passseen", "clickguild_passseen");
         if (this.guild_passseen_again.isSelected()) {
            this.guild_passseen_again.setSelected(false);
            this.guild_passseen_again.setImageResource(ResUtil.getDrawableId(this.mContext, "guild_eye_off"));
            this.guild_login_username_et_again.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
         } else {
            this.guild_passseen_again.setSelected(true);
            this.guild_passseen_again.setImageResource(ResUtil.getDrawableId(this.mContext, "guild_eye_on"));
            this.guild_login_username_et_again.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
         }
         return;
      } else if (id == ResUtil.getId(this.mContext, "guild_reset_back")) {
         this.activityMgr.NewpopViewFromStack();
      }
   }

   private void resetRequest() {
      if (!NetworkImpl.isNetworkConnected(this.getContext())) {
         Toast.makeText(this.mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
      } else if (!this.guild_login_username_et_again.getText().toString().equals(this.guild_login_username_et.getText().toString())) {
         Toast.makeText(this.mContext, "两次输入密码不一致", Toast.LENGTH_LONG).show();
      } else if (this.guild_login_username_et.getText().toString().length() < 6) {
         Toast.makeText(this.mContext, TipMessSingle.two_passtooshort, Toast.LENGTH_LONG).show();
      } else {
         final Map params = GuildBaseInfo.getInstance().resetPassParam(this.mContext, this.username, this.guild_login_username_et.getText().toString(), "set_pwd");
         this.resetPassAsyncTask = new SdkAsyncTask<String>() {
            @Override
            public Activity getOwnerActivity() {
               return ResetPassView.this.ownerActivity;
            }

            @Override
            protected String doInBackground() {
               // the parameters carry the new password, so they are not logged
               Log.e("resetpass", "resetpass");
               return HttpReq.doGuildRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
               ResetPassView.this.activityMgr.cancelWaitingDialog();
               Log.e("resetpassrst", "resetpassrst" + result);
               if (TextUtils.isEmpty(result)) {
                  Toast.makeText(ResetPassView.this.mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
               } else {
                  try {
                     JSONObject mjson = new JSONObject(result);
                     String jstate = mjson.getString("state");
                     JSONObject resultJson = new JSONObject(jstate);
                     int code = resultJson.getInt("code");
                     String msg = resultJson.optString("msg");
                     Toast.makeText(ResetPassView.this.getContext(), msg, Toast.LENGTH_LONG).show();
                     if (code == 1) {
                        CommMessage.sFindPass = ResetPassView.this.guild_login_username_et.getText().toString();
                        ResetPassView.this.activityMgr.NewpopViewFromStack();
                        ResetPassView.this.activityMgr.NewpopViewFromStack();
                        ResetPassView.this.activityMgr.pushViewToStack(new LoginView(ResetPassView.this.ownerActivity, ResetPassView.this.activityMgr));
                     }
                  } catch (JSONException e) {
                     Toast.makeText(ResetPassView.this.mContext, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
                     e.printStackTrace();
                  }

               }
            }
         };
         this.resetPassAsyncTask.execute();
         this.activityMgr.showWaitingDialog();
      }
   }
}
