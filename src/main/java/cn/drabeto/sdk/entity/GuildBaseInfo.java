/*
 * Builds signed request maps for an SDK's login, registration, SMS, real-name, payment,
 * role-statistics and floating-window calls, and keeps the current account in static fields. Most
 * builders follow one order. addPublicParam fills a sorted TreeMap with device and game fields,
 * and the request fields are added. Md5.gBuildSign then signs that plaintext content with
 * login_key, the service and a getTime value. rsaRegData encodes sensitive fields when API_URL is
 * https, and Gson writes the content as the "data" entry. init must run first, because signing
 * reads login_key and getMetaUrl(String) and rsaRegData read sContext.
 */
package cn.drabeto.sdk.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.drabeto.sdk.common.utils.GuideEncodeAesRsaHelper;
import cn.drabeto.sdk.common.utils.Md5;
import cn.drabeto.sdk.common.utils.StringUtils;
import cn.drabeto.sdk.configini.GuildConfigIni;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.JudgeSimulatorUtil;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A lazily created singleton. Its account fields are static, so setAcctsInfo, clear and every
 * builder read and write the same values whichever reference is used.
 */
public class GuildBaseInfo {
	public static String game_id;
	public static String user_id;
	public static String login_key;
	public static boolean isGuildLogin = true;
	/**
	 * This is the channel id passed to init. Only addDeviceMess reads it; addPublicParam derives
	 * its own from GuildConfigIni.
	 */
	private static String channel_id;
	private static String plat_user_name;
	private static String password;
	private static GuildBaseInfo instance;
	/**
	 * Set by init. getMetaUrl(String) and rsaRegData need it to be non-null.
	 */
	public static Context sContext;
	
	/**
	 * Holds plat_user_name and password, plus authenticate or user_id depending on which setter
	 * wrote it. A key written by the other setter stays until clearLogMap runs.
	 */
	private Map<String, String> LoginAuMap;
	
	public static GuildBaseInfo getInstance() {
		if(instance == null) {
			instance = new GuildBaseInfo();
		}
		
		return instance;
	}
	
	private  GuildBaseInfo() {
		
	}
	/**
	 * Must run before the builders: it sets login_key, which every sign uses, and sContext, which
	 * getMetaUrl and rsaRegData use.
	 */
	public void init (Context context, String gameId, String channelId, String loginKey) {
		// commit writes synchronously, so the saved key is on disk before this method returns.
		SharedPreferences.Editor myshare = context.getSharedPreferences("qdz_sdk", Context.MODE_PRIVATE).edit();
		myshare.putString("login_key", loginKey);
		myshare.commit();
		login_key = loginKey;
		game_id = gameId;
		channel_id = channelId;
		// Each call to init throws away any login map stored earlier.
		LoginAuMap = new HashMap<String, String>();
		sContext = context;
	}
	
	
	public String getMetaUrl(String key) {
		try {
			// Reads the application's manifest meta-data through sContext, which init sets.
			ApplicationInfo appinfo = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
			if(appinfo == null)
				return "";
			// For a key that is missing from the meta-data, Bundle.getString returns null, not "".
			return appinfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * @param context 上下文
	 * @param key 键值对
	 */
	public String getMetaUrl(Context context,String key) {
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(appinfo == null)
				return "";
			String re = appinfo.metaData.getString(key);
			if (TextUtils.isEmpty(re)){
				// Falls back to the string form of the raw value when the entry is not stored as a
				// String. For example, a numeric meta-data value of 100, stored as an Integer,
				// becomes "100".
				re= appinfo.metaData.get(key).toString();
			}
			return re;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Writes the credentials into the shared login map, and creates the map if init has not run.
	 */
	public void SetLoginAuMess(String plat_user_name,String password,String authenticate) {
		if (null == LoginAuMap)
			LoginAuMap = new HashMap<String, String>();
		LoginAuMap.put("plat_user_name", plat_user_name);
		LoginAuMap.put("password",  password);
		LoginAuMap.put("authenticate",  authenticate);
	}

	public void setAccountInfo(String plat_user_name,String password, String user_id) {
		if (null == LoginAuMap)
			LoginAuMap = new HashMap<String, String>();
		LoginAuMap.put("plat_user_name", plat_user_name);
		LoginAuMap.put("password",  password);
		LoginAuMap.put("user_id",  user_id);
	}

	/**
	 * Returns the map itself, not a copy, so a caller's changes show up here. The result is null
	 * until init or one of the setters has run.
	 */
	public Map<String, String> GetLoginAuMess() {
		return LoginAuMap;
	}
	
	public   void  clearLogMap() {
		if (null!=LoginAuMap)
		LoginAuMap.clear();
	}

	/**
	 * Resets the static account fields to "". login_key, game_id, channel_id and the login map are
	 * kept.
	 */
	public void clear() {
		plat_user_name = "";
		password = "";
		user_id = "";
	}


//账号密码登录
	public Map<String, String> buildLoginGuild(Context ctx, String username, String password) {
		// params holds the outer request (data, service, time, sign) and content holds the inner
		// payload. A TreeMap keeps the content keys sorted, so its toString and JSON forms always
		// list fields in the same order.
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		// Stores the name and the raw password in the shared static fields. Later builders such as
		// getOneKeyMaybeNoPassParamGuild and getPayParamsFancy read them.
		plat_user_name = username;
		this.password = password;
		content.put("user_name", username);
		content.put("password", Md5.md5Digest(this.password));

		// A temporary data value, replaced by the JSON form at the end.
		params.put("data", content.toString());
		params.put("service", "login");

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			// The signature covers the plaintext content, before rsaRegData replaces fields with
			// encoded ones. If login_key is null or empty, no "sign" entry is added.
			String sign = Md5.gBuildSign(content, login_key, "login", time);
			params.put("sign", sign);
		}
		Log.e("loginparambef","loginparambef"+content.keySet());
		// Must run after signing and before serialising, so the JSON carries the encoded fields
		// while the sign still matches the plaintext.
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));
		return params;
	}


