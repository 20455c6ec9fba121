/*
 * Unity host activity that hands each lifecycle callback and each game-facing request to one
 * MoleSDKApi implementation held in _impl_inst. Each lifecycle override runs the
 * UnityPlayerActivity version first and then forwards the same arguments plus this activity. The
 * push methods add the context stored in onCreate. CallAnyFunction reaches implementation methods
 * that the abstract API does not declare, by looking them up by name through reflection.
 * _impl_inst must be assigned before onCreate runs, because every forward dereferences it.
 */
package com.soldaren.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// 主 Activity 基类,所有的 Activity 需要集成这个类才可以正常使用
// BaseActivity 继承自 UnityPlayerActivity
public class BaseActivity extends UnityPlayerActivity 
{
	/**
	 * Read only through GetImplInst; every method in this class calls into it without a null
	 * check.
	 */
	public MoleSDKApi _impl_inst;
	
	/**
	 * Set to this activity in onCreate; until then it is null, so push calls and CallAnyFunction
	 * made earlier pass a null context.
	 */
	Context _in_context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		_in_context = this;

		GetImplInst().onCreate(this, savedInstanceState);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		GetImplInst().onDestroy(this);
	}

	@Override
    protected void onPause()
    {
	    super.onPause();
	    GetImplInst().onPause(this);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		GetImplInst().onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		GetImplInst().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		GetImplInst().onNewIntent(this, intent);
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		GetImplInst().onRestart(this);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		GetImplInst().onStart(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		GetImplInst().onStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		GetImplInst().onConfigurationChanged(this, newConfig);
	}

	/**
	 * SDK 初始化
	 */
	public void InitSDK()
	{
		GetImplInst().InitSDK();
	}

	/**
	 * SDK 登陆
	 */
	public void Login()
	{
		GetImplInst().Login();
	}

	/**
	 * SDK 登出
	 */
	public void Logout()
	{
		GetImplInst().Logout();
	}

	/**
	 * 显示 SDK 悬浮窗口
	 * @param bShow
	 */
	public void ShowToolBar(boolean bShow)
	{
		GetImplInst().ShowToolBar(bShow);
	}
	
	/**
	 * 获得渠道号
	 */
	public String GetChannel()
	{
		return GetImplInst().GetChannel();
	}

	/**
	 * 获得 SDK 版本
	 */
	public String GetVersion()
	{
		return GetImplInst().GetVersion();
	}
	
	/**
	 * SDK 切换账号
	 */
	public void SwitchAccount()
	{
		GetImplInst().SwitchAccount();
	}
	
	/**
	 * 提交游戏数据
	 * @param game_data
	 */
	public void SubmitGameData(String game_data)
	{
		GetImplInst().SubmitGameData(game_data);
	}

	public void PayItem(String orderInfo)
	{
		GetImplInst().PayItem(orderInfo);
	}

	/**
	 * 退出游戏
	 */
	public void ExitGame()
	{
		GetImplInst().ExitGame();
	}

	/**
	 *	添加本地推送
	 */
	public void AddLocalPush(String _in_data)
	{
		GetImplInst().AddLocalPush(_in_context,_in_data);
	}

	/**
	 * 	移除本地推送
	 */
	public void RemoveLocalPush(String _in_data)
	{
		GetImplInst().RemoveLocalPush(_in_context,_in_data);
	}

	/**
	 * 	移除所有本地推送
	 */
	public void RemoveAllLocalPush()
	{
		GetImplInst().RemoveAllLocalPush(_in_context);
	}

	// 除了以上调用的函数之外的其它所有函数
	public String CallAnyFunction(String FuncName, String _in_data)
	{
		// Matches on name only: getMethods returns public methods, including inherited ones, and
		// each one with the requested name is tried in turn with (context, data) as arguments. An
		// overload with the wrong parameters throws IllegalArgumentException, which is printed,
		// and the loop moves on. The first invocation that returns wins, and its result must be a
		// String.
		Class c = GetImplInst().getClass();  
		Method[] ms = c.getMethods();
		for(int i = 0 ; i < ms.length ; i ++)
		{
			if( ms[i].getName().equals(FuncName) )
			{
				try
				{
					return (String) ms[i].invoke(GetImplInst(), _in_context,_in_data);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached when no public method has that name, or when every match threw one of the caught
		// exceptions.
		return "error";
	}
	
	public MoleSDKApi GetImplInst()
	{
		return _impl_inst;
	}
}
