/*
 * Exposes an "AppUpdate" Capacitor plugin that downloads an APK of this same app, checks it, and
 * opens the system installer. downloadAndInstall validates the call's URL, hash, size and version,
 * then on a single background thread downloads to a ".part" file, hashes it, checks package name,
 * version and signers, and renames it to the final name. An earlier final file is reused when it
 * passes the same checks. Control then returns to the UI thread, which either asks for the
 * install-unknown-apps permission or opens the installer. The updateInProgress flag admits one
 * update at a time and is cleared on every resolve or reject.
 */
package com.synolio.dogup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Upper bound of 200 MiB (209,715,200 bytes), applied both to the caller's expectedSize and to
     * the bytes actually received.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    /**
     * One worker thread, so download, hashing and archive parsing run off the UI thread and never
     * overlap.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet when an update starts; each terminal path clears it before resolving or
     * rejecting the call.
     */
    private final AtomicBoolean updateInProgress = new AtomicBoolean(false);

    /**
     * Resolves with package name, version name ("" when null), long version code and whether
     * installs may be requested.
     */
    @PluginMethod
    public void getAppInfo(final PluginCall call) {
        try {
            PackageInfo packageInfo = currentPackageInfo(0);
            JSObject result = new JSObject();
            result.put("packageName", getContext().getPackageName());
            result.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
            result.put("versionCode", longVersionCode(packageInfo));
            result.put("canRequestPackageInstalls", canRequestPackageInstalls());
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("无法读取当前应用版本", error);
        }
    }

    /**
     * Input checks run in order URL, hash, size and version, and each one rejects before the busy
     * flag is taken, so a bad call never blocks a later one.
     */
    @PluginMethod
    public void downloadAndInstall(final PluginCall call) {
        final String downloadUrl = call.getString("downloadUrl");
        // A missing hash becomes "", which fails the 64-hex-digit check below.
        final String expectedSha256 = call.getString("sha256", "").trim().toLowerCase(Locale.US);
        // Non-integral, negative or non-numeric values come back as 0 and are then rejected by the
        // size check.
        final long expectedSize = integralNumber(call.getData().opt("expectedSize"));
        final long expectedVersionValue = integralNumber(call.getData().opt("versionCode"));
        // A version above Integer.MAX_VALUE is mapped to 0 rather than truncated, so it fails the
        // "< 1" check, for example 3000000000 gives 0.
        final int expectedVersionCode =
            expectedVersionValue > 0 && expectedVersionValue <= Integer.MAX_VALUE
                ? (int) expectedVersionValue
                : 0;
        if (!isAllowedDownloadUrl(downloadUrl)) {
            call.reject("更新包地址不受信任");
            return;
        }
        if (!expectedSha256.matches("[0-9a-f]{64}")) {
            call.reject("更新包校验值无效");
            return;
        }
        if (expectedSize < 1 || expectedSize > MAX_APK_BYTES || expectedVersionCode < 1) {
            call.reject("更新包信息无效");
            return;
        }
        // Only one caller can flip false to true; a concurrent second call is rejected here
        // without touching any files.
        if (!updateInProgress.compareAndSet(false, true)) {
            call.reject("已有更新正在进行");
            return;
        }

        downloadExecutor.execute(() -> {
            File partialApk = null;
            try {
                emitUpdateState("preparing", "正在准备更新文件…");
                emitProgress(0L, expectedSize, false);
                File updateDirectory = updateDirectory();
                File finalApk = new File(updateDirectory, "DogUp-update.apk");
                // Downloads go to this separate name, so the final name only ever holds a file
                // that passed every check.
                partialApk = new File(updateDirectory, "DogUp-update.apk.part");

                // A leftover final APK is hashed and re-verified in full, not trusted by its name
                // alone.
                boolean reusableApk = isReusableApk(finalApk, expectedSha256, expectedVersionCode);
                if (!reusableApk) {
                    deleteExactFile(finalApk);
                    deleteExactFile(partialApk);
                    emitUpdateState("connecting", "正在连接更新服务器…");
                    // Old files are deleted first, so FileOutputStream always starts from an empty
                    // file.
                    downloadApk(downloadUrl, partialApk, expectedSize);

                    emitUpdateState("verifying", "下载完成，正在校验版本、签名和完整性…");
                    // The hash is checked before the archive is parsed, so the PackageManager only
                    // sees bytes matching the expected digest.
                    String actualSha256 = sha256(partialApk);
                    if (!expectedSha256.equals(actualSha256)) {
                        throw new IOException("更新包完整性校验失败");
                    }
                    verifyArchive(partialApk, expectedVersionCode);
                    // Rename happens only after both checks; on failure the catch block removes
                    // the part file.
                    if (!partialApk.renameTo(finalApk)) {
                        throw new IOException("无法保存已下载的更新包");
                    }
                } else {
                    // The cached path reports full progress at once, because nothing is
                    // downloaded.
                    emitUpdateState("cached", "已找到下载完成的更新包，正在重新校验…");
                    emitProgress(expectedSize, expectedSize, true);
                }

                // The permission request and the installer intent need the activity, so they are
                // posted to the UI thread; the busy flag stays set until that path finishes.
                getActivity().runOnUiThread(() -> requestInstallPermissionOrOpen(call, finalApk));
            } catch (Exception error) {
                // Only the part file is removed; a renamed final APK is kept for reuse by a later
                // call.
                if (partialApk != null) {
                    deleteExactFile(partialApk);
                }
                updateInProgress.set(false);
                call.reject(
                    error.getMessage() == null ? "更新下载失败" : error.getMessage(),
                    error
                );
            }
        });
    }

    /**
     * Streams the response into destination, rejecting anything other than HTTP 200 or a size
     * different from expectedSize.
     */
    private void downloadApk(
        final String downloadUrl,
        final File destination,
        final long expectedSize
    ) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        // With redirects off, a 3xx response fails the 200 check, so the download cannot move away
        // from the host allowed by isAllowedDownloadUrl.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(
            "Accept",
            "application/vnd.android.package-archive,application/octet-stream"
        );
        connection.setRequestProperty("User-Agent", "DogUp-Android-Updater");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("更新服务器返回 " + responseCode);
            }
            // Returns -1 when the server sends no length, so the equality check below applies only
            // to a positive declared length.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > MAX_APK_BYTES) {
                throw new IOException("更新包超过大小限制");
            }
            if (declaredLength > 0 && declaredLength != expectedSize) {
                throw new IOException("更新包大小与清单不一致");
            }

            emitUpdateState("downloading", "已经连接服务器，正在下载更新包…");

            byte[] buffer = new byte[32 * 1024];
            long downloaded = 0L;
            long lastProgressAt = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(destination)) {
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    downloaded += bytesRead;
                    // Checked before writing, so at most one buffer beyond expectedSize is read
                    // and none of it reaches the file.
                    if (downloaded > MAX_APK_BYTES || downloaded > expectedSize) {
                        throw new IOException("更新包大小异常");
                    }
                    output.write(buffer, 0, bytesRead);
                    long now = System.currentTimeMillis();
                    // Progress is throttled to one event per 250 ms, plus the exact final byte;
                    // for example, 1 MiB read in 32 KiB chunks within 250 ms emits only the first
                    // and last events.
                    if (now - lastProgressAt >= 250L || downloaded == expectedSize) {
                        emitProgress(downloaded, expectedSize, false);
                        lastProgressAt = now;
                    }
                }
                // Flushes the file to storage before it is hashed and renamed.
                output.getFD().sync();
            }
            // Catches a stream that ends early, for example 900 bytes received when expectedSize
            // is 1000.
            if (downloaded != expectedSize) {
                throw new IOException("更新包下载不完整");
            }
            emitProgress(downloaded, expectedSize, false);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts only finite, non-negative whole numbers that survive conversion to long, otherwise
     * returns 0: 5.0 gives 5, 5.5 gives 0, -1 gives 0, and 1e20 gives 0 because longValue clamps
     * to Long.MAX_VALUE, which no longer equals the double.
     */
    static long integralNumber(final Object value) {
        if (!(value instanceof Number)) return 0L;
        final double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0 || number != Math.rint(number)) {
            return 0L;
        }
        final long integral = ((Number) value).longValue();
        return number == integral ? integral : 0L;
    }

    /**
     * Throws unless the archive parses, has this app's package name, has exactly the promised
     * version code higher than the installed one, and has the same set of signer digests.
     */
    private void verifyArchive(final File apk, final int expectedVersionCode)
        throws IOException, PackageManager.NameNotFoundException {
        PackageManager packageManager = getContext().getPackageManager();
        int flags = packageSignatureFlags();
        PackageInfo archiveInfo = archivePackageInfo(packageManager, apk, flags);
        if (archiveInfo == null) {
            throw new IOException("更新包不是有效的 Android 安装包");
        }

        if (!getContext().getPackageName().equals(archiveInfo.packageName)) {
            throw new IOException("更新包应用标识不一致");
        }
        PackageInfo currentInfo = currentPackageInfo(flags);
        long archiveVersion = longVersionCode(archiveInfo);
        // Two conditions: it must equal the value the caller promised and be newer than the
        // installed version, so reinstalling or downgrading is refused.
        if (archiveVersion != expectedVersionCode || archiveVersion <= longVersionCode(currentInfo)) {
            throw new IOException("更新包版本无效");
        }
        // Sets are compared, so signer order does not matter but every signer must match on both
        // sides.
        if (!signerDigests(currentInfo).equals(signerDigests(archiveInfo))) {
            throw new IOException("更新包签名与当前应用不一致");
        }
    }

    private boolean isReusableApk(
        final File finalApk,
        final String expectedSha256,
        final int expectedVersionCode
    ) {
        if (!finalApk.isFile()) return false;
        try {
            if (!expectedSha256.equals(sha256(finalApk))) return false;
            verifyArchive(finalApk, expectedVersionCode);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Below Android O, canRequestPackageInstalls is always true, so the installer opens directly.
     */
    private void requestInstallPermissionOrOpen(final PluginCall call, final File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canRequestPackageInstalls()) {
            try {
                emitUpdateState("permission-required", "下载和校验已完成，请允许安装应用更新");
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                // The result returns through unknownSourcesResult below, with the same call saved
                // by Capacitor.
                startActivityForResult(call, intent, "unknownSourcesResult");
            } catch (Exception error) {
                updateInProgress.set(false);
                call.reject("无法打开安装权限设置", error);
            }
            return;
        }
        openPackageInstaller(call, apk);
    }

    @ActivityCallback
    private void unknownSourcesResult(final PluginCall call, final ActivityResult result) {
        // Without a saved call nothing can be answered, so only the busy flag is cleared.
        if (call == null) {
            updateInProgress.set(false);
            return;
        }
        // The permission is read again because the settings screen's result code does not say
        // whether the user granted it.
        if (!canRequestPackageInstalls()) {
            updateInProgress.set(false);
            call.reject("需要允许“" + appLabel() + "”安装应用更新");
            return;
        }
        try {
            // The file is found again by its fixed name, because only the call survives the
            // activity round trip.
            openPackageInstaller(call, new File(updateDirectory(), "DogUp-update.apk"));
        } catch (IOException error) {
            updateInProgress.set(false);
            call.reject("设备存储暂不可用", error);
        }
    }

    /**
     * Resolves with status "installerOpened" once the intent starts; the install itself happens in
     * the system UI, outside this call.
     */
    private void openPackageInstaller(final PluginCall call, final File apk) {
        if (!apk.isFile()) {
            updateInProgress.set(false);
            call.reject("已下载的更新包不存在");
            return;
        }
        try {
            emitUpdateState("installer-opening", "正在打开 Android 系统安装确认…");
            // The app's file is shared with the installer as a content URI under the authority
            // "<package>.fileprovider".
            Uri apkUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apk
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it as a
            // separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            emitUpdateState("installer-opened", "系统安装确认已经打开");
            JSObject result = new JSObject();
            result.put("status", "installerOpened");
            updateInProgress.set(false);
            call.resolve(result);
        } catch (Exception error) {
            updateInProgress.set(false);
            call.reject("无法打开系统安装界面", error);
        }
    }

    /**
     * App-specific external Downloads directory plus "updates", created on demand; throws when
     * external storage is unavailable.
     */
    private File updateDirectory() throws IOException {
        File root = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) throw new IOException("设备存储暂不可用");
        File updates = new File(root, "updates");
        if (!updates.exists() && !updates.mkdirs()) {
            throw new IOException("无法创建更新目录");
        }
        return updates;
    }

    private boolean canRequestPackageInstalls() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private String appLabel() {
        CharSequence label = getContext().getApplicationInfo()
            .loadLabel(getContext().getPackageManager());
        return label == null ? "当前应用" : label.toString();
    }

    /**
     * Accepts at most 2048 characters and only URIs that parse; syntax errors count as not
     * allowed.
     */
    private boolean isAllowedDownloadUrl(final String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 2048) return false;
        try {
            URI url = new URI(rawUrl);
            String scheme = url.getScheme();
            // The host is matched exactly against the DogUp server's, so scheme and user info are
            // checked separately and port and path are not checked at all.
            // URLs carrying user info are refused even when the host matches.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && ServerAddress.host().equals(url.getHost())
                && url.getUserInfo() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * API 33 and later take the PackageInfoFlags overload; older versions go through the int-flag
     * wrapper below.
     */
    private PackageInfo currentPackageInfo(final int flags)
        throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getContext().getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.getPackageInfo(
                getContext().getPackageName(),
                PackageManager.PackageInfoFlags.of(flags)
            );
        }
        return legacyCurrentPackageInfo(packageManager, flags);
    }

    private PackageInfo archivePackageInfo(
        final PackageManager packageManager,
        final File apk,
        final int flags
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(),
                PackageManager.PackageInfoFlags.of(flags)
            );
        }
        return legacyArchivePackageInfo(packageManager, apk, flags);
    }

    @SuppressWarnings("deprecation")
    private PackageInfo legacyCurrentPackageInfo(
        final PackageManager packageManager,
        final int flags
    ) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(getContext().getPackageName(), flags);
    }

    @SuppressWarnings("deprecation")
    private PackageInfo legacyArchivePackageInfo(
        final PackageManager packageManager,
        final File apk,
        final int flags
    ) {
        return packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    }

    /**
     * API 28 and later read signingInfo; older versions fill the signatures array, which
     * signerDigests reads accordingly.
     */
    @SuppressWarnings("deprecation")
    private int packageSignatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    /**
     * Before API 28 only the int versionCode exists, so both results are compared as long.
     */
    @SuppressWarnings("deprecation")
    private long longVersionCode(final PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    /**
     * Each signer certificate is reduced to a lowercase hex SHA-256, making the set comparison in
     * verifyArchive independent of Signature object identity.
     */
    @SuppressWarnings("deprecation")
    private Set<String> signerDigests(final PackageInfo info) throws IOException {
        Signature[] signatures;
        // getApkContentsSigners returns the current signers, not the rotation history.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) throw new IOException("安装包缺少签名");
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new IOException("安装包缺少签名");
        }
        Set<String> digests = new HashSet<>();
        for (Signature signature : signatures) {
            digests.add(sha256(signature.toByteArray()));
        }
        return digests;
    }

    /**
     * Streams the file in 32 KiB chunks, so memory use stays the same whatever the APK size.
     */
    private String sha256(final File file) throws IOException {
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = messageDigest();
            byte[] buffer = new byte[32 * 1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            return hex(digest.digest());
        }
    }

    private String sha256(final byte[] value) throws IOException {
        return hex(messageDigest().digest(value));
    }

    /**
     * Wraps a missing algorithm as an IOException so callers handle a single exception type.
     */
    private MessageDigest messageDigest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("设备不支持 SHA-256", error);
        }
    }

    private String hex(final byte[] value) {
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking turns a signed byte into 0..255, for example -1 becomes 255, formatted as
            // "ff".
            output.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return output.toString();
    }

    private void emitProgress(long downloaded, long total, boolean cached) {
        JSObject payload = new JSObject();
        payload.put("downloaded", downloaded);
        payload.put("total", total);
        // Percent rounds and caps at 100, for example 50 of 200 bytes gives 25; a total of 0 gives
        // 0 instead of dividing by zero.
        payload.put("percent", total > 0 ? Math.min(100, Math.round(downloaded * 100f / total)) : 0);
        payload.put("cached", cached);
        notifyListeners("downloadProgress", payload);
    }

    /**
     * Sends a phase key plus a user-facing message to "updateState" listeners.
     */
    private void emitUpdateState(final String phase, final String message) {
        JSObject payload = new JSObject();
        payload.put("phase", phase);
        payload.put("message", message);
        notifyListeners("updateState", payload);
    }

    /**
     * isFile keeps directories from being deleted; a failed delete is ignored.
     */
    private void deleteExactFile(final File file) {
        if (file != null && file.isFile()) file.delete();
    }

    /**
     * shutdownNow interrupts a running download when the plugin is destroyed.
     */
    @Override
    protected void handleOnDestroy() {
        downloadExecutor.shutdownNow();
    }
}