	/**
	 * 账号密码注册（register_type 为 1）
	 * @param ctx
	 * @param username
	 * @param password
	 * @param service
	 */
	public Map<String, String> getRegisterNoPhoneparamsGuild(Context ctx, String username, String password,
															 String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("user_name", username);
		content.put("password", Md5.md5Digest(password));
		// register_type "1" marks account-and-password registration. phoneRegisterParams sends "2"
		// and getQuickRegisterParamsGuild sends "3".
		content.put("register_type", "1");
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));
		// The raw password is stored only after the request has been built.
		this.password = password;
		return params;
	}


	/**
	 * 使用当前登录用户名和给定密码登录
	 */
	public Map<String, String>
	getOneKeyMaybeNoPassParamGuild(Context ctx, String username, String password, String service)
	{
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		// user_name comes from the stored plat_user_name, not from the username argument. A prior
		// buildLoginGuild or setAcctsInfo call must have set it.
		content.put("user_name", plat_user_name);
		Log.d("RealPhoneuser",
				"RealPhoneuser"+plat_user_name
		);
		content.put("password", Md5.md5Digest(password));
		params.put("data", content.toString());
		params.put("service", "login");

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}

		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));
		return params;
	}
	
		//直接登录
		public Map<String, String> loginNoReal(Context ctx, String userName, String password, String service)
		{
			Map<String, String> params = new TreeMap<String, String>();
			Map<String, String> content = new TreeMap<String, String>();
			addPublicParam(content, ctx);
			content.put("user_name", userName);
			content.put("password", Md5.md5Digest(password));
			params.put("data", content.toString());
			params.put("service", "login");

			String time = getTime(ctx);
			params.put("time", time);
			if (login_key != null && !login_key.equals("")) {
				String sign = Md5.gBuildSign(content, login_key, service, time);
				params.put("sign", sign);
			}
			rsaRegData(content);
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			params.put("data", gson.toJson(content));
			return params;
		}
	
	
	//上传账号数据接口
	public Map<String, String> getStatisParamGuild(Context ctx, Bundle mess, String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("type", "0");
		// user_id is the static value set by setAcctsInfo, and it is null until then. A TreeMap
		// accepts null values.
		content.put("user_id", user_id);
		// mess must be non-null. The keys read are "serverId", "serverName", "roleId", "roleLevel"
		// and lowercase "rolename".
		content.put("server_id", mess.getString("serverId"));
		content.put("server_name", mess.getString("serverName"));
		content.put("role_id", mess.getString("roleId"));
		content.put("role_level", mess.getString("roleLevel"));
		content.put("role_name", StringUtils.filterSpecialSymbols(mess.getString("rolename")));
		params.put("data", content.toString());
		params.put("service", service);
		
		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));
		return params;
	}

	public Map<String, String> getPayParamsFancy(Context ctx, String gain, String real_money_amount, String goods_name, String order_num,String user_extension, String method, String time) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		
		content.put("user_id", user_id);
		content.put("user_name", plat_user_name);
		// Missing entries in CommMessage.mapRoleInformation become "", so these payload fields are
		// never null.
		content.put("server_id",CommMessage.mapRoleInformation.get("serverId") == null?"":CommMessage.mapRoleInformation.get("serverId"));
		content.put("money", gain);
		// real_money is the discounted amount only when MoneyDiscountHelper.needDiscount returns
		// true; otherwise it equals gain. For example, with gain "6" and real_money_amount "5",
		// the field is "5" with a discount and "6" without.
		content.put("real_money",MoneyDiscountHelper.needDiscount(ctx)?real_money_amount:gain);
		content.put("payment_type", method);
		content.put("cp_order", order_num);
		content.put("cp_data", StringUtils.filterSpecialSymbols(user_extension));
		// goods_name is sent as both goods_name and desc, and gain is sent as both money and gain.
		content.put("goods_name", goods_name);
		content.put("desc", goods_name);
		content.put("gain", gain); 
		content.put("role_id", CommMessage.mapRoleInformation.get("roleId") == null?"":CommMessage.mapRoleInformation.get("roleId"));
		content.put("role_name", StringUtils.filterSpecialSymbols(CommMessage.mapRoleInformation.get("rolename") == null?"":CommMessage.mapRoleInformation.get("rolename")));
		
		params.put("data", content.toString());
		params.put("service", "orderCreate");
		getTime(ctx);
		// The time that is sent and signed is the caller's time argument, not a value produced
		// here.
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, "orderCreate", time);
			params.put("sign", sign);
			Log.e("getPayParamsFancySign",sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}
	/**
	 * 游客一键注册
	 * 
	 * @param ctx
	 * @param service
	 */
	public Map<String, String> oneKeyRegisterParamsGuild(Context ctx,String service) {
		Map<String, String> params = new TreeMap<String, String>();
		// No account fields are added, so the payload holds only the public parameters.
		TreeMap<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			Log.e("test===", sign );
			params.put("sign", sign);
		}
		
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));
		return params;
	}
