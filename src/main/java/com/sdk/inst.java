/*
 * Adapts the OutFace SDK to the reflective calls made through Base: init registers the SDK
 * callbacks, login and pay start SDK operations, and the remaining public methods forward activity
 * lifecycle events. SDK results come back through the FlyFishSDK callback and become Messages with
 * one of the codes 0 to 6 and a string payload, sent to the handler given to init. Initialisation
 * is lazy: login and pay start out.init while isinit is false, and a successful initback then logs
 * in by itself.
 */
package com.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import fly.fish.aidl.CallBackListener;
import fly.fish.aidl.OutFace;

public class inst {
	private Activity _activity = null;
	private Handler _handler = null;
	private static final int SDKINIT_ERROR = 0;
	private static final int SDKINIT_SUCCESS = 1;
	private static final int LOGIN_ERROR = 2;
	private static final int LOGIN_SUCCESS = 3;
	private static final int PAY_ERROR = 4;
	private static final int PAY_SUCCESS = 5;
	private static final int LOGOUT = 6;
	OutFace out;
	private String cpid = "YOUR_CP_ID";
	private String gameid = "YOUR_GAME_ID";
	private String gamekey = "YOUR_GAME_KEY";
	private String gamename = "qmmj";
	private boolean hasExitBox = false;

	private boolean isinit = false;

	// 这里实现四个回调方法
	public OutFace.FlyFishSDK callback = new OutFace.FlyFishSDK() {

		@Override
		public void initback(String result) throws RemoteException {
			print("initback ----> " + result);
			if ("0".equals(result)) {
				isinit = true;
				message(SDKINIT_SUCCESS, "");
				// Successful init continues straight into login, so a login() made before init
				// still completes, and the progress dialog stays up until loginback.
				out.login(_activity, "myself", gamekey);
			} else {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				message(SDKINIT_ERROR, "");
				System.out.println("初始化失败");
			}
		}

		@Override
		public void loginback(String sessionid, String uid, String status, String customstring) throws RemoteException {

			print("loginback ----> " + sessionid + " = " + uid + " = " + status + " = " + customstring);

			// 关闭对话框
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			// "0" sends "uid,sessionid", "2" sends LOGOUT, and any other status sends
			// LOGIN_ERROR.
			if ("0".equals(status)) {
				// With LOGIN_SUCCESS = 3, uid u1 and session s1 reach the handler as what 3 and
				// obj "u1,s1".
				message(LOGIN_SUCCESS, uid + "," + sessionid);
			} else if ("2".equals(status)) {
				message(LOGOUT, "");
			} else {
				message(LOGIN_ERROR, "");
			}

		}

		@Override
		public void payback(String sessionid, String status, String sum, String chargetype, String uid,
				String customstring) throws RemoteException {
			print("payback ----> " + sessionid + " = " + status + " = " + sum + "=" + chargetype + " = " + uid + " = "
					+ customstring);
			// Only status "0" counts as success; the payload is empty either way, so amount and
			// order details stay in the log.
			if (status.equals("0")) {
				message(PAY_SUCCESS, "");
			} else {
				message(PAY_ERROR, "");
			}
		}

		@Override
		public void queryback(String status, String sum, String chargetype, String customstring)
				throws RemoteException {
			print("queryback ----> " + status + " = " + sum + "=" + chargetype + " = " + customstring);
		}
	};
	
	public void init(Activity a, final Handler h) {
		_activity = a;
		_handler = h;
		out = OutFace.getInstance(a);
		out.setDebug(true);
		
		// 启动
		out.outInitLaunch(a, true, new CallBackListener() {
			@Override
			public void callback(int retCode, boolean hasExitBox) {
				// hasExitBox 是否有退出框
				inst.print("init callback" + retCode);
				// Read by onBackPressed, which hands exit to the SDK only while this flag is true.
				inst.this.hasExitBox = hasExitBox;
			}
		});

		out.outOnCreate(a);

		out.callBack(callback, gamekey);
	}
	
	private void message(int what, String obj){
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		// Sent through the handler given to init, so init must run before any callback fires.
		_handler.sendMessage(msg);
	}

	private ProgressDialog dialog = null;

	// 登录
	public void login() {

		// The dialog is reused while it exists; callbacks dismiss it and null the field, so the
		// next login builds a fresh one.
		if (dialog == null) {
			dialog = new ProgressDialog(_activity);
			dialog.setMessage("请求中...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
		}
		dialog.show();

		if (isinit) {
			print("out.login");
			out.login(_activity, "myself", gamekey);
		} else {
			print("out.init");
			out.init(cpid, gameid, gamekey, gamename);
		}
	}

	public void pay(String url, String serverId, String uname, String shopId, String money, String orderId) {
		// Before init this only starts initialisation and no payment is made; pay has to be called
		// again after SDKINIT_SUCCESS (code 1) arrives.
		if (isinit) {
			// 支付
			out.pay(_activity, orderId, url, money, uname, serverId, gamekey);
		} else {
			out.init(cpid, gameid, gamekey, gamename);
		}
	}
	
	public void report(String json){
	    out.outInGame(json);
	}
	
	public void userCenter(){
	    
	}

	public static void print(String s) {
		Log.i("cocos2d-x debug info", s);
	}
	
	public void onResume(){
		out.outOnResume(_activity);
	}
	
	public void onStart(){
		out.outOnStart(_activity);
	}
	
	public void onPause(){
		out.outOnPause(_activity);
	}
	
	public void onStop(){
		out.outOnStop(_activity);
	}
	
	public void onDestroy(){
		out.outDestroy(_activity);
	}
	
	public void onRestart(){
		out.outRestart(_activity);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		out.outActivityResult(_activity, requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent){
		out.outNewIntent(_activity, intent);
	}
	
	 // 有退出框时交由 SDK 处理退出并返回 true
	 public boolean onBackPressed(){
		 boolean ret = false;
		 if( hasExitBox ) {
			out.outQuit(_activity);
			ret = true;
		 }
		 return ret;
	 }

}
