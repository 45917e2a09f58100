package com.synolio.dogup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as Android does and calls plugins as the web layer does: a message posted to
 * the bridge's androidBridge interface, the answer read from what the bridge sends the WebView.
 */
abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** Answers (window.Capacitor.fromNative payloads) not yet taken by a test. */
    private final List<JSONObject> answers = new ArrayList<>();
    private String lastScript;
    private int nextCallbackId = 1;

    MainActivity startApp() {
        // What Android does at process start: the manifest's androidx.startup provider sets up
        // WorkManager. Robolectric starts no providers by itself.
        if (ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance") == null) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.synolio.dogup.androidx-startup");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void closeApp() {
        // A test may call closeApp itself and @After calls it again; the isDestroyed check keeps
        // the second call from driving a destroyed activity through its lifecycle.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // These are cleared together so that the next startApp runs the startup provider again
        // instead of reusing the previous app's instances.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // Each test has new app folders, while FileProvider keeps the roots it resolved.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Answers the permission dialog the app opened, as the user would. */
    void answerPermissionRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the application as well makes later permission checks agree with the results
        // passed below.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a call and returns its callback id. */
    String post(String pluginId, String methodName, String options) throws Exception {
        // Ids only increase within a harness, so two calls never share an id.
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        MessageHandler bridge =
            (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** The next answer for a callback id, waiting for plugins that hop threads. */
    JSONObject answer(String callbackId) throws Exception {
        // Polls for up to 10 seconds, because an answer posted from another thread shows up only
        // on a later take.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            JSONObject found = take(callbackId);
            if (found != null) return found;
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer for callback " + callbackId);
            }
            Thread.sleep(20);
        }
    }

    /** Runs what is queued on the plugins' thread and the main thread; null when nothing came. */
    JSONObject take(String callbackId) throws Exception {
        HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        // Plugin calls run on the bridge's handler thread. Idling it first lets their posts to the
        // main thread be queued before the main loop below drains.
        shadowOf(plugins.getLooper()).idle();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            // Runs one task at a time so that every evaluated script is seen; checking only after
            // idling would catch just the last one.
            main.runOneTask();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            // Compared by identity with the last script seen, so a task that evaluated nothing
            // does not add the previous answer again.
            if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                // 28 is the length of "window.Capacitor.fromNative(", and the final character
                // dropped is the closing parenthesis.
                answers.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
            lastScript = script;
        }
        // Answers for other ids stay queued for a later take, so calls may be answered in any
        // order.
        for (Iterator<JSONObject> iterator = answers.iterator(); iterator.hasNext(); ) {
            JSONObject answer = iterator.next();
            if (callbackId.equals(answer.getString("callbackId"))) {
                iterator.remove();
                return answer;
            }
        }
        return null;
    }

    static SharedPreferences preferences(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The data of a successful answer. */
    static JSONObject data(JSONObject answer) throws Exception {
        if (!answer.getBoolean("success")) throw new AssertionError("rejected: " + answer);
        // A resolve without data still yields an empty object, so callers need no null check.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The message of a rejected answer. */
    static String rejection(JSONObject answer) throws Exception {
        if (answer.getBoolean("success")) throw new AssertionError("resolved: " + answer);
        return answer.getJSONObject("error").getString("message");
    }
}
