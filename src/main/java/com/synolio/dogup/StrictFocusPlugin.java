/*
 * Runs a focus session for the web layer. start and arm store the session's active flag, end time
 * and task title in a private preferences file, and copy the flag into a static field that other
 * code reads through isFocusActive. An ongoing, silent notification shows the task title and
 * progress. Behaviour splits on the package name. In guard mode, protection depends on
 * StrictFocusGuardService being enabled and connected, and an allow-list of launchable apps is
 * kept as a sorted JSON array. In the other mode, start asks for screen pinning through lock task
 * and stop releases it. A session expires once the clock passes its stored end time, and load and
 * getStatus check for this.
 */
package com.synolio.dogup;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The alias lets requestPermissionForAlias and getPermissionState refer to POST_NOTIFICATIONS by
 * the name "notifications".
 */
@CapacitorPlugin(name = "StrictFocus", permissions = {
    @Permission(alias = "notifications", strings = { android.Manifest.permission.POST_NOTIFICATIONS })
})
public class StrictFocusPlugin extends Plugin {
    // The preference constants are package-private, so static helpers such as expireNativeSession
    // and allowedPackages can open the same file and keys with only a Context or
    // SharedPreferences.
    static final String PREFS_NAME = "dogup_strict_focus";
    static final String PREF_ACTIVE = "active";
    static final String PREF_END_AT = "end_at";
    static final String PREF_TASK_TITLE = "task_title";
    static final String PREF_ALLOWED_PACKAGES = "allowed_packages";
    // This value is both the notification id and the PendingIntent request code. Each update
    // therefore replaces the same notification and the same pending intent instead of adding new
    // ones.
    static final int NOTIFICATION_ID = 43021;
    static final String CHANNEL_ID = "dogup_strict_focus";

    // The field is static so isFocusActive works without a plugin instance, and volatile so a
    // write from a UI-thread runnable is seen by other threads. It only mirrors PREF_ACTIVE; it is
    // not re-derived from the clock on each read.
    private static volatile boolean focusActive = false;

    @Override
    public void load() {
        createNotificationChannel();
        // A stored active flag with a past end time loads as inactive. For example, end_at 1000
        // with a clock of 2000 gives false. The stored flag itself is left untouched until
        // getStatus or expireNativeSession rewrites it.
        focusActive = preferences().getBoolean(PREF_ACTIVE, false) && !sessionExpired(preferences());
    }

    public static boolean isFocusActive() {
        return focusActive;
    }

    // Guard mode applies only when the running package name equals this fixed string. Every
    // whitelist method rejects outside it, and start and stop use lock task instead.
    private boolean isGuardEdition() {
        return "com.synolio.dogup".equals(getContext().getPackageName());
    }

    // commit() writes synchronously, so the cleared flag is on disk before the notification is
    // cancelled. The end time and task title are kept, but they have no effect while the flag is
    // false.
    static void expireNativeSession(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_ACTIVE, false)
            .commit();
        focusActive = false;
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    // In guard mode with the accessibility service off, start resolves (it does not reject) with
    // permissionRequired, and nothing is stored. On API 33+ without notification permission, start
    // requests it and then continues in startPermissionCallback.
    @PluginMethod
    public void start(PluginCall call) {
        if (isGuardEdition() && !isAccessibilityServiceEnabled(getContext())) {
            JSObject data = statusResult();
            data.put("active", false);
            data.put("permissionRequired", true);
            call.resolve(data);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted()) {
            requestPermissionForAlias("notifications", call, "startPermissionCallback");
            return;
        }

        beginFocus(call);
    }

    // arm stores the session without showing a notification. It needs the service both enabled in
    // settings and connected. permissionRequired is true only when the setting is off, so "enabled
    // but not yet connected" reports armed false with no settings prompt.
    @PluginMethod
    public void arm(PluginCall call) {
        if (!isGuardEdition()) {
            JSObject data = statusResult();
            data.put("armed", false);
            call.resolve(data);
            return;
        }

        if (!isAccessibilityServiceEnabled(getContext()) || !StrictFocusGuardService.isConnected()) {
            JSObject data = statusResult();
            data.put("active", false);
            data.put("armed", false);
            data.put("permissionRequired", !isAccessibilityServiceEnabled(getContext()));
            call.resolve(data);
            return;
        }

        persistFocusState(call);
        JSObject data = statusResult();
        data.put("active", true);
        data.put("armed", true);
        call.resolve(data);
    }

