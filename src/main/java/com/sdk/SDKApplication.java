/*
 * Application subclass whose onCreate only defers to MyApplication, adding no behaviour.
 */
package com.sdk;

import fly.fish.asdk.MyApplication;

public class SDKApplication extends MyApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
