/*
 * Lets JavaScript hide or show the Android system bars and ask whether immersive mode was
 * requested. The request lives in one static volatile flag shared by every plugin instance, so
 * reapplyIfRequested can hide the bars again later without a plugin instance. Entering and exiting
 * run on the UI thread, because window inset changes are made there. Each call is resolved only
 * after the change has been applied. getStatus reads the flag directly.
 */
package com.synolio.dogup;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DisplayMode")
public class DisplayModePlugin extends Plugin {
    /**
     * Static so that reapplyIfRequested, which has no plugin instance, can read it. Volatile
     * because getStatus may read it on a thread other than the UI thread that writes it.
     */
    private static volatile boolean immersiveRequested = false;

    @PluginMethod
    public void enterImmersive(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            immersiveRequested = true;
            applyImmersive(getActivity());
            call.resolve(statusResult());
        });
    }

    @PluginMethod
    public void exitImmersive(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            immersiveRequested = false;
            restoreSystemBars(getActivity());
            call.resolve(statusResult());
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(statusResult());
    }

    /**
     * Does nothing unless enterImmersive set the flag and exitImmersive has not cleared it since.
     */
    static void reapplyIfRequested(Activity activity) {
        if (immersiveRequested) {
            applyImmersive(activity);
        }
    }

    private static void applyImmersive(Activity activity) {
        Window window = activity.getWindow();
        // Lets content draw behind the bars so the layout fills the space they leave.
        // restoreSystemBars turns this back on after showing the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // An edge swipe shows the bars only for a while. They hide again without another call, and
        // the flag stays true.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private static void restoreSystemBars(Activity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
        WindowCompat.setDecorFitsSystemWindows(window, true);
    }

    private JSObject statusResult() {
        JSObject result = new JSObject();
        // Reports the requested state, not whether the bars are visible right now. While a swipe
        // has revealed them, this still says true.
        result.put("immersive", immersiveRequested);
        return result;
    }
}
