/*
 * Runs a sign-up screen that takes a username, password, phone number and SMS code, and registers
 * the account with the server. Tapping the code button runs doSendCodeRequest. It validates the
 * input, sends the request on a background task and, on success, starts a Timer whose ticks reach
 * a Handler to count the button down. Tapping confirm runs startRegisterRequest. On success it
 * saves the account locally and in DBHelper, records it in CommMessage and GuildBaseInfo, then
 * routes through activityMgr to real-name verification, phone binding or immediate login success.
 * Both requests share one task field, the lastTime click debounce and the agreement-checkbox gate.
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
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.CheckLoginStateUtil;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountView extends BaseView{

	/**
	 * Both constants are matched as substrings of the API_URL meta value to decide whether the
	 * agreement checkbox is required.
	 */
	private static final String BA_YOU = "bayou";

	private static final String DAIMIAO = "daimiao";

	private TextView mSendMess;
	private Context mContext;
	private TextView registsure;
	private ImageView registcancle;
	private EditText bb_user_txt;
	private EditText bb_mess_code;
	private EditText bb_password_txt;
	private EditText bb_mobile_txt;
	private TextView guild_callcustom; // 返回登录
	private TextView guild_certification;// 快速注册
	private ImageView et_eye;

	private IActivityManager activityMgr;    //接口
	private Activity ownerActivity; 

	private DBHelper dbHelper;

	private Handler handler;
	private Timer timer;
	/**
	 * Both the code request and the register request store their task here, so each new request
	 * replaces the reference and stopSyncTask can cancel only the latest one.
	 */
	private SdkAsyncTask<String> registerPhoneAsyncTask;
	/**
	 * Time of the last click seen by onClick, including ignored ones; starting at 0 lets the first
	 * click through, since the current time is far past 1500 ms.
	 */
	private long lastTime = 0;
	/**
	 * The pop_reg_idcard value from the last successful registration response, 0 when the field is
	 * absent.
	 */
	private int save_intauthenticate = 0;
	/**
	 * Trimmed password captured by each request method; the register success path stores this
	 * captured value rather than re-reading the field.
	 */
	private String originalPassword;
	private LinearLayout ll_agreement;
	private TextView link_agreement;
	private TextView tv_agreement;
	private ImageView cb_agreement;
	/**
	 * Toggled by the checkbox icon; needCheckBox is computed once in initView and never changes
	 * afterwards.
	 */
	private boolean agreementSelected;
	private boolean needCheckBox;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postInvalidate();
		// The flag is true exactly while this view is attached and is cleared again in
		// onDetachedFromWindow.
		CommMessage.sifReturnLoginView = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		CommMessage.sifReturnLoginView = false;
	}
	
	public RegisterAccountView(Context context) {
		super(context);
	}

	public RegisterAccountView(Activity ownerActivity, IActivityManager activityMgr) {
		// Layout and every later ResUtil lookup resolve by name against the owner activity's base
		// context.
		super(ownerActivity.getBaseContext(), ResUtil.getLayoutId(ownerActivity.getBaseContext(), "guild_registeraccount"));
		mContext = ownerActivity.getBaseContext();
		this.activityMgr = activityMgr;
		this.ownerActivity = ownerActivity;

		dbHelper = DBHelper.getInstance(mContext);

		initView();
		// The no-argument Handler binds to the constructing thread's Looper, so the Timer thread's
		// messages are handled there and the button text changes run on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what carries the remaining seconds: 5 shows "请05秒后重试", while 0 restores the
				// label, re-enables the button and cancels the timer so no more ticks arrive.
				if (msg.what > 0) {
					mSendMess.setText(String.format("请%02d秒后重试", msg.what));
				} else {
					mSendMess.setText("重新获取");
					mSendMess.setEnabled(true);
					timer.cancel();
				}
			}
		};
	}

	private void initView() {

		mSendMess = findViewById(ResUtil.getId(mContext, "bb_code_send"));
		mSendMess.setOnClickListener(this);
		mSendMess.setClickable(true);

		registsure = findViewById(ResUtil.getId(mContext, "bb_register_confirm"));
		registsure.setOnClickListener(this);

		registcancle = findViewById(ResUtil.getId(mContext, "bb_register_cancle"));
		registcancle.setOnClickListener(this);

		bb_user_txt = findViewById(ResUtil.getId(mContext, "et_account"));
		bb_user_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		bb_user_txt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String username = bb_user_txt.getText().toString();
				// 去掉非字母数字字符及前后空格
				Pattern p = Pattern.compile("[^a-zA-Z0-9]");
				// Every character outside a-z, A-Z and 0-9 is removed, e.g. "ab_c 1" becomes
				// "abc1" with the cursor at 4; setText fires this listener again, but the text
				// then equals the filtered value, so it stops after one pass.
				String name = p.matcher(username).replaceAll("").trim();
				if(!username.equals(name)){
					bb_user_txt.setText(name);
					bb_user_txt.setSelection(name.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		bb_password_txt = findViewById(ResUtil.getId(mContext, "et_pass"));
		bb_password_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		bb_password_txt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		bb_password_txt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String password = bb_password_txt.getText().toString();
				// 去掉非字母数字字符及前后空格
				Pattern p = Pattern.compile("[^a-zA-Z0-9]");
				// Same filter as the username, so only letters and digits ever reach
				// Checker.checkPassword.
				String pass = p.matcher(password).replaceAll("").trim();
				if(!password.equals(pass)){
					bb_password_txt.setText(pass);
					bb_password_txt.setSelection(pass.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});


		bb_mobile_txt = findViewById(ResUtil.getId(mContext, "et_phone"));

		bb_mess_code = findViewById(ResUtil.getId(mContext, "et_iden"));

		guild_callcustom = findViewById(ResUtil.getId(mContext, "guild_callcustom"));

		guild_certification = findViewById(ResUtil.getId(mContext, "guild_certification"));

		guild_callcustom.setOnClickListener(this);
		guild_certification.setOnClickListener(this);

		et_eye = findViewById(ResUtil.getId(mContext, "et_eye"));
		// A selected eye means the password is masked; the field starts masked with the eye_on
		// icon.
		et_eye.setSelected(true);
		et_eye.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
		et_eye.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap flips the selection, the icon and the input type between visible and
				// masked password together.
				if (et_eye.isSelected()) {
					et_eye.setSelected(false);
					et_eye.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
					bb_password_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					et_eye.setSelected(true);
					et_eye.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
					bb_password_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		// 协议勾选
		ll_agreement = findViewById(ResUtil.getId(mContext, "ll_agreement"));
		cb_agreement = findViewById(ResUtil.getId(mContext, "cb_agreement"));
		cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
		cb_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is the only state; the icon just mirrors it.
				agreementSelected = !agreementSelected;
				if (agreementSelected) {
					cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
				} else {
					cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
				}
			}
		});
		link_agreement = findViewById(ResUtil.getId(mContext, "link_agreement"));
		tv_agreement = findViewById(ResUtil.getId(mContext, "tv_agreement"));
		// Must run after ll_agreement and link_agreement are looked up, because
		// needCheckBoxAgreeMent uses both.
		needCheckBox = needCheckBoxAgreeMent();
	}

	private boolean needCheckBoxAgreeMent() {
		String apiUrl = GuildBaseInfo.getInstance().getMetaUrl("API_URL");
		// When either constant appears in API_URL, the link opens the agreement web view for
		// GuildBaseInfo.game_id and the checkbox becomes mandatory; otherwise the whole agreement
		// row is hidden.
		if (apiUrl.contains(DAIMIAO) || apiUrl.contains(BA_YOU)) {
			link_agreement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity.launchAgreementWebView(getContext(), GuildBaseInfo.game_id);
				}
			});
			return true;
		} else {
			ll_agreement.setVisibility(View.GONE);
		}
		return false;
	}

	private boolean verifyCheckBox() {
		// Passes when no checkbox is needed or it is ticked; otherwise it shows a toast and paints
		// the agreement text red.
		if(!needCheckBox || agreementSelected) {
			return true;
		}
		Toast.makeText(getContext(), "请先确认已阅读《游戏服务协议》", Toast.LENGTH_LONG).show();
		tv_agreement.setTextColor(Color.parseColor("#FF0000"));
		return false;
	}

	public void onClick(View v) {
		long currentRequestTime = System.currentTimeMillis();
		// A click within 1500 ms of the previous click is dropped, and lastTime still moves
		// forward, so clicks at 0, 1000 and 2000 ms handle only the first.
		if(currentRequestTime - lastTime < 1500){
			lastTime = currentRequestTime;
			return;
		}
		lastTime = currentRequestTime;
		int id = v.getId();
		// Ids are compared against name-based ResUtil lookups made at click time.
		if (id == ResUtil.getId(mContext, "bb_register_confirm")) {
			if(!verifyCheckBox()) {
				return;
			}
			startRegisterRequest();
		} else if (id == ResUtil.getId(mContext, "bb_register_cancle")) {
			// Cancel and quick-register use NewpopViewFromStack, while back-to-login uses
			// popViewFromStack; each then pushes a newly built view.
			activityMgr.NewpopViewFromStack();
			activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
		} else if (id == ResUtil.getId(mContext, "bb_code_send")) {
			doSendCodeRequest();
		} else if (id == ResUtil.getId(mContext, "guild_callcustom")) {
			activityMgr.popViewFromStack();
			activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
		} else if (id == ResUtil.getId(mContext, "guild_certification")) {
			activityMgr.NewpopViewFromStack();
			activityMgr.pushViewToStack(new QuickRegisterView(ownerActivity, activityMgr));
		}
	}

	@Override
	public void stopSyncTask(boolean mayInterruptIfRunning) {
		// The field stays null until the first request starts.
		if(registerPhoneAsyncTask != null){
			registerPhoneAsyncTask.cancel(mayInterruptIfRunning);
		}
	}

	public void doSendCodeRequest(){
		// Checks run in the order username, password, phone, network; the first failure shows its
		// toast and returns before any request is built.
		final String guild_username = bb_user_txt.getText().toString().trim();
		final String guild_mobile = bb_mobile_txt.getText().toString().trim();
		originalPassword = bb_password_txt.getText().toString().trim();
		if(!Checker.checkUsername(guild_username, getContext()).equals(Checker.IS_OK)){
			Toast.makeText(getContext(), TipMessSingle.four_usernil, Toast.LENGTH_LONG).show();
			return;
		}

		if(!Checker.checkPassword(originalPassword, getContext()).equals(Checker.IS_OK)){
			Toast.makeText(getContext(), TipMessSingle.five_passnil, Toast.LENGTH_LONG).show();
			return;
		}

		if(!Checker.checkPhoneNumber(guild_mobile, mContext).equals(Checker.IS_OK)){
			Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
			return;
		}

		if(!NetworkImpl.isNetworkConnected(getContext())){
			Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}

		// The parameter map receives only the phone number and the "send_phone_verify" action; a
		// null map stops with a toast.
		final Map tempMap = GuildBaseInfo.getInstance().getSmscodeParamsWithPassGuide(getContext(), guild_mobile, "send_phone_verify");

		if (tempMap == null) {
			Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			return;
		}

		registerPhoneAsyncTask = new SdkAsyncTask<String>() {
			@Override
			protected String doInBackground() {
				return HttpReq.doGuildRequest(tempMap);
			}

			@Override
			protected void onPostExecute(String result) {
				Log.e("getCodeResult", "getCodeResult received");
				// A null or empty response is treated as a network failure.
				if (TextUtils.isEmpty(result)){
					Toast.makeText(mContext,TipMessSingle.ten_networkerr,Toast.LENGTH_LONG).show();
					return;
				}else {
					try {
						JSONObject jsonObject = new JSONObject(result);

						// The "state" field holds JSON text for an object with an int code and an
						// optional msg; code 1 means success, and any other code shows msg.
						String state = jsonObject.getString("state");
						JSONObject stateObj = new JSONObject(state);
						int code = stateObj.getInt("code");
						String msg = stateObj.optString("msg");
						if(code == 1){
							// "data" must be present and parse as an object, or the resulting
							// JSONException lands in the catch, which shows the limit-reached
							// toast.
							String data = jsonObject.getString("data");
							JSONObject dataObj = new JSONObject(data);
							Toast.makeText(mContext,"获取成功，验证码有效时间为1小时",Toast.LENGTH_LONG).show();
							Log.e("bindphonemustsmscode", "bindphonemustsmscode received");
							mSendMess.setEnabled(false);
							// Any earlier countdown is cancelled first so two timers never post
							// ticks at once.
							if (timer != null) timer.cancel();
							timer = new Timer();
							// 倒计时，每秒通知一次按钮文字
							TimerTask tt = new TimerTask() {
								// The first tick fires immediately with 55, then one per second
								// down to 0, so the button stays disabled for about 55 seconds.
								private int deadline = 55;

								@Override
								public void run() {
									Message msg = new Message();
									msg.what = deadline--;
									handler.sendMessage(msg);
								}
							};
							timer.schedule(tt, 0, 1000);
						}else {
							Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, "注册已达到上限",Toast.LENGTH_LONG).show();
						Log.d("BindPhone", "registed phone returns error msg");
						e.printStackTrace();
					}

				}
			}

			@Override
			public Activity getOwnerActivity() {
				return ownerActivity;
			}
		};
		registerPhoneAsyncTask.execute();
	}

	public void startRegisterRequest() {
		// Validation covers username, password, a non-empty code and the network; the phone number
		// is passed on unchecked.
		final String guild_username = bb_user_txt.getText().toString().trim();
		final String guild_mobile = bb_mobile_txt.getText().toString().trim();
		final String guild_code = bb_mess_code.getText().toString().trim();
		originalPassword = bb_password_txt.getText().toString().trim();
		if(!Checker.checkUsername(guild_username, getContext()).equals(Checker.IS_OK)){
			Toast.makeText(getContext(), TipMessSingle.four_usernil, Toast.LENGTH_LONG).show();
			return;
		}

		if(!Checker.checkPassword(originalPassword, getContext()).equals(Checker.IS_OK)){
			Toast.makeText(getContext(), TipMessSingle.five_passnil, Toast.LENGTH_LONG).show();
			return;
		}

		if(TextUtils.isEmpty(guild_code)){
			Toast.makeText(mContext, TipMessSingle.five_codenil, Toast.LENGTH_SHORT).show();
			return;
		}
		if(!NetworkImpl.isNetworkConnected(getContext())){
			Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}

		// The map carries the phone, password, code, the "register" action and the username.
		final Map tempMap = GuildBaseInfo.getInstance().getQuickRegisterParamsGuild(getContext(),guild_mobile, originalPassword, guild_code,"register",guild_username);
		if (tempMap == null) {
			Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			return;
		}
		registerPhoneAsyncTask = new SdkAsyncTask<String>() {
			@Override
			protected String doInBackground() {
				return HttpReq.doGuildRequest(tempMap);
			}

			@Override
			protected void onPostExecute(String result) {
				if (TextUtils.isEmpty(result)){
					Toast.makeText(mContext,TipMessSingle.ten_networkerr,Toast.LENGTH_LONG).show();
					return;
				}else {
					try {
						Log.e("regisrst", "regisrst received");
						JSONObject jsonObject = new JSONObject(result);
						String state = jsonObject.getString("state");
						JSONObject stateObj = new JSONObject(state);
						int code = stateObj.getInt("code");
						String msg = stateObj.optString("msg");
						if(code == 1){
							String data = jsonObject.optString("data");
							// A success code with empty data returns silently, with no toast, and
							// the view stays as it is.
							if (TextUtils.isEmpty(data)){
								return;
							}
							JSONObject dataObj = new JSONObject(data);
							String user_id = dataObj.optString("id");
							String ticket = dataObj.optString("ticket");
							// pop_reg_phone is required, so getString throws if it is missing and
							// the eleven_dataerr toast appears; pop_reg_idcard defaults to 0 and
							// is mirrored into GlobalConfig.sRegCard.
							String pop_reg_phone = dataObj.getString("pop_reg_phone");
							save_intauthenticate = dataObj.optInt("pop_reg_idcard");
							GlobalConfig.sRegCard = save_intauthenticate;
							//保存优惠券数据
							MoneyDiscountHelper.applyDiscountValue(getContext(), dataObj);
							//更新本地账户及密码，自动登录注册账户
							DBHelper.SDK_ACCOUNT sdkAccount = new DBHelper.SDK_ACCOUNT();
							// The account is stored twice: in AccountHelper's local list and as a
							// DB row with auto_login 1, which is updated when isAccountPresent
							// reports it and inserted otherwise.
							sdkAccount.auto_login = 1;
							sdkAccount.user_name = guild_username;
							sdkAccount.user_password = originalPassword;
							sdkAccount.is_valid = AccountHelper.ACCOUNT_VALID;
							sdkAccount.user_id = user_id;
							AccountHelper.Local_Account account = new AccountHelper.Local_Account();
							account.username = guild_username;
							account.password = originalPassword;
							account.isValid = AccountHelper.ACCOUNT_VALID;
							AccountHelper.updateLocalAccounts(account);

							if (dbHelper.isAccountPresent(sdkAccount)) {
								dbHelper.updateAccount(sdkAccount);
							} else {
								dbHelper.insertNewAccount(sdkAccount);
							}
							// The result is built before routing so the success branch and the
							// bind-phone view receive the same user id and ticket.
							QdLoginResult qdLoginResult = new QdLoginResult(user_id, guild_username,
									ticket, "1", "0", "1");
							CommMessage.currentUserName = guild_username;
							CommMessage.currentPassword = originalPassword;
							// RealType stays "register" unless the state-0 branch below switches
							// it to "login".
							CommMessage.setRealType("register");
							//开启实名制
							GuildBaseInfo.getInstance().SetLoginAuMess(guild_username, originalPassword, "" + LoginSwitchManage.getInstance().result_authenticate);
							//保存登录账号信息
							GuildBaseInfo.setAcctsInfo(guild_username, user_id, originalPassword);
							//保存弹窗公告信息
							LoginSwitchManage.getInstance().putPopupNotice(dataObj);
							//实名认证操作
							int state_return = CheckLoginStateUtil.getState(Integer.parseInt(pop_reg_phone),save_intauthenticate);
							// isMustBP is true only when pop_reg_phone parses to 2, e.g. "2" gives
							// true and "1" gives false; state_return comes from that value
							// together with the id-card flag.
							boolean isMustBP;
							if(Integer.parseInt(pop_reg_phone) == 2){
								isMustBP = true;
							}else{
								isMustBP = false;
							}
							// States 1 and 2 push real-name verification; 0 reports login success,
							// shows the popup notice from data and closes; any other value pushes
							// phone binding with the saved credentials.
							switch (state_return) {
								case 1:
								case 2:
									//实名制
									activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr));
									break;
								case 0:
									//正常登录
									CommMessage.setRealType("login");
									activityMgr.notifyLoginSuccess(qdLoginResult);
									activityMgr.showPopupNotice(dataObj);
									activityMgr.finishDialogOrActivity();
									break;
								default:
									//绑定跳转
									activityMgr.pushViewToStack(new BindPhoneMustView(ownerActivity, activityMgr, isMustBP, qdLoginResult, originalPassword, user_id));
									break;
							}
							// Reached after whichever branch ran, so it fires for every successful
							// registration whose data was non-empty.
							FancyManager.getInstance().CallRegister(0, "mobile");
						}else {
							// Any code other than 1 shows the server's msg as a long toast.
							Toast.makeText(getContext(), msg,Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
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
