package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine is not here). It keeps the running
 * activity as the context and, having no GL thread, runs GL-thread work at once.
 */
public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/**
	 * Cocos2d-x queues this onto its GL render thread, while here it finishes on the caller's
	 * thread before returning.
	 */
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
