/*
 * Hosts the Capacitor web app on Android, registering six native plugins before super.onCreate and
 * then taking over the back button. While strict focus is active, back presses are swallowed.
 * Otherwise the page's navigation handler runs first, and only a falsy or failed result triggers
 * the default system back. Lifecycle hooks keep a static foreground flag and notify the focus
 * guard service, and regaining window focus reapplies the requested display mode.
 */
package com.synolio.dogup;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Volatile so that reads through isAppInForeground from other threads see the latest lifecycle
     * value.
     */
    private static volatile boolean appInForeground = false;
    private OnBackPressedCallback appBackCallback;

	    @Override
    protected void onCreate(Bundle savedInstanceState) {
	        // Plugins must be registered before super.onCreate, which builds the bridge from the
	        // registered set.
	        registerPlugin(ShareCardPlugin.class);
	        registerPlugin(AppUpdatePlugin.class);
	        registerPlugin(MessageNotificationPlugin.class);
	        registerPlugin(StrictFocusPlugin.class);
	        registerPlugin(DisplayModePlugin.class);
	        registerPlugin(ClipboardCodePlugin.class);
	        super.onCreate(savedInstanceState);
	        appBackCallback = new OnBackPressedCallback(true) {
	            @Override
	            public void handleOnBackPressed() {
	                if (StrictFocusPlugin.isFocusActive()) {
	                    return;
	                }
	                dispatchBackToWeb();
	            }
	        };
	        // Passing the activity as owner ties the callback to its lifecycle.
	        getOnBackPressedDispatcher().addCallback(this, appBackCallback);
    }

	    // Lets the web app handle back navigation first; falls back to the system back when it doesn't.
	    private void dispatchBackToWeb() {
	        if (getBridge() == null) {
	            dispatchSystemBack();
	            return;
	        }

        WebView webView = getBridge().getWebView();
        if (webView == null) {
            dispatchSystemBack();
            return;
        }

	        webView.evaluateJavascript(
	            "(() => { try { return Boolean(window.DogUpNavigation && window.DogUpNavigation.back()); } catch (_) { return false; } })()",
	            value -> {
                // The result arrives JSON-encoded, so boolean true is "true" and a string result
                // is "\"true\""; null, "false" or anything else falls back to system back.
                if (!"true".equals(value) && !"\"true\"".equals(value)) {
	                    dispatchSystemBack();
               }
            }
        );
	    }

	    // Temporarily disables our callback so the dispatcher performs the default back action.
	    private void dispatchSystemBack() {
	        if (appBackCallback == null) {
	            finish();
            return;
        }

        // Disabling first stops onBackPressed from re-entering handleOnBackPressed in a loop;
        // re-enabling restores interception for the next press.
        appBackCallback.setEnabled(false);
	        getOnBackPressedDispatcher().onBackPressed();
        appBackCallback.setEnabled(true);
	    }

    @Override
    public void onStart() {
        super.onStart();
        appInForeground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        StrictFocusGuardService.notifyAppForegrounded();
    }

    @Override
    public void onStop() {
        appInForeground = false;
        StrictFocusGuardService.notifyAppBackgrounded();
        super.onStop();
    }

    static boolean isAppInForeground() {
        return appInForeground;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DisplayModePlugin.reapplyIfRequested(this);
        }
    }
}
