/*
 * One Robolectric test follows a video from the compress list into the player screen and through
 * both compress buttons. MediaStoreStub and the fake codecs from VideoCompressorTest supply the
 * clip and record every encoder format that is configured. The test uses that record to count
 * compressions and read their output settings. It then checks how the player handles fullscreen
 * and pause around back presses.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import com.seltalia.wisdomclean.R;
import compress.VideoCompressorTest;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import media.MediaStoreStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class VedioComingActivityTest {

    @Test
    public void tapOpensThePlayerWhoseButtonsCompress() throws Exception {
        MediaStoreStub.install();
        List<MediaFormat> configured = new ArrayList<>();
        VideoCompressorTest.installCodecs(configured);
        // A four-byte clip whose duration is registered as 4000 ms for the metadata retriever.
        File clip = VideoCompressorTest.addClip("clip.mp4", new byte[] {5, 5, 5, 5});
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        VedioCompressActivity list = Robolectric.buildActivity(VedioCompressActivity.class).setup().get();
        // grid waits for the one cell and lays the grid out, so its first child exists to click.
        RecyclerView grid = VedioCompressActivityTest.grid(list, R.id.recyclerview_vedioright, 1);
        grid.getChildAt(0).findViewById(R.id.rv_item_vedio).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(VedioComingActivity.class.getName(), intent.getComponent().getClassName());
        // The clip's path travels as LOCAL_FILE_PATH, and the player below must load the same
        // path.
        assertEquals(clip.getPath(), intent.getStringExtra("LOCAL_FILE_PATH"));

        ActivityController<VedioComingActivity> c = Robolectric.buildActivity(VedioComingActivity.class, intent).setup();
        VedioComingActivity a = c.get();
        JzvdStd player = a.findViewById(R.id.jzvdStd);
        assertEquals(clip.getPath(), player.jzDataSource.getCurrentUrl());
        assertEquals("本地视频", player.titleTextView.getText().toString());
        String estimate = ((TextView) a.findViewById(R.id.tv_vedio_coming_title)).getText().toString();
        // The estimate is only checked to lie between 50 and 79 percent; the text is passed as the
        // failure message.
        assertTrue(estimate, estimate.matches("预计可压缩[5-7]\\d%"));

        // Each button starts one compression, seen as one more configured format; awaiting the
        // count after each click keeps the two runs apart.
        a.findViewById(R.id.tv_vedio_coming_left).performClick();
        Session.await(() -> configured.size() == 1);
        a.findViewById(R.id.tv_vedio_coming_right).performClick();
        Session.await(() -> configured.size() == 2);
        // Both buttons configure the same width, height and bit rate.
        for (MediaFormat f : configured) {
            assertEquals(540, f.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(960, f.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(31104000, f.getInteger(MediaFormat.KEY_BIT_RATE));
        }
        // The encoder is configured before the muxer creates the file, so wait for the file itself.
        Session.await(() -> {
            // Output names carry an eight-digit and a six-digit stamp; the wait ends once such a
            // file exists with its final length of 778 bytes.
            File[] outs = clip.getParentFile().listFiles((d, n) -> n.matches("VIDEOSIMMER_\\d{8}_\\d{6}\\.mp4"));
            return outs.length >= 1 && outs[0].length() == 778;
        });

        player.startButton.performClick();
        player.gotoFullscreen();
        // Back in fullscreen returns to the normal screen instead of finishing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(Jzvd.SCREEN_NORMAL, player.screen);
        assertNotNull(Jzvd.CURRENT_JZVD);
        // Pausing the activity releases the current player and resets it to STATE_NORMAL, after
        // which back finishes the screen.
        c.pause();
        assertNull(Jzvd.CURRENT_JZVD);
        assertEquals(Jzvd.STATE_NORMAL, player.state);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
