/*
 * Tests the list screen's info lookup for a live stream. lookUp sets the screen's pending item,
 * opens dialog 3 and waits until the screen reports its info dialog is showing; the pending item
 * must be cleared by then. One test expects the stream's status page to fill the dialog. The other
 * uses port 1, where the test expects the lookup to fail, so only the item's own title and
 * description appear.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Podcast_1580493829_92059439d0 list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepareApp();
        list = AppTestSupport.launchList().get();
    }

    /** Looks up a live stream's info as the list screen does and returns the info dialog it opens. */
    private Dialog lookUp(String url) {
        // showDialog(3) works on this pending item.
        list.pendingItem = new AudioItem(url, "Live", "Our stream", AudioItem.TrackType.LIVE_STREAM);
        list.showDialog(3);
        // Waits up to 20 seconds, running services and the main looper, for the lookup to finish.
        assertTrue(ServiceHost.settleUntil(() -> list.showingTrackInfo, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(list.pendingItem);
        return dialog;
    }

    /** The text of a shown view, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views give null, so a test can assert that a section is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamLookupShowsTheServersStatusPage() {
        Dialog dialog = lookUp("http://localhost:8765/stream");

        // On success the title joins the item's title and the stream's current song with a blank
        // line between them.
        assertEquals("Live\n\nSample Artist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Our stream", text(dialog, R.id.description_text));
    }

    @Test
    public void failedLookupShowsTheItemsOwnTitleAndDescription() {
        Dialog dialog = lookUp("http://localhost:1/stream");

        assertEquals("Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Our stream", text(dialog, R.id.description_text));
    }
}
