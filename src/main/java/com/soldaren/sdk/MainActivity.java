package com.soldaren.sdk;

import android.os.Bundle;

import com.lormebex.sdk.LormeBexSDKImpl;

/**
 * The game's launcher activity: the bridge with this SDK as its implementation.
 */
public class MainActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the implementation is already in place for whatever
		// BaseActivity's onCreate runs.
		_impl_inst = LormeBexSDKImpl.GetInst();
		super.onCreate(savedInstanceState);
	}
}
