/*
 * Abstract contract that each platform implementation fills in so BaseActivity can forward to it.
 * Lifecycle hooks receive the hosting activity, game requests take plain strings or flags, and the
 * local push methods take a context.
 */
package com.soldaren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class MoleSDKApi 
{
	/**
	 * Called from BaseActivity.onCreate right after the Unity activity is created, ahead of the
	 * other lifecycle forwards.
	 */
	public abstract void onCreate(Activity activity, Bundle savedInstanceState);
	public abstract void InitSDK();
	public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	
	public abstract void onNewIntent(Activity activity, Intent intent);
	public abstract void onDestroy(Activity activity);
	public abstract void onPause(Activity activity);
	public abstract void onResume(Activity activity);
	public abstract void onRestart(Activity activity);
	public abstract void onStart(Activity activity);
	public abstract void onStop(Activity activity);
	public abstract void onConfigurationChanged(Activity activity, Configuration newConfig);
	
	public abstract void Login();
	public abstract void Logout();
	public abstract void SwitchAccount();
	public abstract void SubmitGameData(String game_data);
	public abstract void PayItem(String orderInfo);
	public abstract void ShowToolBar(boolean bShow);
	public abstract void ExitGame();

	public abstract void AddLocalPush(Context context, String _in_data);
	public abstract void RemoveLocalPush(Context _in_context,String _in_data);
	public abstract void RemoveAllLocalPush(Context _in_context);
	
	/**
	 * Return values flow back unchanged through BaseActivity.GetChannel and GetVersion.
	 */
	public abstract String GetChannel();
	public abstract String GetVersion();
}
