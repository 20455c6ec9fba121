/*
 * Wraps the private "gump" SharedPreferences file with typed getters and setters for login state,
 * device identifiers and display flags. Each setter writes with commit(), so the value is on disk
 * when the call returns. The login type kept here drives GumpSDK.start and logout. The username
 * history lives both in a static in-memory list and, as a JSON array string, in preferences.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description preferences
 */
public class GumpPreference {

	/**
	 * Login type codes stored through setLoginType and setLastLoginType and matched by
	 * ContainerActivity and GumpSDK.logout.
	 */
	public static final int ACCOUNT_TYPE_REG = 1;
	public static final int ACCOUNT_TYPE_QUICK_REG = 4;
	public static final int ACCOUNT_TYPE_FB = 5;
	public static final int ACCOUNT_TYPE_FB_WEB = 7;
	public static final int ACCOUNT_TYPE_GOOGLE = 8;
	public static final int ACCOUNT_TYPE_LINE = 10;

	private static final String PREF_NAME = "gump";
	private static GumpPreference instance = null;
	private SharedPreferences prefs = null;
	private static List<String> userHistory;

	private GumpPreference(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The first Context passed creates the single instance, and later calls ignore their argument
	 * and return that instance.
	 */
	public static GumpPreference getInstance(Context context) {
		if (instance == null) {
			instance = new GumpPreference(context);
		}
		return instance;
	}

	public String getAppId() {
		return prefs.getString("appId", "No_value");
	}

	public int getLoginType() {
		// -1 means no active login, and GumpSDK.logout writes it back.
		return prefs.getInt("login_type", -1);
	}

	public int getLastLoginType() {
		return prefs.getInt("last_login_type", -1);
	}


	public String getQuickUname() {
		return prefs.getString("quick_uname", "");
	}

	public String getGumpUid() {
		return prefs.getString("gump_uid", "");
	}

	public void setAppId(String appId) {
		prefs.edit().putString("appId", appId).commit();
	}

	public void setLoginType(int loginType) {
		prefs.edit().putInt("login_type", loginType).commit();
	}

	public void setQuickUname(String uname) {
		prefs.edit().putString("quick_uname", uname).commit();
	}

	public void setGumpUid(String uid) {
		prefs.edit().putString("gump_uid", uid).commit();
	}

	public void setLastLoginType(int loginType) {
		prefs.edit().putInt("last_login_type", loginType).commit();
	}

	public void clearAll() {
		prefs.edit().clear().commit();
	}

	public boolean isShowBind() {
		return prefs.getBoolean("show_bind", true);
	}

	public void setShowBind(boolean showBind) {
		prefs.edit().putBoolean("show_bind", showBind).commit();
	}


	public List<String> getUserHistory() {
		// The list is static and filled from preferences only on the first call, and later calls
		// return the same object, so changes callers make to it are what saveUserHistory writes.
		if (userHistory != null) {
			return userHistory;
		}
		userHistory = new ArrayList<>();
		String history = prefs.getString("user_history_window", "");

		try {
			JSONArray array = new JSONArray(history);
			for (int i = 0; i < array.length(); i++) {
				userHistory.add(array.optString(i));
			}
		} catch (JSONException e) {
			// a missing or unreadable history leaves the list empty
		}
		return userHistory;
	}

	/**
	 * Reads the static list directly, so getUserHistory must have run first, and addUserHistory
	 * does that before saving.
	 */
	public void saveUserHistory() {
		JSONArray array = new JSONArray();
		for (String uname : userHistory) {
			array.put(uname);
		}
		prefs.edit().putString("user_history_window", array.toString()).commit();
	}

	public void addUserHistory(String uname) {
		List<String> userHistory = getUserHistory();
		// A duplicate is skipped and nothing is written, so each name appears once, in order of
		// first addition.
		if (!userHistory.contains(uname)) {
			userHistory.add(uname);
			this.saveUserHistory();
		}
	}


	public boolean shouldShowExchange() {
		long lastShowTime = prefs.getLong("show_exchange_time", 0);
		long now = System.currentTimeMillis();
		// The window is 86,400,000 ms (one day). With no stored time the default 0 makes the first
		// call return true, and after setShowExchangeTime(t) it returns true only once now exceeds
		// t + 86,400,000.
		return (now - lastShowTime) > 24 * 60 * 60 * 1000;
	}

	public void setShowExchangeTime(long time) {
		prefs.edit().putLong("show_exchange_time", time).commit();
	}

	public void addPushId(String id) {
		String pushids = getPushIds();
		// Each id is prefixed with a comma, so starting from "" and adding "a" then "b" stores
		// ",a,b".
		StringBuilder sb = new StringBuilder(pushids).append("," + id);
		prefs.edit().putString("push_ids", sb.toString()).commit();
	}

	public String getPushIds() {
		return prefs.getString("push_ids", "");
	}

	public String getMac() {
		return prefs.getString("mac", null);
	}

	public void setMac(String mac) {
		prefs.edit().putString("mac", mac).commit();
	}

	public String getInstallId() {
		return prefs.getString("installId", null);
	}

	public void setInstallId(String installId) {
		prefs.edit().putString("installId", installId).commit();
	}

	public boolean isFirst() {
		return prefs.getBoolean("isFirst", true);
	}

	public void markNotFirst() {
		prefs.edit().putBoolean("isFirst", false).commit();
	}

	public void setDid(String did) {
		prefs.edit().putString("did", did).commit();
	}

	public String getDid() {
		return prefs.getString("did", null);
	}
}
