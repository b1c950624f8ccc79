/*
 * Exercises the album and file-list cleaning screens on Robolectric's emulated external storage.
 * Helpers create files with exact sizes and modification times, then rows are clicked to check
 * selection counts, size totals, the member-only delete, preview and opening files. Scans and
 * image loads finish later, so waitFor advances the main looper until the result arrives. The scan
 * model is also called directly through a future-backed callback, and the loading view's
 * hide-and-reshow cycle is checked.
 */
package com.seltalia.wisdomclean.ui.activitys.clean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.FileScanModel;
import com.seltalia.wisdomclean.mvp.model.Image;
import com.seltalia.wisdomclean.ui.activitys.DuplicateActivity;
import com.seltalia.wisdomclean.ui.activitys.PreviewActivity;
import com.seltalia.wisdomclean.ui.activitys.VipActivity;
import com.seltalia.wisdomclean.ui.widgets.CleanLoadingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import media.MediaStoreStub;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class CleanListsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates a file of exactly size bytes under external storage, making parent folders first so
     * nested paths such as DCIM/Camera work; only its name, size and modification time matter to
     * the screens.
     */
    static File make(String name, long size, long modified) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        f.setLastModified(modified);
        return f;
    }

    /** A real picture of one colour, padded to the given size. */
    static File picture(String name, long size, long modified, int rgb) throws Exception {
        // make supplies the empty file and its folders; ImageIO then writes a 16×16 image in the
        // format named by the extension, so image loaders can decode it.
        File f = make(name, 0, 0);
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", f);
        // setLength fixes the length at exactly size whatever the encoder wrote, so totals are
        // predictable: 2048 + 1024 bytes reads as 3.0KB.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Polls up to 200 times. Each pass advances the main looper by 50 ms of clock time and sleeps
     * 5 ms of real time so background threads can post results. That allows about 10 seconds of
     * looper time before the final assertion fails.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RecyclerView.ViewHolder row(Activity a, int listId, int position) {
        RecyclerView rv = a.findViewById(listId);
        // Idling first runs pending layout, since findViewHolderForAdapterPosition returns null
        // for a position that hasn't been laid out.
        shadowOf(getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position);
    }

    @Before
    public void setUp() {
        MediaStoreStub.install();
    }

    /**
     * Two pictures with different timestamps plus a text file. Only the pictures are listed,
     * newest first, so row 0 is new.jpg (2048 bytes) and row 1 is old.png (1024 bytes).
     */
    private AlbumCleanActivity album() throws Exception {
        picture("DCIM/Camera/new.jpg", 2048, 2_000_000_000L, 0xFF0000);
        picture("DCIM/Camera/old.png", 1024, 1_000_000_000L, 0x0000FF);
        make("Download/notes.txt", 100, 1_000_000_000L);
        return Robolectric.buildActivity(AlbumCleanActivity.class).setup().get();
    }

    @Test
    public void albumSelectAllCancelGateAndPreview() throws Exception {
        AlbumCleanActivity a = album();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recyclerview_album)).getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            ImageView cell = row(a, R.id.recyclerview_album, i).itemView.findViewById(R.id.iv_item_album);
            // Thumbnails load asynchronously, so each cell is polled until its drawable is set.
            waitFor(() -> cell.getDrawable() != null);
        }
        a.findViewById(R.id.tv_right).performClick();
        assertEquals("已选中2项", text(a, R.id.tv_title));
        assertEquals("取消全选", text(a, R.id.tv_right));
        // Both selected: 2048 + 1024 = 3072 bytes, shown as 3.0KB.
        assertEquals("删除(3.0KB)", text(a, R.id.btn_clean));
        a.findViewById(R.id.btn_clean).performClick();
        // Without a member session the delete button opens the VIP screen instead of deleting.
        assertEquals(VipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.tv_right).performClick();
        assertEquals("相册清理", text(a, R.id.tv_title));
        assertEquals("删除(0KB)", text(a, R.id.btn_clean));

        row(a, R.id.recyclerview_album, 0).itemView.findViewById(R.id.iv_item_album).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        Image image = preview.getParcelableExtra("image");
        assertTrue(image.getPath().endsWith("new.jpg"));
        // The preview receives both the file path and a content URI.
        assertEquals("content", image.getUri().getScheme());
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        waitFor(() -> ((ImageView) p.findViewById(R.id.pv_preview)).getDrawable() != null);
        p.findViewById(R.id.pv_preview).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void memberDeletesExactlyTheSelectedImages() throws Exception {
        // Signed in as a member, so the delete button really deletes.
        Session.signInAsMember();
        AlbumCleanActivity a = album();
        // Row 1 is old.png, so selecting it alone totals 1024 bytes, shown as 1.0KB.
        row(a, R.id.recyclerview_album, 1).itemView.findViewById(R.id.cb_item).performClick();
        assertEquals("删除(1.0KB)", text(a, R.id.btn_clean));
        a.findViewById(R.id.btn_clean).performClick();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/old.png").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/new.jpg").exists());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recyclerview_album)).getAdapter().getItemCount());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is a media-scanner request for the deleted path.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).getData().getPath().endsWith("old.png"));
    }

    @Test
    public void duplicateOpensMultiCleanWithEachKind() {
        DuplicateActivity d = Robolectric.buildActivity(DuplicateActivity.class).setup().get();
        // The two arrays line up by index. Every kind row must start the list screen with its kind
        // name under the extra key "VIDEO".
        int[] rows = {R.id.ll_kind_audio, R.id.ll_kind_video, R.id.ll_kind_apk, R.id.ll_kind_zip, R.id.ll_kind_others};
        String[] kinds = {"AUDIO", "VIDEO", "APK", "ZIP", "OTHERS"};
        for (int i = 0; i < rows.length; i++) {
            d.findViewById(rows[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(MultiCleanActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(kinds[i], next.getStringExtra("VIDEO"));
        }
    }

    /**
     * Builds the list screen for one kind and waits until the asynchronous scan has filled exactly
     * expectedRows rows; any other count keeps waiting and then fails in waitFor.
     */
    private MultiCleanActivity multi(String kind, int expectedRows) throws Exception {
        MultiCleanActivity m = Robolectric.buildActivity(MultiCleanActivity.class,
                new Intent(app, MultiCleanActivity.class).putExtra("VIDEO", kind)).setup().get();
        RecyclerView rv = m.findViewById(R.id.recyclerview_multi);
        waitFor(() -> rv.getAdapter().getItemCount() == expectedRows);
        return m;
    }

    @Test
    public void archivesSortedDeleteSelectedAndOpenThroughFileProvider() throws Exception {
        make("Download/small.zip", 2048, 1_000_000_000L);
        make("Download/big.7z", 8192, 1_000_000_000L);
        make("Download/notes.txt", 100, 1_000_000_000L);
        // Only the .zip and .7z files count as archives, so the text file is left out and 2 rows
        // are expected.
        MultiCleanActivity m = multi("ZIP", 2);
        RecyclerView.ViewHolder first = row(m, R.id.recyclerview_multi, 0);
        // Rows are sorted by size, largest first: big.7z at 8192 bytes comes before small.zip at
        // 2048.
        assertEquals("big.7z", ((TextView) first.itemView.findViewById(R.id.tv_item_multi_name)).getText().toString());

        first.itemView.findViewById(R.id.iv_item_multi).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent carries a URI under the app's FileProvider authority, whose path still
        // ends with the file's relative path.
        assertEquals("com.seltalia.wisdomclean.fileprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("Download/big.7z"));

        row(m, R.id.recyclerview_multi, 1).itemView.findViewById(R.id.cb_item).performClick();
        // Row 1 is small.zip, 2048 bytes, so the total reads 2.0KB.
        assertEquals("删除(2.0KB)", text(m, R.id.btn_clean));
        m.findViewById(R.id.btn_clean).performClick();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/small.zip").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/big.7z").exists());
        assertEquals(1, ((RecyclerView) m.findViewById(R.id.recyclerview_multi)).getAdapter().getItemCount());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void apkListTakesOnlyApkFiles() throws Exception {
        // A .zip of the same size sits beside the .apk, to show the APK list filters by extension
        // and not by size.
        make("Download/game.apk", 4096, 1_000_000_000L);
        make("Download/pack.zip", 4096, 1_000_000_000L);
        MultiCleanActivity m = multi("APK", 1);
        RecyclerView.ViewHolder first = row(m, R.id.recyclerview_multi, 0);
        assertEquals("game.apk", ((TextView) first.itemView.findViewById(R.id.tv_item_multi_name)).getText().toString());
        first.itemView.findViewById(R.id.iv_item_multi).performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void audioListSelectAllAndCancel() throws Exception {
        make("Music/a.mp3", 1024, 1_000_000_000L);
        make("Music/b.mp3", 2048, 1_000_000_000L);
        make("Movies/c.mp4", 4096, 1_000_000_000L);
        MultiCleanActivity m = multi("AUDIO", 2);
        // Only the two .mp3 files are listed; the .mp4 is left out of the audio kind.
        assertEquals("音乐清理", text(m, R.id.tv_title));
        m.findViewById(R.id.tv_right).performClick();
        assertEquals("已选中2项", text(m, R.id.tv_title));
        assertEquals("删除(3.0KB)", text(m, R.id.btn_clean));
        m.findViewById(R.id.tv_right).performClick();
        assertEquals("音乐清理", text(m, R.id.tv_title));
        assertEquals("删除(0KB)", text(m, R.id.btn_clean));
    }

    @Test
    public void othersListOnlyFilesOverTenMegabytesLargestFirst() throws Exception {
        // Exactly 10 MiB is left out while 11 and 12 MiB are kept, so the size limit is strictly
        // greater than 10 × 1024 × 1024 bytes; that gives 2 rows with twelve.iso first.
        make("Download/ten.bin", 10 * 1024 * 1024, 1_000_000_000L);
        make("Download/eleven.bin", 11 * 1024 * 1024, 1_000_000_000L);
        make("Download/twelve.iso", 12 * 1024 * 1024, 1_000_000_000L);
        MultiCleanActivity m = multi("OTHERS", 2);
        assertEquals("twelve.iso", ((TextView) row(m, R.id.recyclerview_multi, 0).itemView
                .findViewById(R.id.tv_item_multi_name)).getText().toString());
    }

    /**
     * Turns the callback-based scan into a blocking call. The callback completes the future with
     * its list, and get waits at most 10 seconds, so a scan that never answers fails with a
     * timeout instead of hanging.
     */
    private static List<String> scan(Consumer<FileScanModel.ScanCallback> start) throws Exception {
        CompletableFuture<List<String>> result = new CompletableFuture<>();
        start.accept(result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void scansKeepTheirOwnResultsAndAnswerWithoutStorage() throws Exception {
        make("Download/a.zip", 100, 1_000_000_000L);
        make("Download/b.apk", 100, 1_000_000_000L);
        // The zip result is taken before the apk scan runs and checked after it. A later scan must
        // not change a list that was already delivered.
        List<String> zips = scan(cb -> FileScanModel.INSTANCE.scanByExtensions(cb, "zip"));
        assertEquals(1, scan(cb -> FileScanModel.INSTANCE.scanByExtensions(cb, "apk")).size());
        assertEquals(1, zips.size());
        assertTrue(zips.get(0).endsWith("a.zip"));

        // Pointing external storage at a folder that was never created stands for missing storage.
        // Both scans must still call back, with empty lists.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "unmounted").toPath());
        assertTrue(scan(FileScanModel.INSTANCE::scanOthers).isEmpty());
        assertTrue(scan(cb -> FileScanModel.INSTANCE.scanByExtensions(cb, "zip")).isEmpty());
    }

    @Test
    public void loadingSkipsToItsEndAndShowsAgain() {
        CleanLoadingView loading = new CleanLoadingView(app);
        loading.showLoading();
        // Idling after delayLoading lets the view finish and hide. A later showLoading must make
        // it visible again.
        loading.delayLoading();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());
        loading.showLoading();
        assertEquals(View.VISIBLE, loading.getVisibility());
    }
}
