/*
 * Bridges the game to an SDK object loaded by reflection. init creates com.sdk.inst, hands it the
 * activity and handler, and keeps class, instance and activity in static fields that every later
 * call reads, so init must run first. callSdk and callSdk1 turn a text command into a call of the
 * SDK method with that name on the UI thread. The lifecycle methods forward to a same-named SDK
 * method when one exists.
 */
package com.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Base {
	static Class<?> _sdkClass = null;
	static Object _sdkInstance = null;
	static Activity _activity = null;
	static Handler _handler = null;
	public static void Log(String s) {
		Log.i("Base", s);
	}

	public static void init(Activity a, Handler h) {
		_activity = a;
		_handler = h;
		String sdk_fullname = "com.sdk.inst";
		try {
			Log("Load SDK:" + sdk_fullname);
			_sdkClass = Class.forName(sdk_fullname);
			// newInstance needs a public no-argument constructor. Any failure in this block is
			// logged and swallowed; if it happens before this assignment, _sdkInstance stays null
			// and the command methods return early.
			_sdkInstance = _sdkClass.newInstance();
			Method method = _sdkClass.getDeclaredMethod("init", Activity.class, Handler.class);
			method.invoke(_sdkInstance, _activity, _handler);
		} catch (Exception e) {
			Log("SDK load failed.");
			e.printStackTrace();
		}
	}

	public static void callSdk1(final String name_and_json) {
		Log.i("Base", name_and_json);
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_sdkInstance == null)
					return;

				Log.i("Base1", name_and_json);
				// Limit 2 splits only at the first ';', so the JSON may itself contain semicolons:
				// "report;a;b" gives funcName "report" and json "a;b".
				String[] arr = name_and_json.split(";", 2);	//分割第一个分号之前与之后的
				Log.i("Base2", arr.length+"");
				String funcName = arr[0];
				String json = arr[1];
				try {

					Log("call SDK Json:" + funcName);
					Method[] methods = _sdkClass.getDeclaredMethods();
					for (int i = 0; i < methods.length; i++) {
						Method m = methods[i];
						// Methods are matched by name only, and the first declared match gets the
						// single JSON string; a same-named method with another parameter list
						// makes invoke throw, which is logged below.
						if (m.getName().equals(funcName)) {
							m.invoke(_sdkInstance, json);
							break;
						}
					}
				} catch (Exception e) {
					Log("SDK call failed.");
					e.printStackTrace();
				}
			}
		});
	}

	public static void callSdk(final String funcName) {
		System.out.println("sdk " + funcName);
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_sdkInstance == null)
					return;
				// The first space-separated token names the method and the rest become String
				// arguments, e.g. "pay u s n p 6 o" calls pay with six strings; arguments
				// therefore cannot contain spaces.
				String[] actions = funcName.split(" ");
				Object[] args = new Object[actions.length - 1];
				for (int i = 0; i < args.length; i++) {
					args[i] = actions[i + 1];
				}
				try {
					String sdkFunc = actions[0];
					Log("call SDK:" + sdkFunc + " args:" + args.length);
					Method[] methods = _sdkClass.getDeclaredMethods();
					for (int i = 0; i < methods.length; i++) {
						Method m = methods[i];
						if (m.getName().equals(sdkFunc)) {
							m.invoke(_sdkInstance, args);
							break;
						}
					}
				} catch (Exception e) {
					Log("SDK call failed.");
					e.printStackTrace();
				}
			}
		});
	}

	public static void luatest() {
		String info = Build.MODEL + "|android-" + Build.VERSION.RELEASE;
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("PlatformInfos",
				info);
	}

	public static void callVoid(String name) {
		try {
			// getDeclaredMethod throws when the method is absent, and that (or a null class after
			// a failed load) is silently swallowed, so the SDK need not implement every lifecycle
			// hook.
			Method m = _sdkClass.getDeclaredMethod(name);
			if (m != null) {
				m.invoke(_sdkInstance);
			}
		} catch (Throwable e) {
		}
	}

	public static void onResume() {
		callVoid("onResume");
	}

	public static void onStart() {
		callVoid("onStart");
	}

	public static void onPause() {
		callVoid("onPause");
	}

	public static void onStop() {
		callVoid("onStop");
	}

	public static void onDestroy() {
		callVoid("onDestroy");
	}

	public static void onRestart() {
		callVoid("onRestart");
	}

	public static boolean onBackPressed() {
		boolean ret = false;
		try {
			Method m = _sdkClass.getDeclaredMethod("onBackPressed");
			if (m != null) {
				// Unboxes the SDK's Boolean; false is returned whenever the method is missing or
				// the call fails.
				ret = (Boolean) m.invoke(_sdkInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			Method m = _sdkClass.getDeclaredMethod("onActivityResult", int.class,
					int.class, Intent.class);
			if (m != null) {
				m.invoke(_sdkInstance, requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onNewIntent(Intent intent) {
		try {
			Method m = _sdkClass.getDeclaredMethod("onNewIntent", Intent.class);
			if (m != null) {
				m.invoke(_sdkInstance, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
