/*
 * Adapts the game's MoleSDKApi calls to GumpSDK, three analytics services and Android alarms, and
 * reports outcomes to Unity through UnitySendMessage. onCreate must run first: it stores the
 * activity and registers the login listener. InitSDK then reads the manifest meta-data, sets
 * _receiver and starts GumpSDK.init. Init, login, logout, exit and payment results all pass
 * through sendResult or sendPayResult into send as a BaseData string. Local pushes are alarms
 * keyed by the hashCode of the push id, and the ids are kept in GumpPreference so
 * RemoveAllLocalPush can find them again.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.soldaren.sdk.MoleDefine;
import com.soldaren.sdk.MoleDefine.AttrName;
import com.soldaren.sdk.MoleDefine.ErrorCode;
import com.soldaren.sdk.MoleDefine.ReceiveFunction;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKApi;
import com.soldaren.sdk.MoleSDKData;
import com.soldaren.sdk.analytics.AppsFlyerAnalytics;
import com.soldaren.sdk.analytics.FacebookAnalytics;
import com.soldaren.sdk.analytics.UMengAnalytics;
import com.unity3d.player.UnityPlayer;

/**
 * The game bridge's implementation: BaseActivity forwards the game's calls here, they go to
 * GumpSDK and the analytics, and each outcome goes back to the game's receiver object as a
 * MoleDefine.ReceiveFunction message.
 */
public class LormeBexSDKImpl extends MoleSDKApi
{
	/**
	 * Created on the first GetInst call and then shared for the life of the process.
	 */
	private static LormeBexSDKImpl _inst = null;

	/** keys of the local push data */
	private static final String PUSH_ID = "id";
	private static final String PUSH_TIME = "time";	// seconds since 1970
	private static final String PUSH_TITLE = "title";
	private static final String PUSH_TEXT = "content";

	/**
	 * The provider of the signed-in account, null when nobody is signed in.
	 */
	public String accountTypeName;

	/**
	 * Set by onCreate. Every GumpSDK call and the package lookup in InitSDK read it, so they all
	 * need onCreate to have run first.
	 */
	private Activity _activity;
	/**
	 * Name of the Unity object that send targets; it stays null until InitSDK has read the
	 * meta-data.
	 */
	private String _receiver;

	public static LormeBexSDKImpl GetInst()
	{
		if( _inst == null )
			_inst = new LormeBexSDKImpl();

		return _inst;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		_activity = activity;
		// Registered here, before Login can be called, so GumpSDK's login and logout events reach
		// loginStateListener.
		GumpSDK.setUserStateListener(loginStateListener);
		AppsFlyerAnalytics.GetInst().onCreate(activity, savedInstanceState);
		FacebookAnalytics.GetInst().onCreate(activity, savedInstanceState);
		UMengAnalytics.GetInst().onCreate(activity, savedInstanceState);
	}

