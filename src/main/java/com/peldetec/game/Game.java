/*
 * Hosts the Cocos2d-x game activity: it loads the native game library, hands a pending crash dump
 * to HttpMultipartRequest, and wires a handler that carries SDK results into Lua. Messages posted
 * to the handler are queued in cacheMessage and drained on the GL thread into the Lua global
 * SDK_Event_handler. Each lifecycle callback runs the framework version first and then forwards to
 * Base, which relays it to the SDK. showInput opens a text dialog and returns the entered text
 * through the native resultInput.
 */
package com.peldetec.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.base.Base;

import java.io.File;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Game extends Cocos2dxActivity {
	static {
		// Runs once when the class is initialised, before any native method such as resultInput
		// can be called.
		System.loadLibrary("game");
	}
	PowerManager.WakeLock mWakeLock;

	@SuppressLint("HandlerLeak")
	private Handler sdkhandler;

	private static class CMsg {
		public int what;
		public Object obj;

		public CMsg(int w, Object o) {
			what = w;
			obj = o;
		}
	}
	
	/**
	 * The handler appends here on its thread. Each GL-thread runnable forwards every queued entry
	 * and then clears the list, both holding the list's lock, so one run may deliver several
	 * messages and a later run may find it empty.
	 */
	private static ArrayList<CMsg> cacheMessage = new ArrayList<CMsg>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("==============================>check cresh");
		checkCrashSend();	// 检查崩溃
		
		// The no-argument Handler binds to the looper of the thread running onCreate, the main
		// thread, so SDK messages are handled there; Lua is only called from the GL runnable,
		// never from this thread.
		sdkhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				synchronized (cacheMessage) {
					cacheMessage.add(new CMsg(msg.what, msg.obj));
				}
				
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						synchronized (cacheMessage) {
							for(int i=0;i<cacheMessage.size();i++) {
								CMsg m = cacheMessage.get(i);

								// Lua receives "what|obj", e.g. what 3 with obj "u1,s1" arrives as
								// "3|u1,s1".
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(
									"SDK_Event_handler",
									m.what+"|"+m.obj);
							}
							cacheMessage.clear();
						}
					}
				});
						
				super.handleMessage(msg);
			}
		};

		System.out.println("ini sdk...");
		
		// The handler must exist before this call, because inst keeps it and posts every result
		// through it.
		Base.init(this, sdkhandler);

		PowerManager pm = (PowerManager) getSystemService(
				Context.POWER_SERVICE);
		// Held only while the activity is in the foreground: acquired in onResume and released in
		// onPause, both of which run after onCreate has set it.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		
		System.out.println("java end...");
	}
	
	private void checkCrashSend() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sd = Environment.getExternalStorageDirectory();
			File base = new File(sd, "qmmj_breakpad");
			if (!base.exists()) {
				base.mkdirs();
			}

			File[] files = base.listFiles();
			
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					final File upfile = files[i];

					// Only the first .dmp found is handed to the uploader per launch, because of
					// the return below; the file is deleted only when the answer is exactly "1"
					// without error, so an unsent dump is tried again on a later start.
					if (upfile.getName().endsWith(".dmp")) {

						String host = "http://crash.example/api/log.jsp";
						HttpMultipartRequest.HttpMultipartRequestComplete cmp = new HttpMultipartRequest.HttpMultipartRequestComplete() {
							@Override
							public void onResponse(String data, boolean error) {
								if (!error) {
									if(data.equals("1")) {
										upfile.delete();
										
										System.out.println("crash log upload success.");
									}
								}
							}
						};
						HttpMultipartRequest.syncUploadFiles(cmp, host, upfile);
						return;
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mWakeLock.release();

		Base.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWakeLock.acquire();

		Base.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Base.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Base.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Base.onDestroy();
	}
	
	// 重写该方法
	@Override
	public void onBackPressed() {
		System.out.println("返回按钮");
		// Confirming ends the process with System.exit(0), so the activity's pause and destroy
		// callbacks do not run; cancelling only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(Game.this)
				.setTitle("提示").setMessage("你确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						System.exit(0);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}

				}).show();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Base.onRestart();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Base.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Base.onNewIntent(intent);
	}
	
	public static void showInput(final String text, final int maxLen) {
		// Callable from any thread; the dialog is built on the UI thread because views must be
		// created there.
		final Activity ac = (Activity)Cocos2dxActivity.getContext();
		ac.runOnUiThread(new Runnable() {
			public void run() {
				final Cocos2dxEditBoxDialog editBox = new Cocos2dxEditBoxDialog(
						Cocos2dxActivity.getContext(), "", text, 
						0,
						1,
						0,
						maxLen);

				editBox.mListener = new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean ret = false;
						// Commits on any IME action such as Done, or on IME_NULL only with a
						// key-down event like a hardware Enter, so the matching key-up returns
						// false and does not commit twice.
						if (actionId != EditorInfo.IME_NULL
								|| (actionId == EditorInfo.IME_NULL && event != null && event
										.getAction() == KeyEvent.ACTION_DOWN)) {
							resultInput(v.getText().toString());
							
							editBox.closeKeyboard();
							editBox.dismiss();
							ret = true;
						}
						return ret;
					}
				};
				
				editBox.show();
			}
		});
	}
	/**
	 * Implemented in the native game library; receives the committed text.
	 */
	public static native void resultInput(String m);
}