//实名认证
	public Map<String, String> realParamReq(Context ctx, String userName, String password, String realName, String idCard, String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("user_name", userName);
		content.put("password", Md5.md5Digest(password));
		content.put("realname", realName);
		content.put("id_card", idCard);

		// addPublicParam already set valid_type to "1", so this line writes the same value again.
		content.put("valid_type", "1");
		params.put("data", content.toString());
		params.put("service", service);
		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}

	//重设密码
	public Map<String, String> resetPassParam(Context ctx, String userName, String password, String service) {

		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("user_name", userName);
		content.put("password", Md5.md5Digest(password));
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}
	//账号注册获取短信验证码
	public  Map<String, String>  getRegisterSmsCodeParamsGuide(Context ctx, String phonenum, String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("phone", phonenum);
		// getSmscodeParamsWithPassGuide also puts phone and type "1", so both builders produce the
		// same content for the same phone and service.
		content.put("type", "1");
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}

	//手机获取短信验证码
	public  Map<String, String>  getSmscodeParamsWithPassGuide(Context ctx, String phone, String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("type", "1");
		content.put("phone", phone);
		params.put("data", content.toString());
		params.put("service", service);
		
		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
			Log.e("sign",sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}
//手机号一键注册
	public Map<String, String> getQuickRegisterParamsGuild(Context ctx, String phone, String password, String verify, String service,String userName) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("phone", phone);
		content.put("password", Md5.md5Digest(password));
		content.put("verify", verify);
		content.put("register_type", "3");
		content.put("user_name",userName);
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		rsaRegData(content);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}
	//手机号注册
	public Map<String, String> phoneRegisterParams(Context ctx, String phone, String password, String verify, String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("phone", phone);
		content.put("password", Md5.md5Digest(password));
		content.put("register_type", "2");
		content.put("verify", verify);
		params.put("data", content.toString());
		params.put("service", service);
		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		 // This builder serialises the content without calling rsaRegData, so phone and the MD5
		 // password are sent as built even when API_URL is https. getFindPassUserListParams and
		 // buildgetBindParamsMain do the same.
		 Gson gson = new GsonBuilder()
			 .disableHtmlEscaping()
			 .create();
		 
		 params.put("data", gson.toJson(content));
		 
		return params;
	}
