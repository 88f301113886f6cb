/*
 * Application subclass whose onCreate only defers to SDKApplication, adding no behaviour.
 */
package com.base;

import com.sdk.SDKApplication;

public class GameApplication extends SDKApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
