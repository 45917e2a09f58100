/*
 * Robolectric tests of the AppUpdate plugin, called through the harness's bridge against a local
 * DogUpServer stub. The stub serves a bundled APK from a temporary updates folder. Before each
 * test the stub starts and dogup.server points at it. A test then starts the app, gives the
 * installed package a test signing certificate, and sets whether installs may be requested. It
 * calls downloadAndInstall and checks the answer, the updateState and downloadProgress events, and
 * the installer or settings intents the activity starts. The two shadows in the config let
 * signature checks run on the desktop JVM.
 */
package com.synolio.dogup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.synolio.dogup.stubs.DogUpServer;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Robolectric's host needs two fixes to verify APK signatures on a desktop JVM: the verifier
 * reads with pread (as for an incremental file), and SigningInfo keeps the parsed signers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppUpdateTest.PreadVerifier.class, AppUpdateTest.RealSigningInfo.class})
public class AppUpdateTest extends AppHarness {
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class PreadVerifier {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            // Every descriptor counts as incremental, so the verifier takes the pread path.
            return true;
        }
    }

    // No method is shadowed here, so SigningInfo's own code runs and keeps the signers handed to
    // its constructor, which signInstalledApp depends on.
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {
    }

    private DogUpServer server;
    private byte[] apk;

    @Before
    public void startServer() throws Exception {
        // A fresh folder for each test. The APK is stored under the name the update URL asks for,
        // and none.json is never created in this class.
        Path updates = Files.createTempDirectory("updates");
        try (InputStream input = getClass().getResourceAsStream("/DogUp-update.apk")) {
            apk = input.readAllBytes();
        }
        Files.write(updates.resolve("DogUp-2.apk"), apk);
        server = new DogUpServer(0, "unused", updates.resolve("none.json"), updates);
        // dogup.server is read on each check, so URLs on this stub pass the plugin's host check
        // while example.com is refused.
        System.setProperty("dogup.server", server.address());
    }

    @After
    public void stopServer() {
        // Cleared so that later tests fall back to the default address.
        System.clearProperty("dogup.server");
        server.stop();
    }

    private void signInstalledApp(byte[] certificate) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Replaces the signing info the package manager reports for the app with one V3
        // certificate. The last refusal case shows that the downloaded APK's signer must match it.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = new SigningInfo(
            new SigningDetails(new Signature[] {new Signature(certificate)}, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3));
    }

    private void signInstalledApp(String certificate) throws Exception {
        try (InputStream input = getClass().getResourceAsStream(certificate)) {
            signInstalledApp(input.readAllBytes());
        }
    }

    // startApp must come first because the package manager belongs to the started activity. The
    // install flag decides whether the plugin opens the installer directly or first sends the user
    // to the settings page.
    private void startSignedApp(boolean installAllowed) throws Exception {
        startApp();
        signInstalledApp("/update-signer.der");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installAllowed);
    }

    private String update(String url, String sha256, long size, int versionCode) throws Exception {
        return new JSONObject().put("downloadUrl", url).put("sha256", sha256)
            .put("expectedSize", size).put("versionCode", versionCode).toString();
    }

    private String update() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(apk)) {
            // The & 0xff maps each byte to 0..255, so byte -1 prints as "ff". Each byte gives two
            // lowercase hex digits, 64 characters in all.
            hex.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        // Version 2 is the good value here: the same file announced as version 3 is refused.
        return update("http://" + server.address() + "/updates/DogUp-2.apk", hex.toString(), apk.length, 2);
    }

    private List<JSONObject> events(String listener) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // take returns null once no answer for that listener is queued. So this collects only the
        // events that have already arrived and never waits.
        for (JSONObject event = take(listener); event != null; event = take(listener)) events.add(data(event));
        return events;
    }

    private void assertInstallerOpened() {
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The content path shows that the plugin keeps the download as DogUp-update.apk under the
        // provider's updates root, not under the server's file name.
        assertEquals("content://com.synolio.dogup.fileprovider/updates/DogUp-update.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Waits, with the call unanswered, until the download is verified and the settings page opens. */
    private Intent awaitSettings(String callbackId) throws Exception {
        // Polls every 20 ms for up to 10 s. Each pass asserts the call is still unanswered,
        // because the plugin must hold the call while the settings page is open.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            assertNull(take(callbackId));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
        }
        throw new AssertionError("the install permission was not asked for");
    }

    @Test
    public void getAppInfoReportsTheInstalledVersion() throws Exception {
        startSignedApp(true);
        JSONObject info = data(call("AppUpdate", "getAppInfo", "{}"));
        assertEquals("com.synolio.dogup", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        assertTrue(info.getBoolean("canRequestPackageInstalls"));
    }

    @Test
    public void downloadsVerifiesAndOpensTheInstallerThenReusesTheApk() throws Exception {
        startSignedApp(true);
        // Listeners are registered before the download so its events queue under these callback
        // ids.
        String states = post("AppUpdate", "addListener", "{\"eventName\":\"updateState\"}");
        String progress = post("AppUpdate", "addListener", "{\"eventName\":\"downloadProgress\"}");
        assertEquals("installerOpened", data(call("AppUpdate", "downloadAndInstall", update())).getString("status"));
        List<String> phases = new ArrayList<>();
        for (JSONObject state : events(states)) phases.add(state.getString("phase"));
        // The phases must arrive in exactly this order, once each, for a fresh download.
        assertEquals(List.of("preparing", "connecting", "downloading", "verifying", "installer-opening", "installer-opened"), phases);
        List<JSONObject> downloaded = events(progress);
        // Only the last progress event must reach 100 percent.
        assertEquals(100, downloaded.get(downloaded.size() - 1).getInt("percent"));
        assertInstallerOpened();

        // With the server stopped, a second success can only come from the APK already kept, which
        // the cached phase confirms.
        server.stop();
        assertEquals("installerOpened", data(call("AppUpdate", "downloadAndInstall", update())).getString("status"));
        assertTrue(events(states).stream().anyMatch(state -> "cached".equals(state.optString("phase"))));
        assertInstallerOpened();
    }

    @Test
    public void refusesUntrustedOrMismatchedUpdates() throws Exception {
        startSignedApp(true);
        // The good options supply url and sha, so each refusal below changes just one field.
        JSONObject good = new JSONObject(update());
        String url = good.getString("downloadUrl");
        String sha = good.getString("sha256");
        assertEquals("更新包地址不受信任", rejection(call("AppUpdate", "downloadAndInstall",
            update("http://example.com/updates/DogUp-2.apk", sha, apk.length, 2))));
        // "abc" is not a 64-digit hex digest and is refused without a download.
        assertEquals("更新包校验值无效", rejection(call("AppUpdate", "downloadAndInstall", update(url, "abc", apk.length, 2))));
        // Every occurrence of the first hex digit is swapped for a different digit. For example, a
        // digest starting with '3' has all its 3s turned to 'a'. The value stays well-formed but
        // no longer matches the file.
        assertEquals("更新包完整性校验失败", rejection(call("AppUpdate", "downloadAndInstall",
            update(url, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'), apk.length, 2))));
        assertEquals("更新包大小与清单不一致", rejection(call("AppUpdate", "downloadAndInstall", update(url, sha, apk.length + 1, 2))));
        assertEquals("更新包版本无效", rejection(call("AppUpdate", "downloadAndInstall", update(url, sha, apk.length, 3))));
        // Re-signing the installed app with another certificate makes the genuine APK's signer
        // differ.
        signInstalledApp("/other-signer.der");
        assertEquals("更新包签名与当前应用不一致", rejection(call("AppUpdate", "downloadAndInstall", update())));
        // None of the refused calls may have started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new activity with the matching certificate again, for the overlap case.
        startSignedApp(true);
        // Posted without waiting, so this download is still running when the next call arrives.
        // That call is refused at once, while this one finishes normally.
        String first = post("AppUpdate", "downloadAndInstall", update());
        assertEquals("已有更新正在进行", rejection(call("AppUpdate", "downloadAndInstall", update())));
        assertEquals("installerOpened", data(answer(first)).getString("status"));
    }

    @Test
    public void asksForTheInstallPermissionAndGoesOnOnlyWhenGiven() throws Exception {
        // Installs are not allowed, so the plugin must route through the settings page before
        // installing.
        startSignedApp(false);
        String granted = post("AppUpdate", "downloadAndInstall", update());
        Intent settings = awaitSettings(granted);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The permission is granted before the result returns, so the plugin's check after
        // settings sees it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("installerOpened", data(answer(granted)).getString("status"));
        assertInstallerOpened();

        // The refusal path: the user comes back from settings without granting. The call is
        // rejected and the activity stays open.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        String refused = post("AppUpdate", "downloadAndInstall", update());
        shadowOf(activity).receiveResult(awaitSettings(refused), Activity.RESULT_CANCELED, null);
        assertEquals("需要允许“DogUp”安装应用更新", rejection(answer(refused)));
        assertFalse(activity.isFinishing());
    }
}
