/*
 * Lazily created singleton wrapping UMeng game analytics. onCreate configures and initialises the
 * SDK on the application context. onResume and onPause forward session boundaries, and onExitGame
 * reports process exit through the same stored context. SubmitGameData parses the serialized game
 * data and either records a sign-in or updates the player level.
 */
package com.soldaren.sdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lormebex.sdk.LormeBexSDKImpl;
import com.soldaren.sdk.MoleDefine;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKData;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

public class UMengAnalytics 
{
	private static UMengAnalytics _inst = null;
	
	private static final String APP_KEY    = "YOUR_UMENG_APP_KEY"; // 你的Umeng 后台注册的AppKey
	private static final String APP_CHANNEL = "Umeng"; // 渠道统计
	
	private Context _applicationContext;
	
	//////////////////////////////////////////////////////////////////////////////
	
	public static UMengAnalytics GetInst()
	{
		if( _inst == null )
			_inst = new UMengAnalytics();
		
		return _inst;
	}
	
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		_applicationContext = activity.getApplicationContext();
		UMConfigure.setLogEnabled(true);
		// The game scenario is set before UMConfigure.init and UMGameAgent.init run.
		UMGameAgent.setScenarioType(_applicationContext, MobclickAgent.EScenarioType.E_UM_GAME );
		UMConfigure.init(_applicationContext, APP_KEY, APP_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
		UMGameAgent.init(_applicationContext);
	}	
	
	public void onResume(Activity activity)
	{
		MoleLog.i("Call Umeng onResume");
		UMGameAgent.onResume(activity);
	}
	
	public void onPause(Activity activity)
	{
		MoleLog.i("Call Umeng onPause");
        UMGameAgent.onPause(activity);
    }
	
	public void onExitGame()
	{
		MoleLog.i("Call Umeng onExitGame");
		// Relies on _applicationContext from onCreate; calling this earlier passes null.
		UMGameAgent.onKillProcess(_applicationContext);
	}
	
	//////////////////////////////////////////////////////////////////

	public void SubmitGameData(String game_data)
	{
		MoleLog.i("Call SubmitGameData:" + game_data);
		
		MoleSDKData.BaseData eventData = new MoleSDKData.BaseData();
		eventData.StringToData(game_data);
		
		// State ： 1登录 2创建 ，3：升级 
		int dataType = eventData.GetInt(MoleDefine.AttrName.DATA_TYPE);
		// Type 1 signs the profile in, and 2 and 3 pass role_level as an int; other types do
		// nothing.
		if (dataType == 1) // 登录统计
			logLoginGameEvent(eventData);
		else if(dataType == 2 || dataType==3) // 等级统计
			UMGameAgent.setPlayerLevel(eventData.GetInt(MoleDefine.AttrName.ROLE_LEVEL));
	}
	
	public void logLoginGameEvent(MoleSDKData.BaseData eventData) 
	{
		MoleLog.i("Call UMeng logLoginGameEvent");
		String user_id   = eventData.GetData(MoleDefine.AttrName.USER_ID);
		String role_id   = eventData.GetData(MoleDefine.AttrName.ROLE_ID);
		String role_name = eventData.GetData(MoleDefine.AttrName.ROLE_NAME);
		String role_level= eventData.GetData(MoleDefine.AttrName.ROLE_LEVEL);
		
		// The account type comes from LormeBexSDKImpl's singleton; when it is null, the sign-in
		// falls back to the user id alone.
		String account_type = LormeBexSDKImpl.GetInst().accountTypeName;
		if(account_type != null)
			UMGameAgent.onProfileSignIn(account_type, user_id);
		else
			UMGameAgent.onProfileSignIn(user_id);
	}
	
}
