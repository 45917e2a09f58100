/*
 * Robolectric tests of the MessageNotification plugin and MessageSyncWorker against a DogUpServer
 * stub. The stub is built with the token "secret" and serves the message list held in a temporary
 * JSON file. Tests configure sync through the plugin, then run the worker directly through
 * WorkManager's worker factory. Results are read from three places: the sync preferences, the
 * shadow notification manager, and WorkManager's state for the periodic and immediate unique work
 * names. Several tests rewrite the file between runs, and the stub's answers change with it.
 */
package com.synolio.dogup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.synolio.dogup.stubs.DogUpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest extends AppHarness {
    /**
     * Both ids are 32 hex digits. Configuring with the literal "ME" instead is refused as an
     * invalid user id.
     */
    private static final String ME = "0123456789abcdef0123456789abcdef";
    private static final String FRIEND = "fedcba9876543210fedcba9876543210";

    private Path messages;
    private DogUpServer server;

    @Before
    public void startServer() throws Exception {
        messages = Files.createTempFile("messages", ".json");
        // Four messages: one from the friend to this user, one sent by this user, one to a
        // different recipient, and a sticker with an empty recipient. The sync keeps only ids 1
        // and 4, and the cursor ends at 4.
        Files.writeString(messages, "["
            + message(1, FRIEND, ME, "text", "出来遛狗吗") + ","
            + message(2, ME, FRIEND, "text", "好") + ","
            + message(3, FRIEND, "00000000000000000000000000000000", "text", "给别人") + ","
            + message(4, FRIEND, "", "sticker", "") + "]");
        server = new DogUpServer(0, "secret", messages, messages.getParent());
        System.setProperty("dogup.server", server.address());
    }

    @After
    public void stopServer() {
        System.clearProperty("dogup.server");
        server.stop();
    }

    /**
     * Values go into the JSON unescaped, so they must contain no quotes or backslashes.
     */
    private static String message(int id, String from, String to, String type, String text) {
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"text\":\"" + text + "\",\"sender\":{\"id\":\""
            + from + "\",\"nickname\":\"阿黄\"},\"recipientId\":\"" + to + "\"}";
    }

    private String settings(String apiBase, String token, String userId, int cursor) {
        return "{\"apiBase\":\"" + apiBase + "\",\"token\":\"" + token + "\",\"userId\":\"" + userId
            + "\",\"chatCursor\":" + cursor + "}";
    }

    private String apiBase() {
        return "http://" + server.address() + "/api/friends";
    }

    private static SharedPreferences sync() {
        return preferences(MessageSyncWorker.PREFS_NAME);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns null when no work has that unique name; otherwise the state of the first entry.
     */
    private WorkInfo.State state(String uniqueName) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(uniqueName).get();
        return works.isEmpty() ? null : works.get(0).getState();
    }

    /** Creates the worker through WorkManager's worker factory and runs it as WorkManager does. */
    private ListenableWorker.Result runSync() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(activity);
        // The background executor is Runnable::run, so the worker's work runs on the calling
        // thread. The run attempt count and generation start at 0.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
            new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, workManager.getWorkTaskExecutor(),
            workManager.getConfiguration().getWorkerFactory(), null, null);
        // startWork().get() blocks until the worker reports its result.
        return workManager.getConfiguration().getWorkerFactory()
            .createWorkerWithDefaultFallback(activity, MessageSyncWorker.class.getName(), parameters)
            .startWork().get();
    }

    @Test
    public void permissionIsAskedAndNotificationsShowOnlyInTheBackground() throws Exception {
        startApp();
        assertFalse(data(call("MessageNotification", "getPermissionStatus", "{}")).getBoolean("granted"));
        String request = post("MessageNotification", "requestMessagePermission", "{}");
        // The request stays unanswered while the permission dialog is open; only the simulated
        // answer resolves it.
        assertEquals(null, take(request));
        answerPermissionRequest(true);
        assertTrue(data(answer(request)).getBoolean("granted"));
        assertTrue(data(call("MessageNotification", "getPermissionStatus", "{}")).getBoolean("granted"));

        String note = "{\"title\":\"阿黄\",\"body\":\"出来遛狗吗\",\"notificationId\":7}";
        // While the activity is in front, notify shows nothing. After pause and stop, the same
        // note is shown.
        assertFalse(data(call("MessageNotification", "notify", note)).getBoolean("shown"));
        controller.pause().stop();
        assertTrue(data(call("MessageNotification", "notify", note)).getBoolean("shown"));
        assertEquals("阿黄", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void configureChecksAndStoresTheSettingsAndSchedulesTheSync() throws Exception {
        startApp();
        String refused = "后台消息同步参数无效";
        // The three refusals are a foreign host, an empty token, and a user id not in the 32-hex
        // form. All give the same message, and nothing is stored.
        assertEquals(refused, rejection(call("MessageNotification", "configureBackgroundSync",
            settings("http://example.com/api/friends", "secret", ME, 0))));
        assertEquals(refused, rejection(call("MessageNotification", "configureBackgroundSync",
            settings(apiBase(), "", ME, 0))));
        assertEquals(refused, rejection(call("MessageNotification", "configureBackgroundSync",
            settings(apiBase(), "secret", "ME", 0))));
        assertFalse(sync().contains(MessageSyncWorker.KEY_API_BASE));

        // A later configure with cursor 3 still reports 7, so the stored cursor never moves back.
        assertEquals(7, data(call("MessageNotification", "configureBackgroundSync", settings(apiBase(), "secret", ME, 7))).getInt("chatCursor"));
        assertEquals(7, data(call("MessageNotification", "configureBackgroundSync", settings(apiBase(), "secret", ME, 3))).getInt("chatCursor"));
        assertEquals(apiBase(), sync().getString(MessageSyncWorker.KEY_API_BASE, ""));
        assertEquals(WorkInfo.State.ENQUEUED, state(MessageSyncWorker.PERIODIC_WORK_NAME));

        // syncBackgroundNow queues one-off work under its own unique name, beside the periodic
        // work.
        data(call("MessageNotification", "syncBackgroundNow", "{}"));
        assertEquals(WorkInfo.State.ENQUEUED, state(MessageSyncWorker.IMMEDIATE_WORK_NAME));

        // Disabling cancels both unique works and empties the sync preferences.
        data(call("MessageNotification", "disableBackgroundSync", "{}"));
        assertEquals(WorkInfo.State.CANCELLED, state(MessageSyncWorker.PERIODIC_WORK_NAME));
        assertEquals(WorkInfo.State.CANCELLED, state(MessageSyncWorker.IMMEDIATE_WORK_NAME));
        assertTrue(sync().getAll().isEmpty());
    }

    @Test
    public void syncKeepsMessagesToThisUserAndHandsThemOnOnce() throws Exception {
        startApp();
        // The worker needs this permission to post its summary notification.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        data(call("MessageNotification", "configureBackgroundSync", settings(apiBase(), "secret", ME, 0)));
        // The activity goes to the background so the worker's notification is allowed to show.
        controller.pause().stop();

        assertEquals(ListenableWorker.Result.success(), runSync());
        assertEquals(4, sync().getInt(MessageSyncWorker.KEY_CHAT_CURSOR, 0));
        assertEquals(1, notifications().size());
        // A single summary notification counts the two kept messages, ids 1 and 4.
        assertEquals("2 条新的密友消息", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Fetched again from an earlier cursor, message 4 is not added twice.
        sync().edit().putInt(MessageSyncWorker.KEY_CHAT_CURSOR, 3).commit();
        assertEquals(ListenableWorker.Result.success(), runSync());

        // Consuming hands back ids 1 and 4 in order, with the cursor, and clears them. A second
        // consume therefore returns none.
        JSONObject handed = data(call("MessageNotification", "consumeBackgroundMessages", "{}"));
        JSONArray pending = handed.getJSONArray("messages");
        assertEquals(2, pending.length());
        assertEquals(1, pending.getJSONObject(0).getInt("id"));
        assertEquals(4, pending.getJSONObject(1).getInt("id"));
        assertEquals(4, handed.getInt("chatCursor"));
        assertEquals(0, data(call("MessageNotification", "consumeBackgroundMessages", "{}")).getJSONArray("messages").length());
    }

    @Test
    public void messagesStoredWhileTheAppTakesThePendingOnesAreKept() throws Exception {
        startApp();
        data(call("MessageNotification", "configureBackgroundSync", settings(apiBase(), "secret", ME, 0)));
        // The worker stores one new message a run while the app keeps taking the pending ones.
        Thread worker = new Thread(() -> {
            try {
                // Each run sees only the newly written message, so each run stores exactly one.
                for (int id = 1; id <= 300; id++) {
                    Files.writeString(messages, "[" + message(id, FRIEND, ME, "text", "汪") + "]");
                    runSync();
                }
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        worker.start();
        int handed = 0;
        // Every consume runs while the worker may be storing, so a message is neither lost nor
        // handed out twice between store and take.
        while (worker.isAlive()) {
            handed += data(call("MessageNotification", "consumeBackgroundMessages", "{}")).getJSONArray("messages").length();
        }
        // One last consume after the thread ends collects whatever the final runs stored.
        handed += data(call("MessageNotification", "consumeBackgroundMessages", "{}")).getJSONArray("messages").length();
        assertEquals(300, handed);
    }

    @Test
    public void syncDropsARejectedTokenAndRetriesAServerError() throws Exception {
        startApp();
        // The stub refuses "stale". The worker still reports success, not retry, and removes the
        // token from the preferences.
        data(call("MessageNotification", "configureBackgroundSync", settings(apiBase(), "stale", ME, 0)));
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertFalse(sync().contains(MessageSyncWorker.KEY_TOKEN));

        data(call("MessageNotification", "configureBackgroundSync", settings(apiBase(), "secret", ME, 0)));
        // A body that is not JSON makes the worker ask for a retry, and the cursor stays at 0.
        Files.writeString(messages, "not json");
        assertEquals(ListenableWorker.Result.retry(), runSync());
        assertEquals(0, sync().getInt(MessageSyncWorker.KEY_CHAT_CURSOR, -1));
    }
}
