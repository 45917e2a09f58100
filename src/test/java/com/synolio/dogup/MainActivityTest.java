/*
 * Robolectric tests of MainActivity's start-up, back handling and immersive mode, with plugins
 * called through the harness as the web layer calls them. One test reaches six plugin ids once
 * each to show that the bridge answers for all of them, then reads the clipboard before and after
 * setting it. Another test drives the back dispatcher with the focus-session preference set, then
 * cleared, answering the web layer's script callback by hand. The last test checks the system bars
 * through the window's insets controller.
 */
package com.synolio.dogup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.WindowInsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
    @Test
    public void startRegistersEveryPluginAndReadsTheClipboard() throws Exception {
        startApp();
        assertTrue(data(call("AppUpdate", "getAppInfo", "{}")).has("versionCode"));
        assertTrue(data(call("MessageNotification", "getPermissionStatus", "{}")).has("granted"));
        assertEquals("none", data(call("StrictFocus", "getStatus", "{}")).getString("mode"));
        assertTrue(data(call("DisplayMode", "getStatus", "{}")).has("immersive"));
        // An empty call to ShareCard is refused for having no image, which still proves the plugin
        // is registered and answers.
        assertEquals("分享图片无效", rejection(call("ShareCard", "share", "{}")));
        // An empty clipboard reads as an empty string, not as a missing value.
        assertEquals("", data(call("ClipboardCode", "readText", "{}")).getString("value"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "DOG-4821"));
        assertEquals("DOG-4821", data(call("ClipboardCode", "readText", "{}")).getString("value"));
    }

    @Test
    public void backIsSwallowedDuringFocusElseTheWebLayerIsAskedFirst() throws Exception {
        // The preference is written before start so the activity finds an active session at
        // launch. Back is then swallowed: no script is evaluated and the activity does not finish.
        preferences(StrictFocusPlugin.PREFS_NAME).edit().putBoolean(StrictFocusPlugin.PREF_ACTIVE, true).commit();
        startApp();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(webView()).getLastEvaluatedJavascriptCallback());
        // Closed mid-test so the next startApp builds a new activity that reads the cleared
        // preferences.
        closeApp();

        preferences(StrictFocusPlugin.PREFS_NAME).edit().clear().commit();
        startApp();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no session, back first asks the web layer through this script.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("DogUpNavigation.back()"));
        // The answer "true" means the web layer handled back, so the activity stays.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The answer "false" lets the activity finish.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void immersiveModeHidesTheBarsAndIsReappliedOnFocus() throws Exception {
        startApp();
        assertTrue(data(call("DisplayMode", "enterImmersive", "{}")).getBoolean("immersive"));
        assertFalse(barsVisible());
        assertTrue(data(call("DisplayMode", "getStatus", "{}")).getBoolean("immersive"));

        // Something else shows the bars again; regaining window focus must hide them once more.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertFalse(barsVisible());

        assertFalse(data(call("DisplayMode", "exitImmersive", "{}")).getBoolean("immersive"));
        assertTrue(barsVisible());
        // After leaving immersive mode, regaining focus leaves the bars visible.
        activity.onWindowFocusChanged(true);
        assertTrue(barsVisible());
    }

    private boolean barsVisible() {
        // Visible only when every system-bar type bit is among the requested visible types.
        int requested = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (requested & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }
}