    // The callback calls beginFocus whether the permission was granted or denied. After a denial,
    // showNotification returns false and the result reports notificationShown false.
    @PermissionCallback
    private void startPermissionCallback(PluginCall call) {
        beginFocus(call);
    }

    // update redraws the notification from this call's taskTitle, body and progress. It checks
    // only the in-memory flag, not the end time, so an expired session still updates until
    // something clears the flag.
    @PluginMethod
    public void update(PluginCall call) {
        if (!focusActive) {
            JSObject data = new JSObject();
            data.put("shown", false);
            call.resolve(data);
            return;
        }

        boolean shown = showNotification(call);
        JSObject data = new JSObject();
        data.put("shown", shown);
        call.resolve(data);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Clearing here makes statusResult report inactive, and rewrites the stored flag, as soon
        // as the end time has passed.
        if (sessionExpired(preferences())) {
            expireNativeSession(getContext());
        }
        call.resolve(statusResult());
    }

    // The flag lets the settings screen open from a non-activity Context. The call resolves with
    // opened true as soon as the screen is launched, whatever the user then chooses.
    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        if (!isGuardEdition()) {
            call.reject("当前版本不使用专注守护");
            return;
        }
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        JSObject data = new JSObject();
        data.put("opened", true);
        call.resolve(data);
    }

    @PluginMethod
    public void chooseAllowedApps(PluginCall call) {
        if (!isGuardEdition()) {
            call.reject("当前版本不支持白名单");
            return;
        }
        // The dialog must be built on the UI thread. The three listeners share the checked array
        // and the allowed snapshot taken when the dialog opened.
        getActivity().runOnUiThread(() -> {
            List<LaunchableApp> apps = launchableApps();
            if (apps.isEmpty()) {
                call.reject("没有找到可加入白名单的应用");
                return;
            }
            Set<String> allowed = allowedPackages(preferences());
            final String[] labels = new String[apps.size()];
            final boolean[] checked = new boolean[apps.size()];
            for (int index = 0; index < apps.size(); index++) {
                LaunchableApp app = apps.get(index);
                // Putting the package name on a second line tells apart apps that share a label.
                labels[index] = app.label + "\n" + app.packageName;
                checked[index] = allowed.contains(app.packageName);
            }
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("专注白名单")
                .setMultiChoiceItems(labels, checked, (dialogInterface, which, isChecked) -> {
                    checked[which] = isChecked;
                })
                .setNegativeButton("取消", (dialogInterface, which) -> {
                    JSObject result = new JSObject();
                    result.put("saved", false);
                    result.put("allowedApps", allowedAppsJson(apps, allowed));
                    call.resolve(result);
                })
                .setPositiveButton("保存", (dialogInterface, which) -> {
                    // The new set is built only from the apps shown. A saved package that is no
                    // longer launchable is therefore dropped on save: with stored [a, b] and only
                    // a still installed, saving with a checked stores [a].
                    Set<String> nextAllowed = new HashSet<>();
                    for (int index = 0; index < checked.length; index++) {
                        if (checked[index]) {
                            nextAllowed.add(apps.get(index).packageName);
                        }
                    }
                    saveAllowedPackages(nextAllowed);
                    JSObject result = new JSObject();
                    result.put("saved", true);
                    result.put("allowedApps", allowedAppsJson(apps, nextAllowed));
                    call.resolve(result);
                })
                .create();
            // Back presses and outside touches cancel the dialog, while button clicks dismiss it.
            // This cancel path and the two button paths are separate, so the call resolves once.
            dialog.setOnCancelListener(dialogInterface -> {
                JSObject result = new JSObject();
                result.put("saved", false);
                result.put("allowedApps", allowedAppsJson(apps, allowed));
                call.resolve(result);
            });
            dialog.show();
        });
    }

    // listApps returns every launchable app with a selected flag, plus the selected subset in
    // label order.
    @PluginMethod
    public void listApps(PluginCall call) {
        if (!isGuardEdition()) {
            call.reject("当前版本不支持白名单");
            return;
        }
        List<LaunchableApp> apps = launchableApps();
        Set<String> allowed = allowedPackages(preferences());
        JSObject result = new JSObject();
        JSArray appItems = new JSArray();
        for (LaunchableApp app : apps) {
            JSObject item = new JSObject();
            item.put("packageName", app.packageName);
            item.put("label", app.label);
            item.put("selected", allowed.contains(app.packageName));
            appItems.put(item);
        }
        result.put("apps", appItems);
        result.put("allowedApps", allowedAppsJson(apps, allowed));
        call.resolve(result);
    }

    // The whole stored list is replaced with the requested names that are currently launchable,
    // after trimming. For example, [" a.b ", "x.y"] with only a.b installed saves [a.b]. A missing
    // array saves an empty list and so clears the whitelist.
    @PluginMethod
    public void setAllowedApps(PluginCall call) {
        if (!isGuardEdition()) {
            call.reject("当前版本不支持白名单");
            return;
        }
        JSArray packageNames = call.getArray("packageNames", new JSArray());
        Set<String> available = new HashSet<>();
        List<LaunchableApp> apps = launchableApps();
        for (LaunchableApp app : apps) {
            available.add(app.packageName);
        }
        Set<String> requested = new HashSet<>();
        for (int index = 0; index < packageNames.length(); index++) {
            String packageName = packageNames.optString(index, "").trim();
            if (available.contains(packageName)) {
                requested.add(packageName);
            }
        }
        saveAllowedPackages(requested);
        JSObject result = new JSObject();
        result.put("saved", true);
        result.put("allowedApps", allowedAppsJson(apps, requested));
        call.resolve(result);
    }

    @PluginMethod
    public void launchAllowedApp(PluginCall call) {
        if (!isGuardEdition()) {
            call.reject("当前版本不支持白名单");
            return;
        }
        // An absent or blank name becomes "" after safeText. allowedPackages never stores empty
        // names, so the check below rejects it. Names are cut at 240 chars before the lookup.
        String packageName = safeText(call.getString("packageName", ""), "", 240);
        Set<String> allowed = allowedPackages(preferences());
        if (!allowed.contains(packageName)) {
            call.reject("该应用不在白名单中");
            return;
        }
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            call.reject("无法打开这个应用");
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSObject result = new JSObject();
        result.put("launched", true);
        result.put("packageName", packageName);
        // The promise is resolved before the activity is started, so the result reports the launch
        // intent as found, not the outcome of startActivity.
        call.resolve(result);
        getContext().startActivity(launchIntent);
    }

    @PluginMethod
    public void openAllowedAppPicker(PluginCall call) {
        if (!isGuardEdition()) {
            call.reject("当前版本不支持白名单");
            return;
        }
        getActivity().runOnUiThread(() -> {
            Set<String> allowed = allowedPackages(preferences());
            List<LaunchableApp> apps = launchableApps();
            // Only apps both whitelisted and currently launchable are offered. removeIf works
            // because launchableApps returns a fresh, mutable ArrayList.
            apps.removeIf(app -> !allowed.contains(app.packageName));
            if (apps.isEmpty()) {
                call.reject("白名单还是空的");
                return;
            }
            final String[] labels = new String[apps.size()];
            for (int index = 0; index < apps.size(); index++) {
                labels[index] = apps.get(index).label;
            }
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("打开白名单应用")
                .setItems(labels, (dialogInterface, which) -> {
                    LaunchableApp app = apps.get(which);
                    Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(app.packageName);
                    JSObject result = new JSObject();
                    if (launchIntent == null) {
                        result.put("launched", false);
                        call.resolve(result);
                        return;
                    }
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    result.put("launched", true);
                    result.put("packageName", app.packageName);
                    call.resolve(result);
                    getContext().startActivity(launchIntent);
                })
                .setNegativeButton("取消", (dialogInterface, which) -> {
                    JSObject result = new JSObject();
                    result.put("launched", false);
                    call.resolve(result);
                })
                .create();
            dialog.setOnCancelListener(dialogInterface -> {
                JSObject result = new JSObject();
                result.put("launched", false);
                call.resolve(result);
            });
            dialog.show();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The flag and the stored state are cleared on the calling thread before the UI-thread
        // work. The session ends even if unpinning fails.
        focusActive = false;
        preferences().edit().putBoolean(PREF_ACTIVE, false).commit();
        NotificationManagerCompat.from(getContext()).cancel(NOTIFICATION_ID);

        getActivity().runOnUiThread(() -> {
            // Guard mode never pinned the task, so only the other mode calls stopLockTask. The
            // call resolves with stopped true in both modes.
            if (!isGuardEdition()) {
                try {
                    getActivity().stopLockTask();
                } catch (IllegalArgumentException | IllegalStateException ignored) {
                    // The session state is already cleared above; a failed unpin is ignored.
                }
            }
            JSObject data = new JSObject();
            data.put("stopped", true);
            call.resolve(data);
        });
    }

    // The state is stored before the notification is shown, so the focusActive check in update
    // already passes. Guard mode resolves right away as active even when the service is not yet
    // connected; statusResult's mode then reports "starting" or "unprotected".
    private void beginFocus(PluginCall call) {
        persistFocusState(call);
        boolean shown = showNotification(call);

        if (isGuardEdition()) {
            JSObject data = statusResult();
            data.put("active", true);
            data.put("notificationShown", shown);
            data.put("notificationsGranted", notificationPermissionGranted());
            call.resolve(data);
            return;
        }

        getActivity().runOnUiThread(() -> {
            boolean pinned = true;
            try {
                // pinningRequested is false only when startLockTask throws. Otherwise it is true,
                // whether or not the system actually pins the task.
                getActivity().startLockTask();
            } catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) {
                pinned = false;
            }

            JSObject data = statusResult();
            data.put("active", true);
            data.put("pinningRequested", pinned);
            data.put("notificationShown", shown);
            data.put("notificationsGranted", notificationPermissionGranted());
            call.resolve(data);
        });
    }

    private void persistFocusState(PluginCall call) {
        focusActive = true;
        // A negative endAt is stored as 0, and 0 is what sessionExpired treats as "no end time".
        // So a missing endAt gives a session that never expires by time.
        long endAt = call.getLong("endAt", 0L);
        preferences().edit()
            .putBoolean(PREF_ACTIVE, true)
            .putLong(PREF_END_AT, Math.max(0L, endAt))
            .putString(PREF_TASK_TITLE, safeText(call.getString("taskTitle", "当前任务"), "当前任务", 80))
            .commit();
    }

    // In guard mode, mode is "none" when inactive. When active it is "unprotected" with the
    // service off, "starting" when enabled but not connected, and "guarded" when both hold. In the
    // other mode it reflects the system lock-task state. Each status call re-queries the installed
    // apps to build allowedApps.
    private JSObject statusResult() {
        boolean accessibilityEnabled = isGuardEdition() && isAccessibilityServiceEnabled(getContext());
        boolean accessibilityConnected = isGuardEdition() && StrictFocusGuardService.isConnected();
        JSObject data = new JSObject();
        data.put("active", focusActive);
        data.put(
            "mode",
            isGuardEdition()
                ? focusActive ? (accessibilityEnabled ? (accessibilityConnected ? "guarded" : "starting") : "unprotected") : "none"
                : lockTaskMode()
        );
        data.put("guardEdition", isGuardEdition());
        data.put("accessibilityEnabled", accessibilityEnabled);
        data.put("guardConnected", accessibilityConnected);
        data.put("notificationsGranted", notificationPermissionGranted());
        data.put("allowedApps", allowedAppsJson(launchableApps(), allowedPackages(preferences())));
        return data;
    }

    private boolean showNotification(PluginCall call) {
        // Without permission nothing is posted, and the caller gets false to report as
        // notificationShown.
        if (!notificationPermissionGranted()) {
            return false;
        }

        String taskTitle = safeText(call.getString("taskTitle", "当前任务"), "当前任务", 80);
        String body = safeText(call.getString("body", "严格专注进行中"), "严格专注进行中", 160);
        int progress = clampProgress(call.getInt("progress", 0));

        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one. FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        Intent openIntent = new Intent(getContext(), MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            getContext(),
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("严格专注 · " + taskTitle)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(100, progress, false)
            .setContentIntent(contentIntent);

        NotificationManagerCompat.from(getContext()).notify(NOTIFICATION_ID, builder.build());
        return true;
    }

    private String lockTaskMode() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Lock-task states other than locked and pinned, including none, report "none".
        int state = activityManager.getLockTaskModeState();
        if (state == ActivityManager.LOCK_TASK_MODE_LOCKED) return "locked";
        if (state == ActivityManager.LOCK_TASK_MODE_PINNED) return "pinned";
        return "none";
    }

    private boolean notificationPermissionGranted() {
        // Below API 33 this is true without checking whether the user turned notifications off. On
        // 33 and later it needs both the runtime grant and app-level notifications enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || (getPermissionState("notifications") == PermissionState.GRANTED
                && NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. IMPORTANCE_LOW with a null sound keeps the ongoing
        // notification silent, in line with setSilent on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "严格专注",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("严格专注进行时持续显示当前任务和进度");
        channel.setSound(null, null);

        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean sessionExpired(SharedPreferences preferences) {
        long endAt = preferences.getLong(PREF_END_AT, 0L);
        // An end time of 0 means no end time. Otherwise the session counts as expired from the end
        // millisecond on: endAt 5000 at clock 5000 is expired.
        return endAt > 0L && System.currentTimeMillis() >= endAt;
    }

    static boolean isAccessibilityServiceEnabled(Context context) {
        // The global accessibility switch must be 1 before the per-service list is read. The list
        // is colon-separated flattened component names.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String services = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName target = new ComponentName(context, StrictFocusGuardService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        while (splitter.hasNext()) {
            // A malformed entry unflattens to null. target.equals(null) is false, so the loop
            // simply moves on.
            ComponentName enabled = ComponentName.unflattenFromString(splitter.next());
            if (target.equals(enabled)) {
                return true;
            }
        }
        return false;
    }

    private static final class LaunchableApp {
        final String packageName;
        final String label;

        LaunchableApp(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }

    // The list covers launcher activities of other packages, leaving out this app and any
    // home-screen app. It holds one entry per package, which keeps the last activity's label, and
    // is sorted by label with a Chinese-locale collator. A blank or missing label falls back to
    // the package name.
    private List<LaunchableApp> launchableApps() {
        PackageManager packageManager = getContext().getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_ALL);
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        Set<String> homePackages = new HashSet<>();
        for (ResolveInfo home : packageManager.queryIntentActivities(homeIntent, PackageManager.MATCH_ALL)) {
            if (home.activityInfo != null) {
                homePackages.add(home.activityInfo.packageName);
            }
        }
        Map<String, LaunchableApp> unique = new HashMap<>();
        for (ResolveInfo info : resolved) {
            if (info.activityInfo == null) continue;
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(getContext().getPackageName())) continue;
            if (homePackages.contains(packageName)) continue;
            CharSequence labelValue = info.loadLabel(packageManager);
            String label = labelValue == null ? packageName : labelValue.toString().trim();
            if (label.isEmpty()) label = packageName;
            unique.put(packageName, new LaunchableApp(packageName, label));
        }
        List<LaunchableApp> apps = new ArrayList<>(unique.values());
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(apps, Comparator.comparing((LaunchableApp app) -> app.label, collator));
        return apps;
    }

    // The names are sorted before storing so the same set always yields the same JSON string.
    // apply() writes in the background, but later reads through preferences() already see the new
    // value.
    private void saveAllowedPackages(Set<String> packageNames) {
        JSONArray allowed = new JSONArray();
        List<String> sorted = new ArrayList<>(packageNames);
        Collections.sort(sorted);
        for (String packageName : sorted) {
            allowed.put(packageName);
        }
        preferences().edit().putString(PREF_ALLOWED_PACKAGES, allowed.toString()).apply();
    }

    // A missing key reads as "[]". Names are trimmed, blank entries skipped and duplicates
    // collapsed. Malformed JSON fails in the JSONArray constructor, so an empty set is returned.
    static Set<String> allowedPackages(SharedPreferences preferences) {
        Set<String> packageNames = new HashSet<>();
        String raw = preferences.getString(PREF_ALLOWED_PACKAGES, "[]");
        try {
            JSONArray allowed = new JSONArray(raw);
            for (int index = 0; index < allowed.length(); index++) {
                String packageName = allowed.optString(index, "").trim();
                if (!packageName.isEmpty()) packageNames.add(packageName);
            }
        } catch (JSONException ignored) {
            return packageNames;
        }
        return packageNames;
    }

    // The output follows the order of apps, which is collated label order, not saved order.
    // Selected names with no matching launchable app are omitted.
    private JSArray allowedAppsJson(List<LaunchableApp> apps, Set<String> selected) {
        JSArray result = new JSArray();
        for (LaunchableApp app : apps) {
            if (!selected.contains(app.packageName)) continue;
            JSObject item = new JSObject();
            item.put("packageName", app.packageName);
            item.put("label", app.label);
            result.put(item);
        }
        return result;
    }

    // A missing value gives 0, and other values are clamped to 0..100: -5 gives 0, 150 gives 100.
    static int clampProgress(Integer value) {
        if (value == null) return 0;
        return Math.max(0, Math.min(100, value));
    }

    // The value is trimmed, and an empty result falls back to fallback. Length is counted in
    // UTF-16 units, so "  Read  " becomes "Read", and an 81-char title with maxLength 80 keeps its
    // first 80.
    static String safeText(String value, String fallback, int maxLength) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) text = fallback;
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength);
    }
}
