/*
 * Tests read calls to Lua and to the SDK back from Robolectric's log: one message per call, in the
 * order made.
 */
package com.peldetec.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads what reached the Lua stand-in and the SDK stand-in, from their logs. */
public final class Lua {
	/** "function value" for each call, after the main looper has run what is queued. */
	public static List<String> calls() {
		return log("Cocos2dxLuaJavaBridge");
	}

	public static List<String> sdk() {
		// Lines as OutFace writes them, such as "outOnStart" or "pay order9 ...".
		return log("OutFace");
	}

	private static List<String> log(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<>();
		// Robolectric clears ShadowLog between tests, so indexes in every test count from that
		// test's first call.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}
}
