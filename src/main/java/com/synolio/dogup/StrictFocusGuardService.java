package com.synolio.dogup;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

/**
 * Keeps a strict focus session in DogUp: while a session is on and DogUp is not in front, a window
 * of an app that is neither DogUp nor on the whitelist brings MainActivity back to the front.
 */
public class StrictFocusGuardService extends AccessibilityService {
    /**
     * Volatile because the plugin and the activity read and write these from other threads.
     */
    private static volatile boolean connected = false;
    /**
     * The activity sets this as it comes and goes; while it is true, no window event brings
     * MainActivity back.
     */
    private static volatile boolean appInFront = false;

    static boolean isConnected() {
        return connected;
    }

    static void notifyAppForegrounded() {
        appInFront = true;
    }

    static void notifyAppBackgrounded() {
        appInFront = false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connected = false;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are handled, since those are what another app's window coming
        // up produces; other event types return at once.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // Read from the preferences rather than the plugin, so a session survives a process restart.
        SharedPreferences preferences = getSharedPreferences(StrictFocusPlugin.PREFS_NAME, MODE_PRIVATE);
        if (!preferences.getBoolean(StrictFocusPlugin.PREF_ACTIVE, false)) return;
        // When the session has expired it is ended here, and this event brings nothing to the
        // front.
        if (StrictFocusPlugin.sessionExpired(preferences)) {
            StrictFocusPlugin.expireNativeSession(this);
            return;
        }
        if (appInFront || event.getPackageName() == null) return;
        String windowPackage = event.getPackageName().toString();
        // DogUp's own windows and whitelisted packages are left alone. The whitelist is read on
        // each event, so a change applies to the next window.
        if (windowPackage.equals(getPackageName())
            || StrictFocusPlugin.allowedPackages(preferences).contains(windowPackage)) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service. REORDER_TO_FRONT brings an
        // existing MainActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onInterrupt() {
        // Nothing to stop: the guard only reacts to window changes.
    }
}
