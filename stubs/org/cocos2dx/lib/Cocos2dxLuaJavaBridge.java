package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x Lua bridge (no Lua scripts are here): each call to a Lua global
 * function is logged as "name value" under this class's name.
 */
public class Cocos2dxLuaJavaBridge {
	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
		// Always 0 here and no Lua runs; in Cocos2d-x this is a native call into the Lua function.
		return 0;
	}
}
