package fly.fish.asdk;

import android.app.Application;

/**
 * Stand-in for the sign-in and payment SDK's application class (the SDK is not here).
 */
public class MyApplication extends Application {
}
