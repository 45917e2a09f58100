/*
 * Exposes a "ClipboardCode" Capacitor plugin whose readText resolves with the first clipboard item
 * as text. It never rejects; a missing service, an empty clipboard or an empty clip all resolve
 * with an empty "value".
 */
package com.synolio.dogup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ClipboardCode")
public class ClipboardCodePlugin extends Plugin {
    @PluginMethod
    public void readText(final PluginCall call) {
        ClipboardManager clipboard =
            (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        JSObject result = new JSObject();
        // Both early returns resolve with "" so JavaScript always receives a string.
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            result.put("value", "");
            call.resolve(result);
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            result.put("value", "");
            call.resolve(result);
            return;
        }
        // coerceToText also turns URI or intent items into text, so non-text clips still yield a
        // value.
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        result.put("value", text == null ? "" : text.toString());
        call.resolve(result);
    }
}
