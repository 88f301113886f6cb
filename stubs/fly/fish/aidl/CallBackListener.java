package fly.fish.aidl;

/**
 * Stand-in for the sign-in and payment SDK's launch listener (the SDK is not here).
 */
public interface CallBackListener {
	void callback(int retCode, boolean hasExitBox);
}
