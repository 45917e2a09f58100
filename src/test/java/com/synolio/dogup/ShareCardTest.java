/*
 * Drives the ShareCard plugin through the app harness. One test sends a base64 PNG data URL with a
 * title and text. It then checks that a chooser wraps a send intent carrying a readable content
 * URI whose bytes equal the input. The other test sends an undecodable payload and checks three
 * things: the rejection message, that no activity started, and that no share folder exists in the
 * cache directory.
 */
package com.synolio.dogup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareCardTest extends AppHarness {
    /**
     * Fixed PNG bytes used at both ends: the first test encodes them into the data URL and
     * compares the shared file against them.
     */
    private static final byte[] PNG = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
        Base64.DEFAULT);

    @Test
    public void shareOpensTheChooserWithTheCardImage() throws Exception {
        startApp();
        // NO_WRAP keeps the base64 on one line, so the JSON string literal holds no raw line
        // breaks.
        String options = "{\"dataUrl\":\"data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP)
            + "\",\"title\":\"分享卡片\",\"text\":\"今天遛狗 5 公里\"}";
        assertTrue(data(call("ShareCard", "share", options)).getBoolean("shared"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享卡片", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser only wraps the real send intent, so type, text, flags and stream are all
        // read from this inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals("今天遛狗 5 公里", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without this grant flag the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", card.getScheme());
        // Reading back through the activity's content resolver proves the URI resolves to a stored
        // copy of exactly the PNG bytes.
        try (InputStream input = activity.getContentResolver().openInputStream(card)) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
    }

    @Test
    public void anUndecodableImageIsRejectedAndNothingWritten() throws Exception {
        startApp();
        // The '@@@' payload is not valid base64, and the call must be rejected with this message.
        assertEquals("分享图片无效", rejection(call("ShareCard", "share", "{\"dataUrl\":\"data:image/png;base64,@@@\"}")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No share folder may exist in the cache, so the rejection must come before any file is
        // written.
        assertFalse(new File(activity.getCacheDir(), "share").exists());
    }
}
