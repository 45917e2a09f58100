/*
 * Exercises the StrictFocus plugin and its accessibility guard service under Robolectric. The
 * guard is switched on by writing the secure accessibility settings and connected by building the
 * service and invoking onServiceConnected. The tests check that start needs the guard enabled and
 * a notification permission answer before it stores a session and posts a progress notification,
 * and that arm needs a connected guard. They also check that a stored end time in the past ends
 * the session, and that the guard brings MainActivity back from a backgrounded state when an app
 * off the whitelist comes forward. Further tests cover how the whitelist is filtered, listed,
 * chosen in dialogs and launched.
 */
package com.synolio.dogup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StrictFocusTest extends AppHarness {
    /**
     * Kept so the After hook can destroy the service built by connectGuard; stays null in tests
     * that never connect it.
     */
    private ServiceController<StrictFocusGuardService> guard;

    @After
    public void unbindGuard() {
        if (guard != null) guard.destroy();
    }

    /** The user turns the guard on in the accessibility settings. */
    private static void enableGuard() {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the two secure settings that mark the service as enabled: the global
        // accessibility switch, and the service in its short package/.Class component form.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.synolio.dogup/.StrictFocusGuardService");
    }

    /** Android creates and connects the enabled service. */
    private StrictFocusGuardService connectGuard() {
        // create() alone leaves the service unconnected, so onServiceConnected is invoked through
        // ReflectionHelpers to stand for the system binding it.
        guard = Robolectric.buildService(StrictFocusGuardService.class).create();
        ReflectionHelpers.callInstanceMethod(guard.get(), "onServiceConnected");
        return guard.get();
    }

    /**
     * Returns the first posted notification on the StrictFocus channel, or null when none is
     * showing, so tests can check both its content and that stop cancelled it.
     */
    private Notification focusNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (StrictFocusPlugin.CHANNEL_ID.equals(notification.getChannelId())) return notification;
        }
        return null;
    }

    private static boolean sessionStored() {
        // The false default means a cleared preference file also counts as no active session.
        return preferences(StrictFocusPlugin.PREFS_NAME).getBoolean(StrictFocusPlugin.PREF_ACTIVE, false);
    }

    /**
     * Registers a fake installed app whose Main activity answers ACTION_MAIN in the given
     * category; a second call for the same package adds another filter to the same activity.
     */
    private static void addApp(String packageName, String category) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startNeedsTheGuardAsksForNotificationsAndShowsTheSession() throws Exception {
        startApp();
        // endAt is an absolute epoch-millisecond time ten minutes ahead (600000 ms).
        String session = "{\"endAt\":" + (System.currentTimeMillis() + 600_000) + ",\"taskTitle\":\"背单词\"}";
        // Before the guard is enabled, start answers at once with permissionRequired and stores
        // nothing.
        JSONObject refused = data(call("StrictFocus", "start", session));
        assertTrue(refused.getBoolean("permissionRequired"));
        assertFalse(sessionStored());

        enableGuard();
        // With the guard enabled, start stays pending: take yields nothing until the permission
        // prompt is answered.
        String start = post("StrictFocus", "start", session);
        assertNull(take(start));
        answerPermissionRequest(true);
        JSONObject started = data(answer(start));
        assertTrue(started.getBoolean("active"));
        assertTrue(started.getBoolean("notificationShown"));
        assertTrue(sessionStored());
        // The title is the fixed prefix followed by the task title.
        assertEquals("严格专注 · 背单词", focusNotification().extras.getString(Notification.EXTRA_TITLE));

        // update changes the showing notification's body text and its progress value, 60 here.
        data(call("StrictFocus", "update", "{\"taskTitle\":\"背单词\",\"body\":\"还剩 5 分钟\",\"progress\":60}"));
        assertEquals("还剩 5 分钟", focusNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(60, focusNotification().extras.getInt(Notification.EXTRA_PROGRESS));

        connectGuard();
        assertEquals("guarded", data(call("StrictFocus", "getStatus", "{}")).getString("mode"));
        // stop clears the stored session and cancels the notification, so a later update reports
        // shown false.
        assertTrue(data(call("StrictFocus", "stop", "{}")).getBoolean("stopped"));
        assertFalse(sessionStored());
        assertNull(focusNotification());
        assertFalse(data(call("StrictFocus", "update", "{}")).getBoolean("shown"));
    }

    @Test
    public void armWaitsForTheConnectedGuardAndAnExpiredSessionEnds() throws Exception {
        // The guard is enabled in settings but not yet connected, which is not enough for arm.
        enableGuard();
        startApp();
        String session = "{\"endAt\":" + (System.currentTimeMillis() + 600_000) + "}";
        assertFalse(data(call("StrictFocus", "arm", session)).getBoolean("armed"));
        assertFalse(sessionStored());

        connectGuard();
        // Once connected, arm stores the session but, unlike start, posts no notification.
        assertTrue(data(call("StrictFocus", "arm", session)).getBoolean("armed"));
        assertTrue(sessionStored());
        assertNull(focusNotification());

        // An end time of 1 ms after the epoch lies in the past; commit writes it synchronously so
        // the next status read sees the session as expired and clears it.
        preferences(StrictFocusPlugin.PREFS_NAME).edit().putLong(StrictFocusPlugin.PREF_END_AT, 1L).commit();
        JSONObject status = data(call("StrictFocus", "getStatus", "{}"));
        assertFalse(status.getBoolean("active"));
        assertFalse(sessionStored());
    }

    @Test
    public void guardBringsDogUpBackFromAppsOffTheWhitelist() throws Exception {
        enableGuard();
        startApp();
        StrictFocusGuardService service = connectGuard();
        // Only maps is installed, so it is the app the whitelist keeps.
        addApp("com.example.maps", Intent.CATEGORY_LAUNCHER);
        data(call("StrictFocus", "setAllowedApps", "{\"packageNames\":[\"com.example.maps\"]}"));
        data(call("StrictFocus", "arm", "{\"endAt\":" + (System.currentTimeMillis() + 600_000) + "}"));
        Application app = RuntimeEnvironment.getApplication();
        // A window-state change from a package off the whitelist, as the guard sees when another
        // app comes to the front.
        AccessibilityEvent game = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        game.setPackageName("com.example.game");

        // While MainActivity is still in the foreground, the guard starts nothing.
        service.onAccessibilityEvent(game);
        assertNull(shadowOf(app).getNextStartedActivity());

        // After the activity is paused and stopped, the same event makes the guard start
        // MainActivity again.
        controller.pause().stop();
        service.onAccessibilityEvent(game);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        AccessibilityEvent maps = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        maps.setPackageName("com.example.maps");
        // A whitelisted package coming forward causes no relaunch.
        service.onAccessibilityEvent(maps);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the end time in the past, the guard leaves the game alone and clears the stored
        // session.
        preferences(StrictFocusPlugin.PREFS_NAME).edit().putLong(StrictFocusPlugin.PREF_END_AT, 1L).commit();
        service.onAccessibilityEvent(game);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(sessionStored());
    }

    @Test
    public void whitelistKeepsLaunchableAppsAndLaunchesOnlyThem() throws Exception {
        startApp();
        addApp("com.example.maps", Intent.CATEGORY_LAUNCHER);
        addApp("com.example.game", Intent.CATEGORY_LAUNCHER);
        addApp("com.example.home", Intent.CATEGORY_LAUNCHER);
        // The added home category makes this package a home app, which the whitelist drops.
        addApp("com.example.home", Intent.CATEGORY_HOME);
        // Of the four names only maps survives: the app's own package, the home app and an
        // uninstalled package are all dropped.
        JSONArray saved = data(call("StrictFocus", "setAllowedApps",
            "{\"packageNames\":[\"com.example.maps\",\"com.synolio.dogup\",\"com.example.home\",\"com.example.gone\"]}"))
            .getJSONArray("allowedApps");
        assertEquals(1, saved.length());
        assertEquals("com.example.maps", saved.getJSONObject(0).getString("packageName"));
        JSONArray apps = data(call("StrictFocus", "listApps", "{}")).getJSONArray("apps");
        // listApps offers the two launchable apps, game and maps, excluding the home app and DogUp
        // itself, with selected true just for maps.
        assertEquals(2, apps.length());
        for (int index = 0; index < apps.length(); index++) {
            JSONObject item = apps.getJSONObject(index);
            assertEquals(item.getString("packageName").equals("com.example.maps"), item.getBoolean("selected"));
        }

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(data(call("StrictFocus", "launchAllowedApp", "{\"packageName\":\"com.example.maps\"}")).getBoolean("launched"));
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A package off the whitelist is rejected with this message and nothing starts.
        assertEquals("该应用不在白名单中", rejection(call("StrictFocus", "launchAllowedApp", "{\"packageName\":\"com.example.game\"}")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // chooseAllowedApps shows a multi-choice dialog and answers only once its positive button
        // is pressed.
        String choose = post("StrictFocus", "chooseAllowedApps", "{}");
        assertNull(take(choose));
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(0); // com.example.game, first by label
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject chosen = data(answer(choose));
        assertTrue(chosen.getBoolean("saved"));
        // Checking game adds it to the already-selected maps, so two apps are saved.
        assertEquals(2, chosen.getJSONArray("allowedApps").length());

        // The picker lists whitelisted apps by label; with game and maps saved, index 1 is maps.
        // Picking it answers with the package and launches it.
        String picker = post("StrictFocus", "openAllowedAppPicker", "{}");
        assertNull(take(picker));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("com.example.maps", data(answer(picker)).getString("packageName"));
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void openAccessibilitySettingsOpensTheSystemPage() throws Exception {
        startApp();
        // The call reports opened and starts the system accessibility settings screen.
        assertTrue(data(call("StrictFocus", "openAccessibilitySettings", "{}")).getBoolean("opened"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
