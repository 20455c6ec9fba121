/*
 * Lazily created singleton that logs login and level events to Facebook App Events from the
 * serialized game data. onCreate turns on app-event logging output and creates the logger that
 * logGameEvent needs, so it must run before SubmitGameData.
 */
package com.soldaren.sdk.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.soldaren.sdk.MoleDefine;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKData;

public class FacebookAnalytics
{
	// 单例
	private static FacebookAnalytics _inst = null;
	
	// Facebook Logger 对象 
	private AppEventsLogger _logger; 
	
	public static FacebookAnalytics GetInst()
	{
		if( _inst == null )
			_inst = new FacebookAnalytics();
		
		return _inst;
	}
	
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
	    _logger = AppEventsLogger.newLogger(activity);
	}
	
	public void SubmitGameData(String game_data)
	{
		MoleLog.i("Call SubmitGameData:" + game_data);
		
		MoleSDKData.BaseData eventData = new MoleSDKData.BaseData();
		eventData.StringToData(game_data);
		
		int dataType = eventData.GetInt(MoleDefine.AttrName.DATA_TYPE);
		// Types 4 and 5 are ignored, so purchases are not reported through Facebook.
		if (dataType == 1||dataType==2 || dataType==3) // 登录、角色创建和角色升级到统计
		{
			logGameEvent(eventData,dataType);
		}
	}
	
    public void logGameEvent(MoleSDKData.BaseData eventData, int dataType) 
	{
		MoleLog.i("Call Facebook logGameEvent");
		String user_id   = eventData.GetData(MoleDefine.AttrName.USER_ID);
		String role_id   = eventData.GetData(MoleDefine.AttrName.ROLE_ID);
		String role_name = eventData.GetData(MoleDefine.AttrName.ROLE_NAME);
		String role_level= eventData.GetData(MoleDefine.AttrName.ROLE_LEVEL);
		Bundle parameters = new Bundle(); 
        parameters.putString(MoleDefine.AttrName.USER_ID, user_id); 
        parameters.putString(MoleDefine.AttrName.ROLE_ID, role_id);
        parameters.putString(MoleDefine.AttrName.ROLE_NAME, role_name);
        // The level goes under the literal fb_level key, while the ids keep the shared attribute
        // names.
        parameters.putString("fb_level", role_level);
        // Login uses the custom event name LoginGame; create and level-up both use the standard
        // achieved-level event.
        if(dataType==1) _logger.logEvent("LoginGame", parameters);
		else if(dataType==2 || dataType==3)_logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
    } 
	
}
