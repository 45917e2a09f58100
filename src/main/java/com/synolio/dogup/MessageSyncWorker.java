/*
 * Runs under WorkManager to fetch new chat messages with the stored settings and keep the ones
 * sent to the current user. It adds them to a pending list in shared preferences for the page and
 * posts one notification that sums them up. doWork reads the values written by
 * configureBackgroundSync, asks the sync endpoint for chats after the saved cursor, and moves the
 * cursor only forward. The pending list is merged under a lock on the preferences object, the same
 * lock consumeBackgroundMessages takes to read and remove it. Exceptions and non-2xx answers other
 * than 401 and 403 ask WorkManager to retry.
 */
package com.synolio.dogup;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSyncWorker extends Worker {
    /**
     * These key names and work names are shared with MessageNotificationPlugin. A change here must
     * match there.
     */
    static final String PREFS_NAME = "dogup_message_sync";
    static final String KEY_API_BASE = "api_base";
    static final String KEY_TOKEN = "token";
    static final String KEY_USER_ID = "user_id";
    static final String KEY_CHAT_CURSOR = "chat_cursor";
    static final String KEY_PENDING_MESSAGES = "pending_messages";
    static final String PERIODIC_WORK_NAME = "dogup_message_sync_periodic";
    static final String IMMEDIATE_WORK_NAME = "dogup_message_sync_immediate";

    private static final String CHANNEL_ID = "dogup_close_friend_messages";

    public MessageSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String apiBase = preferences.getString(KEY_API_BASE, "");
        String token = preferences.getString(KEY_TOKEN, "");
        String userId = preferences.getString(KEY_USER_ID, "");
        int chatCursor = Math.max(0, preferences.getInt(KEY_CHAT_CURSOR, 0));
        // When the settings were never saved, were cleared, or the token was dropped after a 401
        // or 403, the run reports success. This stops WorkManager from retrying a sync that cannot
        // work.
        if (apiBase.isEmpty() || token.isEmpty() || userId.isEmpty()) {
            return Result.success();
        }

        HttpURLConnection connection = null;
        try {
            // Only the chat position follows the stored cursor. after and giftAfter are always
            // sent as 0.
            URL url = new URL(apiBase + "/sync?after=0&chatAfter=" + chatCursor + "&giftAfter=0");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A connect timeout of 8 s or a read timeout of 10 s throws, which the catch below
            // turns into a retry.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                // Rejected credentials: drop the token so later runs stop syncing until reconfigured
                preferences.edit().remove(KEY_TOKEN).apply();
                return Result.success();
            }
            // For example, a 500 or a 404 leads to a retry with WorkManager's backoff, and the
            // cursor stays unchanged.
            if (status < 200 || status >= 300) return Result.retry();

            // A body longer than the limit in readBody throws, so the whole run is retried.
            JSONObject payload = new JSONObject(readBody(connection.getInputStream()));
            JSONArray chatMessages = payload.optJSONArray("chatMessages");
            // The cursor only moves forward. With 40 stored, a server cursor of 55 gives 55, while
            // 30 or a missing value keeps 40.
            int nextCursor = Math.max(chatCursor, payload.optInt("chatCursor", chatCursor));
            if (chatMessages == null) chatMessages = new JSONArray();
            JSONArray incomingMessages = filterReceivedMessages(chatMessages, userId);
            if (incomingMessages.length() > 0) {
                synchronized (preferences) {
                    // The list and the new cursor go in one edit, so consumeBackgroundMessages
                    // always sees a cursor that matches the messages it takes.
                    JSONArray pendingMessages = mergePendingMessages(preferences, incomingMessages);
                    preferences.edit()
                        .putString(KEY_PENDING_MESSAGES, pendingMessages.toString())
                        .putInt(KEY_CHAT_CURSOR, nextCursor)
                        .apply();
                }
                // Called outside the lock, and only with the messages fetched in this run, not the
                // whole pending list.
                showNotification(context, incomingMessages);
            } else if (nextCursor > chatCursor) {
                preferences.edit().putInt(KEY_CHAT_CURSOR, nextCursor).apply();
            }
            return Result.success();
        } catch (Exception error) {
            return Result.retry();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readBody(InputStream stream) throws Exception {
        StringBuilder output = new StringBuilder();
        // readLine drops line breaks. That is harmless for JSON, because its strings cannot hold
        // raw newlines.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
                // Checked after each whole line, so a single very long line is read in full before
                // the limit applies.
                if (output.length() > 2_000_000) throw new IllegalStateException("Response is too large");
            }
        }
        return output.toString();
    }

    private static JSONArray mergePendingMessages(SharedPreferences preferences, JSONArray incoming) {
        JSONArray output;
        try {
            output = new JSONArray(preferences.getString(KEY_PENDING_MESSAGES, "[]"));
        } catch (Exception error) {
            output = new JSONArray();
        }
        // Ids are compared as strings. A message with no id maps to "null", so only the first such
        // message is kept.
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < output.length(); index++) {
            JSONObject message = output.optJSONObject(index);
            if (message != null) ids.add(String.valueOf(message.opt("id")));
        }
        for (int index = 0; index < incoming.length(); index++) {
            JSONObject message = incoming.optJSONObject(index);
            if (message == null) continue;
            String id = String.valueOf(message.opt("id"));
            if (ids.add(id)) output.put(message);
        }
        // Keep only the newest 100 pending messages
        if (output.length() <= 100) return output;
        JSONArray retained = new JSONArray();
        // With 130 entries, indices 30 to 129 are kept and the 30 oldest are dropped.
        for (int index = output.length() - 100; index < output.length(); index++) {
            retained.put(output.optJSONObject(index));
        }
        return retained;
    }

    private static JSONArray filterReceivedMessages(JSONArray messages, String currentUserId) {
        JSONArray received = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            JSONObject sender = message.optJSONObject("sender");
            // With no sender object the id is empty, which isNotificationCandidate rejects.
            String senderId = sender == null ? "" : sender.optString("id", "");
            String recipientId = message.optString("recipientId", "");
            if (isNotificationCandidate(senderId, recipientId, currentUserId)) received.put(message);
        }
        return received;
    }

    static boolean isNotificationCandidate(String senderId, String recipientId, String currentUserId) {
        // With current user "a": sender "b" and recipient "" or "a" passes. Recipient "c" fails,
        // and sender "a" fails.
        return currentUserId != null && !currentUserId.isEmpty()
            && senderId != null && !senderId.isEmpty()
            && !currentUserId.equals(senderId)
            && (recipientId == null || recipientId.isEmpty() || currentUserId.equals(recipientId));
    }

    private static void showNotification(Context context, JSONArray messages) {
        // Same foreground rule as the plugin's notify, plus a check that notifications are
        // allowed.
        if (MainActivity.isAppInForeground() || !notificationsAllowed(context) || messages.length() == 0) return;
        createNotificationChannel(context);

        // Takes the last entry as the latest, relying on the order in which the server sent the
        // messages.
        JSONObject latest = messages.optJSONObject(messages.length() - 1);
        if (latest == null) return;
        JSONObject sender = latest.optJSONObject("sender");
        String senderName = sender == null ? "密友" : sender.optString("nickname", "密友");
        String body = "sticker".equals(latest.optString("type"))
            ? "[伙伴表情]"
            : latest.optString("text", "打开应用查看消息");
        // Three messages give a count title such as "3 条新的密友消息". One message gives the sender's
        // nickname followed by "发来消息".
        String title = messages.length() > 1 ? messages.length() + " 条新的密友消息" : senderName + " 发来消息";

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Keyed by the latest message's id, with a minimum of 1. A batch ending in a different id
        // adds a new notification instead of replacing the previous one.
        int notificationId = Math.max(1, latest.optInt("id", 1));
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    private static boolean notificationsAllowed(Context context) {
        // Needs notifications turned on for the app and, on Android 13 and later, the runtime
        // permission as well.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED);
    }

    private static void createNotificationChannel(Context context) {
        // Created here too so the worker can post even when the plugin has not been loaded in this
        // process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "密友消息",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("密友发来聊天消息时提醒");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