//SDK浮窗参数
	public Map<String, String> buildFloatWebParamGuild(Context ctx) {
		// A LinkedHashMap keeps insertion order, so buildSignNotAnd receives game_id, user_id and
		// time in that order. device is added after signing, so it is not in the map that was
		// signed.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// Uses the game_id from init, whereas addPublicParam takes gameid from GuildConfigIni.
		params.put("game_id", game_id);
		params.put("user_id", user_id);
		params.put("time", getTime(ctx));
		params.put("sign", Md5.buildSignNotAnd(params, login_key));
		params.put("device", "Android");
		return params;
	}

	// 获取找回密码的用户列表
	public Map<String, String> getFindPassUserListParams(Context ctx, String phone, String verify, String service) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("verify", verify);
		content.put("phone", phone);
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}
//绑定手机参数
	public Map<String, String> buildgetBindParamsMain(Context ctx, String phone, String service,
			String verify, String user_id) {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> content = new TreeMap<String, String>();
		addPublicParam(content, ctx);
		content.put("phone", phone);
		content.put("verify", verify);
		content.put("user_id", user_id);
		params.put("data", content.toString());
		params.put("service", service);

		String time = getTime(ctx);
		params.put("time", time);
		if (login_key != null && !login_key.equals("")) {
			String sign = Md5.gBuildSign(content, login_key, service, time);
			params.put("sign", sign);
		}
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		params.put("data", gson.toJson(content));

		return params;
	}

	public Map<String, String> sendIsSimulator(Context ctx, String userName, int type) {
		// Returns a flat map with service inside it and no time, sign or data wrapper, unlike the
		// other builders.
		Map<String, String> mapparam = new TreeMap<>();
		addPublicParam(mapparam,ctx);
		mapparam.put("user_name",userName);
		mapparam.put("type",String.valueOf(type));
		mapparam.put("service","verifyUser");
		return mapparam;
	}

	public void addPublicParam(Map<String, String> content, Context ctx) {
		// A null map is ignored rather than filled.
		if (content == null) {
			return;
		}
		// others must contain "channelid"; if it is missing, channel_id is null and the length()
		// call throws.
		HashMap<String, String> others = GuildConfigIni.getParams();

		String channel_id = others.get("channelid");
		// 三位渠道号去掉前导 0
		if (channel_id.length() == 3 && channel_id.charAt(0) == '0') {
			channel_id = channel_id.substring(1);
			if (channel_id.charAt(0) == '0') {
				channel_id = channel_id.substring(1);
			}
		}
		content.put("channel_id", channel_id);
		content.put("extension", "");
		content.put("game_id", others.get("gameid"));
		// imei and macAddress are the fixed values returned by getIMEI and getLocalMacAddress, not
		// values read from the device.
		content.put("imei", getIMEI(ctx));
		content.put("login_type", "1");
		content.put("device", "Android");
		content.put("model", getModel());
		content.put("macAddress", getLocalMacAddress(ctx));
		content.put("valid_type", "1");
		content.put("sdkVersion", getVersionName(ctx));

		content.put("system_version", "Android_" + Build.VERSION.RELEASE);
		content.put("isSimulator",JudgeSimulatorUtil.simulatorParams(ctx));
	}

	private String getModel() {
		return Build.BRAND + '_' + Build.MODEL;
	}
	
	/**
	 * Sets the shared account fields. getPayParamsFancy and getStatisParamGuild take user_id from
	 * here.
	 */
	public static void setAcctsInfo(String plat_user_name, String user_id, String password) {
		GuildBaseInfo.plat_user_name = plat_user_name;
		GuildBaseInfo.user_id = user_id;
		GuildBaseInfo.password = password;
	}

	public String getIMEI(Context ctx) {
		return "default";
	}

	private String getSystemVersion() {
		if (Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equals("")) {
			return Build.VERSION.RELEASE;
		} else {
			return "default";
		}
	}


	private String getDevType() {
		if (Build.MODEL != null && !Build.MODEL.equals("")) {
			return Build.MODEL;
		} else {
			return "default";
		}
	}

	/**
	 * 获取 SDK 版本号
	 * 
	 * @return 固定的 SDK 版本号
	 */
	private String getVersionName(Context context) {
		// The package lookup only checks that the package exists; both paths return "2.0.0".
		try {
			PackageManager manager = context.getPackageManager();
			manager.getPackageInfo(context.getPackageName(), 0);
			return "2.0.0";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "2.0.0";
	}

	
	public String getLocalMacAddress(Context ctx) {
			return "02:00:00:00:00:00";
	}


	public String getNetworkType(Context ctx) {
		return "default";
	}

	/**
	 * Returns Unix seconds as a string. When JudgeSimulatorUtil.judgeTrueDevice accepts the device
	 * it uses the device clock; otherwise it uses the server time from getNetTime.
	 */
	public static String getTime(Context ctx) {
			if (JudgeSimulatorUtil.judgeTrueDevice(ctx))
				return getLocalTime();
			else
				return getNetTime();
	}
	private static String getLocalTime(){
		// Integer division drops the milliseconds; for example, 12345678 ms gives "12345".
		return System.currentTimeMillis() / 1000 + "";
	}
	
	/**
	 * Does blocking network I/O on the calling thread, with a connect timeout of 5000 ms.
	 */
	private static String getNetTime() {
		try {
			String webUrl = "http://www.baidu.com";// 百度
			URL url = new URL(webUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);// 设置超时
			conn.connect();
			// getDate returns the response's Date header in milliseconds, or 0 when there is none,
			// which gives "0".
			return String.valueOf(conn.getDate() / 1000);

		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException, including a connect timeout, falls back to the device clock.
			return getLocalTime();// 网络错误获取本地时间
		}
	}

	/**
	 * Stores the MD5 digest of the new password in the shared field. A null or empty input leaves
	 * the field unchanged.
	 */
	public void ResetPassword(String password) {
		if (null != password && !password.equals("")) {
			this.password = Md5.md5Digest(password);
		}
	}
	

	/**
	 * Fills a flat device map from init's game_id and channel_id plus fixed or Build values. A
	 * null map is ignored.
	 */
	public void addDeviceMess(Map<String, String> params, Context ct) {
		if (params == null) {
			return;
		}
		params.put("game_id", game_id);
		params.put("channel_id", channel_id);
		params.put("sdk_version", getVersionName(ct));
		params.put("mac", getLocalMacAddress(ct));
		params.put("package_name", ct.getPackageName());
		params.put("system_version", getSystemVersion());
		params.put("system_type", "android");
		params.put("network_type", getNetworkType(ct));
		params.put("device_type", getDevType());

	}
	
	
	/**
	 * API_URL 为 https 时加密敏感字段
	 */
	private  void rsaRegData(Map<String, String> params) {
        // Looks up API_URL through sContext, so init must have run.
        String url = getInstance().getMetaUrl("API_URL");
		// Any URL containing "https" turns encoding on; otherwise every field stays plaintext.
		if (!url.contains("https"))
			return;
            // Each of the five fields is encoded separately by GuideEncodeAesRsaHelper.
            String user_name = GuideEncodeAesRsaHelper.getInstance().encode(params.get("user_name"));
			String phone = GuideEncodeAesRsaHelper.getInstance().encode(params.get("phone"));
			String realname = GuideEncodeAesRsaHelper.getInstance().encode(params.get("realname"));
			String id_card = GuideEncodeAesRsaHelper.getInstance().encode(params.get("id_card"));
			String password = GuideEncodeAesRsaHelper.getInstance().encode(params.get("password"));
			// A field is replaced only when its encoded form is non-empty, so an empty encoding
			// leaves the original value, or its absence, in place.
			if (!TextUtils.isEmpty(user_name)){
                params.put("user_name",user_name);
			}

			if (!TextUtils.isEmpty(phone)){
				params.put("phone", phone);
			}

			if (!TextUtils.isEmpty(realname)){
				params.put("realname", realname);
			}

			if (!TextUtils.isEmpty(id_card)){
				params.put("id_card", id_card);
			}

			if (!TextUtils.isEmpty(password)){
				params.put("password", password);
			}
	}

}