	/**
	 * Reads the app id, key, debug mode and receiver object from the manifest's meta-data.
	 */
	@Override
	public void InitSDK()
	{
		Bundle metaData;
		try
		{
			metaData = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// _receiver has not been read at this point, so this message goes to whatever receiver
			// was set before, which is null on a first call.
			sendResult(ReceiveFunction.MSG_INITFINISH, ErrorCode.INIT_FAILURE);
			return;
		}
		_receiver = metaData.getString(MoleDefine.SDK_RECEIVER);
		// String.valueOf turns a missing key into the text "null", which parseBoolean reads as
		// false. Debug therefore stays off unless the value is true, as a boolean or as the string
		// "true" in any case.
		GumpSDK.getSettings().isDebug = Boolean.parseBoolean(String.valueOf(metaData.get(AttrName.DEBUG_MODE)));
		// A missing app id or key likewise reaches GumpSDK.init as the string "null".
		GumpSDK.init(_activity, String.valueOf(metaData.get(AttrName.APP_ID)), String.valueOf(metaData.get(AttrName.APP_KEY)), new InitializeCallback()
		{
			@Override
			public void initComplete(int code)
			{
				// Every code other than OK becomes INIT_FAILURE, so the game sees only success or
				// failure.
				sendResult(ReceiveFunction.MSG_INITFINISH, code == GumpSDK.CODE.OK ? ErrorCode.SUCCESS : ErrorCode.INIT_FAILURE);
			}
		});
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	@Override
	public void onPause(Activity activity)
	{
		// Of the three analytics services, only UMeng is told about pause and resume.
		UMengAnalytics.GetInst().onPause(activity);
	}

	@Override
	public void onResume(Activity activity)
	{
		UMengAnalytics.GetInst().onResume(activity);
	}

	@Override
	public void onRestart(Activity activity)
	{
	}

	@Override
	public void onStart(Activity activity)
	{
	}

	@Override
	public void onStop(Activity activity)
	{
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig)
	{
	}

	@Override
	public void Login()
	{
		// Sends nothing to the game itself; the MSG_LOGIN message comes later from
		// loginStateListener.
		GumpSDK.start(_activity);
	}

	@Override
	public void Logout()
	{
		GumpSDK.logout(_activity);
	}

	@Override
	public void SwitchAccount()
	{
		// Logout followed by start, so the game may receive MSG_LOGOUT and then a new MSG_LOGIN
		// through loginStateListener.
		GumpSDK.logout(_activity);
		GumpSDK.start(_activity);
	}

	@Override
	public void SubmitGameData(String game_data)
	{
		AppsFlyerAnalytics.GetInst().SubmitGameData(game_data);
		FacebookAnalytics.GetInst().SubmitGameData(game_data);
		UMengAnalytics.GetInst().SubmitGameData(game_data);
	}

	/**
	 * Pays for the order the game describes, through the web cashier.
	 */
	@Override
	public void PayItem(String orderInfo)
	{
		MoleLog.i("Call PayItem:" + orderInfo);
		MoleSDKData.BaseData order = new MoleSDKData.BaseData();
		order.StringToData(orderInfo);
		// Final so that both purchase callbacks can send it back as BILL_NUMBER, which lets the
		// game match the result to its own order.
		final String billNumber = order.GetData(AttrName.BILL_NUMBER);

		Bundle payInfo = new Bundle();
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_OID, billNumber);
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_AMOUNT, order.GetData(AttrName.REAL_PRICE));
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_PRODUCT, order.GetData(AttrName.ITEM_NAME));
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_GP_SKU_ID, order.GetData(AttrName.ITEM_ID));
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_ROLE_ID, order.GetData(AttrName.ROLE_ID));
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_SERVER_ID, order.GetData(AttrName.SERVER_ID));
		putIfSet(payInfo, ApiEndpoints.ParamKeys.KEY_EXTRA_INFO, order.GetData(AttrName.EXTRA_PARAMS));

		// The server order id passed to onPurchaseCompleted is not forwarded; the game gets only
		// its own bill number.
		GumpSDK.pay(_activity, payInfo, new PurchaseCallback()
		{
			@Override
			public void onPurchaseCompleted(String orderId)
			{
				sendPayResult(ErrorCode.SUCCESS, billNumber);
			}

			@Override
			public void onPurchaseCanceled()
			{
				// PurchaseCallback also reports server refusals as cancel, so PAY_CANCEL does not
				// prove that the player chose to cancel.
				sendPayResult(ErrorCode.PAY_CANCEL, billNumber);
			}
		});
	}

	private static void putIfSet(Bundle bundle, String key, String value)
	{
		// Skips only null; an empty string is still stored under its key.
		if (value != null)
			bundle.putString(key, value);
	}

	/**
	 * This SDK has no floating tool bar.
	 */
	@Override
	public void ShowToolBar(boolean bShow)
	{
	}

	@Override
	public void ExitGame()
	{
		UMengAnalytics.GetInst().onExitGame();
		// No dialog is shown here; the game gets EXIT_COMFIRM at once.
		sendResult(ReceiveFunction.MSG_EXIT_GAME, ErrorCode.EXIT_COMFIRM);
	}

	/**
	 * Schedules a notification at the data's time, with its title and text.
	 */
	@Override
	public void AddLocalPush(Context context, String _in_data)
	{
		MoleSDKData.BaseData push = new MoleSDKData.BaseData();
		push.StringToData(_in_data);
		// The id keys everything: the alarm's PendingIntent, the notification slot and the stored
		// id list.
		String id = push.GetData(PUSH_ID);
		Intent intent = new Intent(context, LocalPushReceiver.class);
		intent.putExtra(LocalPushReceiver.EXTRA_ID, id);
		intent.putExtra(LocalPushReceiver.EXTRA_TITLE, push.GetData(PUSH_TITLE));
		intent.putExtra(LocalPushReceiver.EXTRA_TEXT, push.GetData(PUSH_TEXT));
		// The data holds seconds and AlarmManager wants milliseconds, hence the factor of 1000. A
		// missing or non-numeric time throws NumberFormatException before any alarm is set.
		long time = Long.parseLong(push.GetData(PUSH_TIME)) * 1000;
		// RTC_WAKEUP wakes the device at that wall-clock time. Since API 19, set() is inexact, so
		// delivery may come somewhat later.
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time, getPushIntent(context, id, intent));
		// AlarmManager cannot list pending alarms, so the id is recorded here for
		// RemoveAllLocalPush.
		GumpPreference.getInstance(context).addPushId(id);
	}

	@Override
	public void RemoveLocalPush(Context _in_context, String _in_data)
	{
		MoleSDKData.BaseData push = new MoleSDKData.BaseData();
		push.StringToData(_in_data);
		// Only the id is needed, because the alarm is found by request code and intent, not by
		// extras.
		cancelLocalPush(_in_context, push.GetData(PUSH_ID));
	}

	@Override
	public void RemoveAllLocalPush(Context _in_context)
	{
		// The stored list is split on commas, so an id must not contain a comma. Empty pieces,
		// such as those from an empty list, are skipped.
		for (String id : GumpPreference.getInstance(_in_context).getPushIds().split(","))
		{
			if (!id.isEmpty())
				cancelLocalPush(_in_context, id);
		}
	}

	private void cancelLocalPush(Context context, String id)
	{
		// Intent matching ignores extras, so an intent with no extras, the same component and the
		// id's request code finds the scheduled PendingIntent for cancel to remove.
		getAlarmManager(context).cancel(getPushIntent(context, id, new Intent(context, LocalPushReceiver.class)));
	}

	private static AlarmManager getAlarmManager(Context context)
	{
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * One pending intent for each push id, so a later call can cancel it.
	 */
	private static PendingIntent getPushIntent(Context context, String id, Intent intent)
	{
		// The request code id.hashCode() keeps pushes apart: ids "a" and "b" get separate alarms,
		// while reusing an id replaces the earlier alarm's extras through FLAG_UPDATE_CURRENT.
		// Android 12 and later require a mutability flag, here FLAG_IMMUTABLE.
		return PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public String GetChannel()
	{
		return GumpSDK.channelId;
	}

	@Override
	public String GetVersion()
	{
		return GumpSDK.getVersion();
	}

	private final LoginStateListener loginStateListener = new LoginStateListener()
	{
		@Override
		public void onLoginFailed(int code, String message)
		{
			sendResult(ReceiveFunction.MSG_LOGIN, ErrorCode.LOGIN_FAILURE);
		}

		@Override
		public void onLoginCanceled()
		{
			sendResult(ReceiveFunction.MSG_LOGIN, ErrorCode.LOGIN_CANCEL);
		}

		@Override
		public void onLoginSuccess(GumpUser user)
		{
			// Set before send, so accountTypeName already holds the new value when MSG_LOGIN goes
			// out.
			accountTypeName = getAccountTypeName(user.getAccountType());
			MoleSDKData.BaseData data = new MoleSDKData.BaseData();
			data.SetData(AttrName.RESULT_CODE, String.valueOf(ErrorCode.SUCCESS));
			data.SetData(AttrName.USER_ID, user.getUid());
			// Only the token string of the session key is sent to the game.
			data.SetData(AttrName.SESSION_ID, user.getSessionKey().getToken());
			// The game receives the numeric type; the name from getAccountTypeName stays on the
			// Java side.
			data.SetData(AttrName.ACCOUNT_TYPE, String.valueOf(user.getAccountType()));
			send(ReceiveFunction.MSG_LOGIN, data);
		}

		@Override
		public void onPermissionDenied(String[] permissions)
		{
		}

		@Override
		public void onLogout()
		{
			// Cleared so that accountTypeName reads null while nobody is signed in.
			accountTypeName = null;
			sendResult(ReceiveFunction.MSG_LOGOUT, ErrorCode.SUCCESS);
		}
	};

	private static String getAccountTypeName(int accountType)
	{
		// The Facebook app and web logins share the name "facebook"; any type not listed gives
		// null.
		switch (accountType)
		{
			case GumpPreference.ACCOUNT_TYPE_REG:
				return "email";
			case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
				return "guest";
			case GumpPreference.ACCOUNT_TYPE_FB:
			case GumpPreference.ACCOUNT_TYPE_FB_WEB:
				return "facebook";
			case GumpPreference.ACCOUNT_TYPE_GOOGLE:
				return "google";
			case GumpPreference.ACCOUNT_TYPE_LINE:
				return "line";
			default:
				return null;
		}
	}

	private void sendPayResult(int resultCode, String billNumber)
	{
		MoleSDKData.BaseData data = new MoleSDKData.BaseData();
		data.SetData(AttrName.RESULT_CODE, String.valueOf(resultCode));
		data.SetData(AttrName.BILL_NUMBER, billNumber);
		send(ReceiveFunction.MSG_PAYRESULT, data);
	}

	/**
	 * For messages whose only field is the result code.
	 */
	private void sendResult(String message, int resultCode)
	{
		MoleSDKData.BaseData data = new MoleSDKData.BaseData();
		data.SetData(AttrName.RESULT_CODE, String.valueOf(resultCode));
		send(message, data);
	}

	private void send(String message, MoleSDKData.BaseData data)
	{
		MoleLog.i("Send " + message + ":" + data.DataToString());
		// The only path to Unity: the BaseData string form goes to the method named by message on
		// the object named by _receiver.
		UnityPlayer.UnitySendMessage(_receiver, message, data.DataToString());
	}
}
