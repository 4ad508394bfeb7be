/*
 * Shows a reset-password form with two password fields, sends the new password to the server and,
 * on success, returns the user to a fresh login screen. The constructor inflates the layout, and
 * initView wires the listeners. Both fields strip any non-alphanumeric character as it is typed,
 * and each eye icon toggles its own field between hidden and visible text. Tapping the login
 * button runs resetRequest, which validates the input locally, builds the request parameters, runs
 * the HTTP call on an SdkAsyncTask while the waiting dialog is shown, and parses the reply in
 * onPostExecute. Navigation goes through the shared IActivityManager view stack.
 */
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
   private EditText passwordAgainEt;
   private TextView login;
   private TextView callcustom;
   private EditText passwordEt;
   private ImageView guild_passseen;
   private ImageView guild_passseen_again;
   private ImageView guild_reset_back;
   /**
    * Holds the running reset request; each tap that passes validation replaces it with a new task.
    */
   private SdkAsyncTask<String> resetPassAsyncTask = null;
   private Activity ownerActivity;
   private IActivityManager activityMgr;
   private Context mContext;
   /**
    * The account whose password is reset; it is passed to resetPassParam along with the new
    * password.
    */
   private String username;
   private String id;
   private String phonenum;

   /**
    * Resources and toasts use the activity's base context. initView must run after super has
    * inflated the layout, because it looks up child views by resource name.
    */
   public ResetPassView(Activity ownerActivity, IActivityManager activityMgr, String phonenum, String id, String username) {
      super(ownerActivity.getBaseContext(), ResUtil.getLayoutId(ownerActivity.getBaseContext(), "guild_resetpass"));
      mContext = ownerActivity.getBaseContext();
      this.activityMgr = activityMgr;
      this.id = id;
      this.username = username;
      this.ownerActivity = ownerActivity;
      this.phonenum = phonenum;
      initView();
   }

   private void initView() {
      passwordEt = findViewById(ResUtil.getId(mContext, "guild_login_username_et"));
      passwordAgainEt = findViewById(ResUtil.getId(mContext, "guild_login_username_et_again"));
      passwordEt.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            String editable = passwordEt.getText().toString();
            // Keeps only ASCII letters and digits, so typing "ab#1" leaves "ab1". Writing the
            // cleaned text back fires this watcher again, but the text then already equals its
            // cleaned form, so setText is not repeated. The cursor is moved to the end because
            // setText resets it.
            String str = Pattern.compile("[^a-zA-Z0-9]").matcher(editable).replaceAll("").trim();
            if (!editable.equals(str)) {
               passwordEt.setText(str);
               passwordEt.setSelection(str.length());
            }
         }

         @Override
         public void afterTextChanged(Editable s) {

         }
      });
      // Applies the same letters-and-digits filter to the confirmation field.
      passwordAgainEt.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            String editable = passwordAgainEt.getText().toString();
            String str = Pattern.compile("[^a-zA-Z0-9]").matcher(editable).replaceAll("").trim();
            if (!editable.equals(str)) {
               passwordAgainEt.setText(str);
               passwordAgainEt.setSelection(str.length());
            }
         }

         @Override
         public void afterTextChanged(Editable s) {

         }
      });
      login = findViewById(ResUtil.getId(mContext, "login"));
      callcustom = findViewById(ResUtil.getId(mContext, "callcustom"));
      guild_passseen = findViewById(ResUtil.getId(mContext, "guild_passseen"));
      guild_passseen_again = findViewById(ResUtil.getId(mContext, "guild_passseen_again"));
      guild_reset_back = findViewById(ResUtil.getId(mContext, "guild_reset_back"));
      login.setOnClickListener(this);
      callcustom.setOnClickListener(this);
      guild_passseen.setOnClickListener(this);
      // Selected means hidden mode with the open-eye icon. onClick flips the flag and the icon
      // together, so they must start in step.
      guild_passseen.setSelected(true);
      guild_passseen_again.setOnClickListener(this);
      guild_passseen_again.setSelected(true);
      guild_reset_back.setOnClickListener(this);
      guild_passseen_again.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
      guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
   }

   public void onClick(View v) {
      int id = v.getId();
      // Ids are resolved by name at runtime, so the branches compare against ResUtil lookups
      // rather than constants.
      if (id == ResUtil.getId(mContext, "login")) {
         resetRequest();
      } else if (id == ResUtil.getId(mContext, "guild_passseen")) {
         Log.e("clickguild_passseen", "clickguild_passseen");
         // Going from selected to unselected shows the text as plain visible characters and swaps
         // to the closed-eye icon. Going the other way restores the password input type.
         if (guild_passseen.isSelected()) {
            guild_passseen.setSelected(false);
            guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
            passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
         } else {
            guild_passseen.setSelected(true);
            guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
            passwordEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
         }
         // The eye branches return early; only the login and back branches trigger further work.
         return;
      } else if (id == ResUtil.getId(mContext, "guild_passseen_again")) {
         Log.e("clickguild_passseen", "clickguild_passseen");
         if (guild_passseen_again.isSelected()) {
            guild_passseen_again.setSelected(false);
            guild_passseen_again.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
            passwordAgainEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
         } else {
            guild_passseen_again.setSelected(true);
            guild_passseen_again.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
            passwordAgainEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
         }
         return;
      } else if (id == ResUtil.getId(mContext, "guild_reset_back")) {
         // Back pops this view off the shared stack, which returns to the previous screen.
         activityMgr.NewpopViewFromStack();
      }
   }

   private void resetRequest() {
      // Checks run in order and stop at the first failure: no network, then the two fields differ,
      // then the length. For example, "abc12" in both fields passes the match check but fails on
      // length, since 5 < 6.
      if (!NetworkImpl.isNetworkConnected(getContext())) {
         Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
      } else if (!passwordAgainEt.getText().toString().equals(passwordEt.getText().toString())) {
         Toast.makeText(mContext, "两次输入密码不一致", Toast.LENGTH_LONG).show();
      } else if (passwordEt.getText().toString().length() < 6) {
         Toast.makeText(mContext, TipMessSingle.two_passtooshort, Toast.LENGTH_LONG).show();
      } else {
         // The literal "set_pwd" goes in with the username and new password to build the request
         // map that doInBackground sends.
         final Map params = GuildBaseInfo.getInstance().resetPassParam(mContext, username, passwordEt.getText().toString(), "set_pwd");
         resetPassAsyncTask = new SdkAsyncTask<String>() {
            @Override
            public Activity getOwnerActivity() {
               return ownerActivity;
            }

            @Override
            protected String doInBackground() {
               // the parameters carry the new password, so they are not logged
               Log.e("resetpass", "resetpass");
               return HttpReq.doGuildRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
               // Dismisses the waiting dialog shown when the task started, on every outcome,
               // including empty or unparsable replies.
               activityMgr.cancelWaitingDialog();
               Log.e("resetpassrst", "resetpassrst" + result);
               if (TextUtils.isEmpty(result)) {
                  Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
               } else {
                  try {
                     JSONObject mainObj = new JSONObject(result);
                     // The "state" field holds a JSON string, not an object, so it is read as text
                     // and parsed a second time. A missing field or bad JSON at either step lands
                     // in the JSONException branch.
                     String stateStr = mainObj.getString("state");
                     JSONObject stateObj = new JSONObject(stateStr);
                     int code = stateObj.getInt("code");
                     String msg = stateObj.optString("msg");
                     // The server's msg is shown whatever the code, so a failure reports the
                     // server's own reason.
                     Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                     // Code 1 is the only success case. The new password is stored in
                     // CommMessage.sFindPass, two views are popped (this one and the one beneath
                     // it), and a new LoginView is pushed on top.
                     if (code == 1) {
                        CommMessage.sFindPass = passwordEt.getText().toString();
                        activityMgr.NewpopViewFromStack();
                        activityMgr.NewpopViewFromStack();
                        activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
                     }
                  } catch (JSONException e) {
                     Toast.makeText(mContext, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
                     e.printStackTrace();
                  }

               }
            }
         };
         resetPassAsyncTask.execute();
         // The waiting dialog is shown right after the task is started and is closed again in
         // onPostExecute.
         activityMgr.showWaitingDialog();
      }
   }
}
