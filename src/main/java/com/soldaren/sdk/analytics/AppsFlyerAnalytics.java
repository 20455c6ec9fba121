/*
 * Lazily created singleton that starts AppsFlyer tracking and turns serialized game data into
 * AppsFlyer in-app events. onCreate must run first: it stores the application context that every
 * trackEvent call uses and registers a conversion listener that only logs. SubmitGameData parses
 * the string with MoleSDKData.BaseData and routes it by data_type. logGameEvent caches the user
 * and role ids in static fields so that a later purchase event can carry them.
 */
package com.soldaren.sdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.soldaren.sdk.MoleDefine;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKData;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerAnalytics 
{
	private static AppsFlyerAnalytics _inst = null;
	
	private Context _applicationContext;
	private final static String AF_DEV_KEY ="YOUR_APPSFLYER_DEV_KEY";

	/**
	 * Static and overwritten by each login, create or level-up event; while null or empty,
	 * purchases omit the id.
	 */
	private static String userId;
	private static String roleId;
	
	//////////////////////////////////////////////////////////////////////////////
	
	public static AppsFlyerAnalytics GetInst()
	{
		if( _inst == null )
			_inst = new AppsFlyerAnalytics();
		
		return _inst;
	}
	
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		_applicationContext = activity.getApplicationContext();
		// Every callback only writes a log line; conversion and attribution data are not kept.
		AppsFlyerConversionListener conversionDataListener =new AppsFlyerConversionListener() {

	        @Override
	        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
	        	MoleLog.i("AppsFlyer onInstallConversionDataLoaded");
	        }

			@Override
			public void onInstallConversionFailure(String errorMessage) {
				MoleLog.i("AppsFlyer onInstallConversionFailure");
			}

	        @Override
	        public void onAppOpenAttribution(Map<String, String> conversionData) {
	        	MoleLog.i("AppsFlyer onAppOpenAttribution");
	        }

	        @Override
	        public void onAttributionFailure(String errorMessage) {
	        	MoleLog.i("AppsFlyer onAttributionFailure");
	        }
	    };		
	    AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, _applicationContext);
		AppsFlyerLib.getInstance().startTracking(activity.getApplication());
	}	
	
	public void SubmitGameData(String game_data)
	{
		MoleLog.i("Call SubmitGameData:" + game_data);
		
		MoleSDKData.BaseData eventData = new MoleSDKData.BaseData();
		eventData.StringToData(game_data);
		
		// Types 1 to 3 become game events and 5 becomes a purchase; any other value, including 4,
		// is dropped.
		int dataType = eventData.GetInt(MoleDefine.AttrName.DATA_TYPE);
		// 1:登录 2:创建 3:升级 5:付费结束
		if (dataType == 1||dataType==2 || dataType==3)
		{
			logGameEvent(eventData,dataType);
		}else if(dataType==5){
			logPurchase(eventData);
		}
		
	}
	
	public void logPurchase(MoleSDKData.BaseData eventData) 
	{
		MoleLog.i("Call AppsFlyer logPurchase");
		Map<String, Object> eventValue = new HashMap<String, Object>();
        
        if( userId != null && !userId.isEmpty()) eventValue.put( AFInAppEventParameterName.CUSTOMER_USER_ID,userId);
        if( roleId != null && !roleId.isEmpty()) eventValue.put("role_id", roleId);
        // Values go in as the raw strings from the data, so revenue is the real_price text as
        // sent; the currency is fixed to USD.
        eventValue.put("af_pay_type", eventData.GetData(MoleDefine.AttrName.PAY_TYPE));
        eventValue.put( AFInAppEventParameterName.REVENUE, eventData.GetData(MoleDefine.AttrName.REAL_PRICE));
        eventValue.put( AFInAppEventParameterName.CONTENT_TYPE, eventData.GetData(MoleDefine.AttrName.ITEM_NAME));
        eventValue.put( AFInAppEventParameterName.CONTENT_ID, eventData.GetData(MoleDefine.AttrName.BILL_NUMBER));
        eventValue.put( AFInAppEventParameterName.CURRENCY,"USD");
                
        AppsFlyerLib.getInstance().trackEvent(_applicationContext, AFInAppEventType.PURCHASE, eventValue);
    }
	
	
	public void logGameEvent(MoleSDKData.BaseData eventData, int dataType) 
	{
		MoleLog.i("Call AppsFlyer logGameEvent");
		String user_id   = eventData.GetData(MoleDefine.AttrName.USER_ID);
		// Saved before the event is sent so that the next logPurchase attaches these ids; e.g.
		// after a level-up with role_id 42, a purchase is tracked with role_id 42.
		userId = user_id;
		String role_id   = eventData.GetData(MoleDefine.AttrName.ROLE_ID);
		roleId = role_id;
		String role_name = eventData.GetData(MoleDefine.AttrName.ROLE_NAME);
		String role_level= eventData.GetData(MoleDefine.AttrName.ROLE_LEVEL);
		Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put( MoleDefine.AttrName.USER_ID, user_id);
        eventValue.put( MoleDefine.AttrName.ROLE_ID, role_id);
        eventValue.put( MoleDefine.AttrName.ROLE_NAME, role_name);
        eventValue.put( AFInAppEventParameterName.LEVEL, role_level);
        // Type 1 maps to LOGIN; both 2 (create) and 3 (level-up) map to LEVEL_ACHIEVED with the
        // role level.
        if(dataType==1) AppsFlyerLib.getInstance().trackEvent(_applicationContext, AFInAppEventType.LOGIN, eventValue);
		else if(dataType==2 || dataType==3)AppsFlyerLib.getInstance().trackEvent(_applicationContext, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
    }
}
