/*
 * Shares an image sent by the web layer. The plugin decodes base64 text, with or without a
 * data-URL header, and writes the bytes to one PNG in the app cache's share folder. It then
 * exposes that file through the app's FileProvider and opens the system chooser with an
 * ACTION_SEND intent. Empty or undecodable data rejects the call before anything is written. Any
 * failure while writing or starting the chooser rejects the call with the cause attached.
 */
package com.synolio.dogup;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "ShareCard")
public class ShareCardPlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        // Either a data URL (data:image/png;base64,...) or bare base64.
        String dataUrl = call.getString("dataUrl", "").trim();
        // Only input beginning with "data:" loses its header: everything up to and including the
        // first comma is cut. With no comma, indexOf gives -1 and substring(0) keeps the whole
        // string.
        int comma = dataUrl.indexOf(',');
        String base64 = dataUrl.startsWith("data:") ? dataUrl.substring(comma + 1) : dataUrl;
        byte[] image;
        try {
            image = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            // Bad base64 is treated like empty data, so the single length check below rejects
            // both.
            image = new byte[0];
        }
        // A call with no dataUrl reads as "", which decodes to zero bytes and is rejected here.
        if (image.length == 0) {
            call.reject("分享图片无效");
            return;
        }
        try {
            File directory = new File(getContext().getCacheDir(), "share");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("无法创建分享目录");
            }
            // Every share writes to the same name, so each share overwrites the previous card.
            File card = new File(directory, "DogUp-card.png");
            try (FileOutputStream output = new FileOutputStream(card)) {
                output.write(image);
            }
            // The same provider AppUpdatePlugin uses; res/xml/file_paths.xml covers cache/share/.
            Uri cardUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                card
            );
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, cardUri);
            String text = call.getString("text", "");
            if (!text.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Without this grant, the app picked in the chooser could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(intent, call.getString("title", "分享")));
            JSObject result = new JSObject();
            result.put("shared", true);
            // The call resolves as soon as the chooser has started, so "shared" does not tell
            // whether the user actually picked a target.
            call.resolve(result);
        } catch (Exception error) {
            call.reject("无法打开分享", error);
        }
    }
}
