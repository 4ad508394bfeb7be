/*
 * Shows a phone-number registration screen inside the SDK's view stack. The user enters a number,
 * requests an SMS code, types the code and a letters-and-digits password, then submits. Clicks go
 * through one debounced onClick, which either switches views via IActivityManager, toggles
 * password masking, or starts one of two SdkAsyncTask requests that share the
 * registerPhoneAsyncTask field. A successful code request starts a Timer whose ticks pass through
 * handler to count down the resend button. A successful registration stores the credentials
 * locally and in GuildBaseInfo, then either pushes a real-name view or reports login success and
 * closes.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickRegisterView extends BaseView {

	/**
	 * Skips the widget lookup, listener wiring and handler creation done by the Activity
	 * constructor, so mSendMess, handler and the inputs stay null.
	 */
	public QuickRegisterView(Context context) {
		super(context);
	}
	
	/**
	 * Passed to every view this screen pushes, and returned by both async tasks' getOwnerActivity.
	 */
	private Activity ownerActivity;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a redraw once the view is attached.
		postInvalidate();
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	private EditText mobile_username_input;
	private EditText mobile_password_input;
	private EditText mobile_mess_input;

	/**
	 * Created in the constructor, so it is bound to the thread that built the view. It receives
	 * countdown ticks from the Timer thread and applies them to mSendMess.
	 */
	Handler handler;
	/**
	 * Replaced on each successful code request; the previous Timer is cancelled first.
	 */
	Timer timer;

	private TextView mSendMess;

	private Context mContext;
	
	DBHelper dbHelper;

	
	IActivityManager activityMgr;
	
	/**
	 * Time in ms of the last click seen by onClick, used to drop clicks that arrive within 1500
	 * ms.
	 */
	private long lastTime = 0;
	
	public QuickRegisterView(Activity owner, IActivityManager mgr) {
		// Inflates the layout that ResUtil resolves by name, using the owner's base context.
		super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_quickregister"));
		mContext = owner.getBaseContext();
		activityMgr = mgr;
		ownerActivity = owner;
		dbHelper = DBHelper.getInstance(mContext);
		// Runs before the handler is created, so mSendMess already exists by the time any tick is
		// handled.
		initView();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what carries the seconds left: 5 shows "请05秒后重试" because of %02d. A value of
				// 0 restores the "重新获取" label, re-enables the button and stops the timer.
				if (msg.what > 0) {
					mSendMess.setText(String.format("请%02d秒后重试", msg.what));
				} 	else {
					mSendMess.setText("重新获取");
					mSendMess.setEnabled(true);
					timer.cancel();
				}
			}
		};
	}
	
	private ImageView eyeimg;
	//复选框和协议
	private ImageView cb_agreement;
	private TextView link_agreement;
	private TextView tv_agreement;
	private LinearLayout ll_agreement;

	/**
	 * Flipped by each cb_agreement tap; starts false, so the box begins unticked.
	 */
	private boolean agreementSelected;
	/**
	 * Set once in initView. When false, the agreement row is hidden and verifyCheckBox always
	 * returns true.
	 */
	private boolean needCheckBox;

	private void initView() {
		mSendMess = findViewById(ResUtil.getId(mContext, "guild_mobile_send_message"));
		mSendMess.setOnClickListener(this);
		mSendMess.setClickable(true);
		findViewById(ResUtil.getId(mContext, "guild_normal_regist1")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_login_confirm_me")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_login_cancle_me")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_haveaccount")).setOnClickListener(this);
		mobile_username_input = findViewById(ResUtil.getId(mContext, "guild_mobile_regist_user"));
		mobile_username_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mobile_password_input = findViewById(ResUtil.getId(mContext, "guild_mobile_login_password"));
		mobile_password_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mobile_password_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String all = mobile_password_input.getText().toString();
				// 去掉非字母数字字符
				String regEx = "[^a-zA-Z0-9]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(all);
				// Example: typing "ab#1" leaves "ab1", and the cursor is moved to index 3. The
				// setText call fires this callback again, but then all equals replace_str, so the
				// rewrite stops after one pass.
				String replace_str = m.replaceAll("").trim();
				if (!all.equals(replace_str)) {
					mobile_password_input.setText(replace_str);
					mobile_password_input.setSelection(replace_str.length());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mobile_mess_input = findViewById(ResUtil.getId(mContext, "guild_mobile_regist_mess"));
		mobile_mess_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		eyeimg = findViewById(ResUtil.getId(mContext, "eyeimg"));
		// The selected state stands for a masked password in onClick, so the first eye tap
		// switches to visible text.
		eyeimg.setSelected(true);
		eyeimg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
		eyeimg.setOnClickListener(this);
		
		ll_agreement = findViewById(ResUtil.getId(mContext,"ll_agreement"));
		cb_agreement = findViewById(ResUtil.getId(mContext, "cb_agreement"));
		cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
		cb_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreementSelected = !agreementSelected;
				if (agreementSelected) {
					cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
				} else {
					cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
				}
			}
		});
		link_agreement = findViewById(ResUtil.getId(mContext,"link_agreement"));
		tv_agreement = findViewById(ResUtil.getId(mContext,"tv_agreement"));
		// Must come after ll_agreement and link_agreement are looked up, because
		// needCheckBoxAgreeMent uses both.
		needCheckBox = needCheckBoxAgreeMent();
	}


	private boolean needCheckBoxAgreeMent() {
		// The agreement is required only when the API_URL meta value contains DAIMIAO or BA_YOU.
		// In that case the link opens the agreement web page for GuildBaseInfo.game_id. Otherwise
		// the row is made INVISIBLE, so it still takes up layout space.
		if (GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(DAIMIAO) ||
				GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(BA_YOU)) {
			link_agreement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity.launchAgreementWebView(getContext(), GuildBaseInfo.game_id);
				}
			});
			return true;
		} else {
			ll_agreement.setVisibility(View.INVISIBLE);
			return false;
		}
	}
	private static final String DAIMIAO = "daimiao";
	private static final String BA_YOU = "bayou";

	private boolean verifyCheckBox() {
		// Blocks submission when the box is required but unticked: it shows a toast and turns the
		// agreement text red.
		if (needCheckBox && !agreementSelected) {
			Toast.makeText(getContext(), "请先确认已阅读《游戏服务协议》", Toast.LENGTH_LONG).show();
			tv_agreement.setTextColor(Color.parseColor("#FF0000"));
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Every click resets lastTime, whether accepted or not. Taps at 0, 1000 and 2000 ms
		// therefore let only the first through, since each later gap is 1000 ms.
		if (currentTime - lastTime < 1500) {
			lastTime = currentTime;
			return;
		}
		lastTime = currentTime;
		int id = v.getId();
		if (id == ResUtil.getId(mContext, "guild_normal_regist1")) {
			// Each navigation pops this view before pushing the next, so the stack does not grow
			// with repeated switches.
			activityMgr.popViewFromStack();
			activityMgr.pushViewToStack(new RegisterAccountNoPhoneView(ownerActivity, activityMgr));
		} else if (id == ResUtil.getId(mContext, "guild_login_confirm_me")) {
			if (!verifyCheckBox()) {
				return;
			}
			submitRequest();
		} else if (id == ResUtil.getId(mContext, "guild_login_cancle_me")) {
			activityMgr.popViewFromStack();
			activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
		} else if (id == ResUtil.getId(mContext, "guild_mobile_send_message")) {
			sendPhoneVerify();
		} else if (id == ResUtil.getId(mContext, "guild_haveaccount")) {
			activityMgr.popViewFromStack();
			activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
		} else if (id == ResUtil.getId(mContext, "eyeimg")) {
			// Tapping while selected shows the password as plain text with the eye_off icon;
			// tapping again restores the password input type and eye_on.
			if (eyeimg.isSelected()) {
				eyeimg.setSelected(false);
				eyeimg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
				mobile_password_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				eyeimg.setSelected(true);
				eyeimg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
				mobile_password_input.setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			}
		}
	}

	// 终止加载
	@Override
	public void stopSyncTask(boolean mayInterruptIfRunning) {
		// Only the most recent task can be cancelled, because sendPhoneVerify and submitRequest
		// both assign this one field.
		if (registerPhoneAsyncTask != null) {
			registerPhoneAsyncTask.cancel(mayInterruptIfRunning);
		}
	}

	SdkAsyncTask<String> registerPhoneAsyncTask;

	private void sendPhoneVerify() {
		String mobile = mobile_username_input.getText().toString().trim();

		// The phone format is checked before the network, so an invalid number shows
		// five_mobilenil even when offline.
		if (!Checker.checkPhoneNumber(mobile, mContext).equals(Checker.IS_OK)) {
			Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!NetworkImpl.isNetworkConnected(getContext())) {
			Toast.makeText(getContext(), TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}
		// Built on the calling thread; the background step only reads it.
		final Map regMap = GuildBaseInfo.getInstance().getRegisterSmsCodeParamsGuide(getContext(), mobile,
				"send_phone_verify");

		registerPhoneAsyncTask = new SdkAsyncTask<String>() {
			@Override
			protected String doInBackground() {
				Log.e("guidebindphone:", "guidebindphone:" + regMap.toString());
				return HttpReq.doGuildRequest(regMap);
			}

			@Override
			protected void onPostExecute(String result) {
				// A null reply is folded into the empty case, so both show ten_networkerr.
				if (result == null)
					result = "";
				if ("".equals(result)) {
					Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject jb;
				try {
					jb = new JSONObject(result);
					// getString returns "state" as text, which is then parsed into its own object.
					// Code 1 means success; any other code shows the server's msg and stops.
					String stateStr = jb.getString("state");
					JSONObject state_object = new JSONObject(stateStr);
					int code = state_object.getInt("code");
					String msg = state_object.optString("msg");

					if (code != 1) {
						Toast.makeText(QuickRegisterView.this.getContext(), msg, Toast.LENGTH_LONG).show();
						return;
					}

					String dataStr = jb.getString("data");
					
					JSONObject data_object = new JSONObject(dataStr);
					// Read only for the log line; nothing else uses it.
					String phone = String.valueOf(data_object.optInt("phone"));
					Log.e("phone", "phone"+phone);
					Toast.makeText(mContext, "获取成功，验证码有效时间为1小时", Toast.LENGTH_LONG).show();
					mSendMess.setEnabled(false);
					if (timer != null) timer.cancel();
					// A fresh Timer is made because a cancelled one cannot schedule again.
					timer = new Timer();
					TimerTask timerTask = new TimerTask() {
						// Each run sends sec and then decrements it, so ticks carry 55, 54, … down
						// to 0, one second apart. The first tick is immediate, since the delay is
						// 0.
						int sec = 55;

						@Override
						public void run() {
							Message msgTemp = new Message();
							msgTemp.what = sec--;
							handler.sendMessage(msgTemp);
						}
					};
					timer.schedule(timerTask, 0, 1000);
				} catch (JSONException e) {
					Toast.makeText(mContext, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
					Log.d("BindPhone", "registed phone returns error msg");
					e.printStackTrace();
				}
			}

			@Override
			public Activity getOwnerActivity() {
				return ownerActivity;
			}

		};
		registerPhoneAsyncTask.execute();

	}

	public void submitRequest() {
		final String pwdStr, uphoneStr, verifyStr;
		pwdStr = mobile_password_input.getText().toString().trim();
		uphoneStr = mobile_username_input.getText().toString().trim();
		verifyStr = mobile_mess_input.getText().toString().trim();
		// Checks run in the order phone, network, code not empty, password. The first failure
		// shows its toast and sends nothing.
		if (!Checker.checkPhoneNumber(uphoneStr, mContext).equals(Checker.IS_OK)) {
			Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();

			return;
		}
		if (!NetworkImpl.isNetworkConnected(getContext())) {
			Toast.makeText(getContext(), TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}

		if (verifyStr.equals("")) {
			Toast.makeText(mContext, TipMessSingle.five_codenil, Toast.LENGTH_SHORT).show();
			return;
		} else if (!Checker.checkPassword(pwdStr, mContext).equals(Checker.IS_OK)) {
			Toast.makeText(getContext(), TipMessSingle.five_passnil, Toast.LENGTH_LONG).show();
			return;
		}

		final Map regMap = GuildBaseInfo.getInstance().phoneRegisterParams(getContext(), uphoneStr, pwdStr, verifyStr,
				"register");
		// A null parameter map stops the request with a toast.
		if (regMap == null) {
			Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			return;
		}
		registerPhoneAsyncTask = new SdkAsyncTask<String>() {
			@Override
			protected String doInBackground() {
				return HttpReq.doGuildRequest(regMap);
			}

			@Override
			protected void onPostExecute(String result) {

				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
					return;
				}

				try {
					JSONObject jb = new JSONObject(result);
					String stateStr = jb.getString("state");
					JSONObject state_object = new JSONObject(stateStr);
					int code = state_object.getInt("code");
					String msg = state_object.optString("msg");
					if (code != 1) {
						Toast.makeText(QuickRegisterView.this.getContext(), msg, Toast.LENGTH_LONG).show();
						return;
					}
					String dataStr = jb.getString("data");
					JSONObject data_object = new JSONObject(dataStr);
					String userId = data_object.optString("id");
					String ticket = data_object.optString("ticket");
					// optInt yields 0 when expires_in is absent, and that value is passed on to
					// QdLoginResult as text.
					int expires_in = data_object.optInt("expires_in");
					
					// The float-window URL is stored only when the reply has a non-empty value.
					if (!TextUtils.isEmpty(data_object.optString("float_window_url"))){
						String httpsfloaturl = data_object.getString("float_window_url");
						SpMmkvUtils.putValue(getOwnerActivity(), "KEY_HTTPS_FLOAT_URL",httpsfloaturl);
					}
					MoneyDiscountHelper.applyDiscountValue(QuickRegisterView.this.getContext(),data_object);

					/* 保存帐号密码 */
					DBHelper.SDK_ACCOUNT account = new DBHelper.SDK_ACCOUNT();
					account.auto_login = 1;
					account.user_name = uphoneStr;
					account.user_password = pwdStr;
					account.is_valid = AccountHelper.ACCOUNT_VALID;
					account.user_id = userId;

					// The same phone and password are also added to AccountHelper's local account
					// list, apart from the database row below.
					AccountHelper.Local_Account myAccount = new AccountHelper.Local_Account();
					myAccount.username = uphoneStr;
					myAccount.password = pwdStr;
					myAccount.isValid = AccountHelper.ACCOUNT_VALID;
					AccountHelper.updateLocalAccounts(myAccount);
					// isAccountPresent picks update or insert, so registering the same account
					// again rewrites its row instead of adding a duplicate.
					if (dbHelper.isAccountPresent(account)) { // already exist
						dbHelper.updateAccount(account);
					} else {
						dbHelper.insertNewAccount(account);
					}
					final QdLoginResult loginrst = new QdLoginResult(userId, uphoneStr, ticket,
							String.valueOf(expires_in), "0", "1");
					GuildBaseInfo.getInstance().SetLoginAuMess(uphoneStr, pwdStr,
							String.valueOf(LoginSwitchManage.getInstance().result_authenticate));
					GuildBaseInfo.getInstance().setAccountInfo(uphoneStr, pwdStr, userId);
					GuildBaseInfo.setAcctsInfo(uphoneStr, userId, pwdStr);
					LoginSwitchManage.getInstance().putPopupNotice(data_object);
					// optInt returns 0 when pop_reg_idcard is missing, so such a reply takes the
					// login-success path. A value of 2 pushes RealViewMust with false and 1 pushes
					// it with true. Any other value pushes nothing and leaves this view on screen.
					int regCard = data_object.optInt("pop_reg_idcard");
					switch (regCard) {
						case 2 :
							activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr,false));
							break;
						case 1:
							activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr,true));
						break;
						case 0:
							activityMgr.notifyLoginSuccess(loginrst);
							activityMgr.showPopupNotice(data_object);
							activityMgr.finishDialogOrActivity();
							break;
					}

					// Reached after every reply with code 1 that parses fully, whichever branch
					// the switch took.
					FancyManager.getInstance().CallRegister(0, "mobile");

				} catch (JSONException e) {
					Toast.makeText(mContext, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

			}

			@Override
			public Activity getOwnerActivity() {
				return ownerActivity;
			}
		};
		registerPhoneAsyncTask.execute();
	}

}
