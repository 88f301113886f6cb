package fly.fish.asdk;

import android.app.Activity;
import android.os.Bundle;

import fly.fish.aidl.OutFace;

/**
 * Stand-in for the sign-in and payment SDK's payment-result activity (the SDK is not here): it
 * reports the result it was opened with to the SDK and closes.
 */
public class WXCallPayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OutFace.getInstance(this).payResult(getIntent());
		finish();
	}
}
