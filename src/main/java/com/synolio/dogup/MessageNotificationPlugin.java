/*
 * Connects JavaScript to Android notifications and to background message sync. On Android 13 and
 * later it asks for the notification permission, and it posts single notifications only while
 * MainActivity reports the app is not in the foreground. configureBackgroundSync checks the server
 * settings and writes them to the preferences file that MessageSyncWorker reads, then schedules
 * the worker. WorkManager runs the worker periodically, or once through syncBackgroundNow.
 * Messages the worker collects wait in that file until consumeBackgroundMessages returns and
 * removes them. disableBackgroundSync cancels both work names and empties the file.
 */
package com.synolio.dogup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "MessageNotification",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { android.Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class MessageNotificationPlugin extends Plugin {
    // Must equal MessageSyncWorker's CHANNEL_ID so that both post to the one channel each of them
    // creates.
    private static final String CHANNEL_ID = "dogup_close_friend_messages";

    @Override
    public void load() {
        // Created on load so that notify never posts to a channel that does not exist yet on
        // Android 8 and later.
        createNotificationChannel();
    }

    @PluginMethod
    public void getPermissionStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", notificationPermissionGranted());
        call.resolve(result);
    }

    @PluginMethod
    public void requestMessagePermission(PluginCall call) {
        // Below Android 13 there is no runtime permission to ask for, so the call resolves with
        // granted true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted()) {
            // The same call is resolved later in notificationPermissionCallback, not here.
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
            return;
        }

        JSObject result = new JSObject();
        result.put("granted", true);
        call.resolve(result);
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        // Checks the state again after the dialog, so a denial resolves with granted false instead
        // of rejecting the call.
        result.put("granted", notificationPermissionGranted());
        call.resolve(result);
    }

    @PluginMethod
    public void notify(PluginCall call) {
        // When there is no permission or the app is in the foreground, the call resolves with
        // shown false rather than rejecting, so callers need no error handling.
        if (!notificationPermissionGranted() || MainActivity.isAppInForeground()) {
            JSObject result = new JSObject();
            result.put("shown", false);
            call.resolve(result);
            return;
        }

        String title = call.getString("title", "密友发来消息");
        CharSequence appNameValue = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager());
        String appName = appNameValue == null ? "应用" : appNameValue.toString();
        String body = call.getString("body", "打开" + appName + "查看消息");
        Integer requestedId = call.getInt("notificationId", 1);
        // A missing value is treated as 1, and negative or zero ids become 1, so 0 or -5 gives 1
        // and 42 gives 42. Posting again with the same id replaces the earlier notification. The
        // id also serves as the PendingIntent request code, so each id keeps its own intent.
        int notificationId = requestedId == null ? 1 : Math.max(1, requestedId);

        Intent openIntent = new Intent(getContext(), MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new copy on top of
        // it.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            getContext(),
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        NotificationManagerCompat.from(getContext()).notify(notificationId, notificationBuilder.build());
        JSObject result = new JSObject();
        result.put("shown", true);
        call.resolve(result);
    }

    @PluginMethod
    public void configureBackgroundSync(PluginCall call) {
        String apiBase = call.getString("apiBase", "");
        String token = call.getString("token", "");
        String userId = call.getString("userId", "");
        Integer requestedCursor = call.getInt("chatCursor", 0);
        // apiBase must match exactly the http or https form of ServerAddress.get() followed by
        // "/api/friends". The call is also rejected when the token is empty or when userId is not
        // exactly 32 lowercase hex characters.
        boolean allowedApi = ("http://" + ServerAddress.get() + "/api/friends").equals(apiBase)
            || ("https://" + ServerAddress.get() + "/api/friends").equals(apiBase);
        if (!allowedApi || token.isEmpty() || !userId.matches("[0-9a-f]{32}")) {
            call.reject("后台消息同步参数无效");
            return;
        }

        SharedPreferences preferences = getContext().getSharedPreferences(
            MessageSyncWorker.PREFS_NAME,
            Context.MODE_PRIVATE
        );
        // The cursor never moves backward. With 50 stored, a request of 30 keeps 50 and a request
        // of 80 saves 80. A null request counts as 0.
        int safeCursor = Math.max(preferences.getInt(MessageSyncWorker.KEY_CHAT_CURSOR, 0),
            requestedCursor == null ? 0 : requestedCursor);
        preferences.edit()
            .putString(MessageSyncWorker.KEY_API_BASE, apiBase)
            .putString(MessageSyncWorker.KEY_TOKEN, token)
            .putString(MessageSyncWorker.KEY_USER_ID, userId)
            .putInt(MessageSyncWorker.KEY_CHAT_CURSOR, safeCursor)
            .apply();
        // Scheduled after the settings are saved, so the first run finds them.
        schedulePeriodicSync();

        JSObject result = new JSObject();
        result.put("enabled", true);
        result.put("chatCursor", safeCursor);
        call.resolve(result);
    }

    @PluginMethod
    public void syncBackgroundNow(PluginCall call) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MessageSyncWorker.class)
            .setConstraints(constraints)
            .build();
        // REPLACE drops a one-off run that is still pending and queues this one in its place. The
        // call resolves right after queuing, before any sync has happened.
        WorkManager.getInstance(getContext()).enqueueUniqueWork(
            MessageSyncWorker.IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        );
        call.resolve();
    }

    @PluginMethod
    public void consumeBackgroundMessages(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(
            MessageSyncWorker.PREFS_NAME,
            Context.MODE_PRIVATE
        );
        JSONArray messages;
        int cursor;
        // The worker stores messages under this lock too, so none lands between the read and the removal
        synchronized (preferences) {
            try {
                // A stored list that cannot be parsed is returned as empty, and it is removed
                // below all the same.
                messages = new JSONArray(preferences.getString(MessageSyncWorker.KEY_PENDING_MESSAGES, "[]"));
            } catch (Exception error) {
                messages = new JSONArray();
            }
            // Read inside the lock so the cursor matches the set of messages being removed.
            cursor = Math.max(0, preferences.getInt(MessageSyncWorker.KEY_CHAT_CURSOR, 0));
            preferences.edit().remove(MessageSyncWorker.KEY_PENDING_MESSAGES).apply();
        }

        JSObject result = new JSObject();
        result.put("messages", messages);
        result.put("chatCursor", cursor);
        call.resolve(result);
    }

    @PluginMethod
    public void disableBackgroundSync(PluginCall call) {
        WorkManager workManager = WorkManager.getInstance(getContext());
        workManager.cancelUniqueWork(MessageSyncWorker.PERIODIC_WORK_NAME);
        workManager.cancelUniqueWork(MessageSyncWorker.IMMEDIATE_WORK_NAME);
        // Clearing removes the token, so any run that still starts finds the settings missing and
        // ends without a request.
        getContext().getSharedPreferences(MessageSyncWorker.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        call.resolve();
    }

    private boolean notificationPermissionGranted() {
        // Below Android 13 this is always true. Unlike the worker's check, it does not look at
        // whether the user has turned notifications off for the app.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "密友消息",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("密友发来聊天消息时提醒");
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private void schedulePeriodicSync() {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build();
        // Fifteen minutes is WorkManager's shortest allowed period. Runs also wait for a network
        // connection and for the battery not to be low.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
            MessageSyncWorker.class,
            15,
            TimeUnit.MINUTES
        ).setConstraints(constraints).build();
        // UPDATE keeps one periodic job under this name, so configuring many times changes the job
        // instead of stacking new ones.
        WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
            MessageSyncWorker.PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        );
    }
}
