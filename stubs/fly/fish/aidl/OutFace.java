package fly.fish.aidl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the sign-in and payment SDK (the SDK and its billing are not here). Init
 * succeeds unless a test sets {@link #initResult}, login signs in one guest with a new session each time, and payment answers unpaid
 * unless a test sets {@link #paid}. Every other out* call only logs what it got.
 */
public class OutFace {
	/** Set only by a test: what init answers ("0" is success). */
	public static String initResult = "0";
	/** Set only by a test: payments answer paid. */
	public static boolean paid = false;
	/** Set only by a test: outInitLaunch reports an exit box. */
	public static boolean exitBox = false;
	private static OutFace instance;
	private final String uid = UUID.randomUUID().toString();
	private FlyFishSDK sdk;

	/**
	 * The game's callback: answers of init, login and payment.
	 */
	public interface FlyFishSDK {
		void initback(String result) throws RemoteException;

		void loginback(String sessionid, String uid, String status, String customstring)
				throws RemoteException;

		void payback(String sessionid, String status, String sum, String chargetype, String uid,
				String customstring) throws RemoteException;

		void queryback(String status, String sum, String chargetype, String customstring)
				throws RemoteException;
	}

	public static synchronized OutFace getInstance(Context context) {
		if (instance == null) {
			instance = new OutFace();
		}
		return instance;
	}

	private static void log(String s) {
		Log.i("OutFace", s);
	}

	public void setDebug(boolean debug) {
		log("setDebug " + debug);
	}

	public void outInitLaunch(Activity activity, boolean landscape, CallBackListener listener) {
		log("outInitLaunch " + landscape);
		listener.callback(0, exitBox);
	}

	public void callBack(FlyFishSDK sdk, String gamekey) {
		log("callBack " + gamekey);
		this.sdk = sdk;
	}

	public void init(String cpid, String gameid, String gamekey, String gamename) {
		log("init " + cpid + " " + gameid + " " + gamename);
		try {
			sdk.initback(initResult);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public void login(Activity activity, String customstring, String gamekey) {
		log("login " + customstring);
		try {
			sdk.loginback(UUID.randomUUID().toString(), uid, "0", customstring);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public void pay(Activity activity, String orderId, String url, String money, String uname,
			String serverId, String gamekey) {
		log("pay " + orderId + " " + url + " " + money + " " + uname + " " + serverId);
		payback(orderId, money);
	}

	/** The payment app's result, handed on by WXCallPayActivity. */
	public void payResult(Intent data) {
		log("payResult " + data.getExtras());
		payback(null, null);
	}

	private void payback(String orderId, String money) {
		try {
			sdk.payback(null, paid ? "0" : "1", money, "stand-in", uid, orderId);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public void outInGame(String json) {
		log("outInGame " + json);
	}

	public void outOnCreate(Activity activity) {
		log("outOnCreate");
	}

	public void outOnStart(Activity activity) {
		log("outOnStart");
	}

	public void outOnResume(Activity activity) {
		log("outOnResume");
	}

	public void outOnPause(Activity activity) {
		log("outOnPause");
	}

	public void outOnStop(Activity activity) {
		log("outOnStop");
	}

	public void outRestart(Activity activity) {
		log("outRestart");
	}

	public void outDestroy(Activity activity) {
		log("outDestroy");
	}

	public void outActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		log("outActivityResult " + requestCode + " " + resultCode + " " + data);
	}

	public void outNewIntent(Activity activity, Intent intent) {
		log("outNewIntent " + intent);
	}

	public void outQuit(Activity activity) {
		log("outQuit");
		activity.finish();
	}
}
