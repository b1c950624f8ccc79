/*
 * Robolectric tests cover the video compress screen and its two tabs of three-column grids. One
 * grid holds every video the scan finds, the other the .mp4 files in the public Movies folder. The
 * video helper writes a zero-filled file and registers a duration for it. The grid helper waits
 * for an adapter to reach a count and then lays the list out so its cells exist. The tests cover
 * header styling, cell text, files with missing or failing metadata, surviving recreate, and
 * single listing after fragment views are rebuilt.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.FileManager;
import com.seltalia.wisdomclean.ui.fragment.LocalVideoFragment;
import com.seltalia.wisdomclean.ui.fragment.VideoCompressFragment;
import com.seltalia.wisdomclean.utils.FileSizeFormatter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import media.MediaStoreStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class VedioCompressActivityTest {

    /**
     * Creates the parent folders, writes size zero bytes and registers 65000 ms, which cells show
     * as 01:05 (65 s is 1 min 5 s).
     */
    static File video(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_DURATION, "65000");
        return f;
    }

    static RecyclerView grid(VedioCompressActivity a, int id, int count) {
        RecyclerView rv = a.findViewById(id);
        // Waits on the count first, since the lists fill asynchronously.
        Session.await(() -> rv.getAdapter().getItemCount() == count);
        // Measuring with 0 specs and then laying out at 1080 by 1920 binds the visible cells, so
        // getChildAt returns them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void listsAllVideosAndTheMoviesMp4sInTwoTabs() throws Exception {
        MediaStoreStub.install();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        video(movies, "a.mp4", 1000);
        video(movies, "b.MP4", 3000);
        video(movies, "c.mkv", 10);
        video(camera, "d.mp4", 20);
        video(camera, "e.mkv", 30);
        List<String> found = new ArrayList<>();
        // The scan finds five files across both folders and both extensions, which becomes the
        // expected count for the all-videos grid.
        FileManager.scanVideoFiles(RuntimeEnvironment.getApplication(), list -> list.forEach(f -> found.add(f.path)));
        assertEquals(5, found.size());
        ActivityController<VedioCompressActivity> c = Robolectric.buildActivity(VedioCompressActivity.class).setup();
        VedioCompressActivity a = c.get();

        int mint = ContextCompat.getColor(a, R.color.main_mints);
        assertEquals(mint, ((ColorDrawable) a.findViewById(R.id.headerContainer).getBackground()).getColor());
        assertEquals(View.GONE, a.findViewById(R.id.line).getVisibility());
        TextView title = a.findViewById(R.id.tv_title);
        assertEquals("视频压缩", title.getText().toString());
        // The title is drawn in opaque white on the mint header.
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        TabLayout tabs = a.findViewById(R.id.tab_vediocom);
        assertEquals(2, tabs.getTabCount());
        assertEquals(a.getString(R.string.tab_fragment_app_yes), tabs.getTabAt(0).getText().toString());
        assertEquals(a.getString(R.string.tab_fragment_app_no), tabs.getTabAt(1).getText().toString());

        RecyclerView all = grid(a, R.id.recyclerview_vedioleft, found.size());
        assertEquals(3, ((GridLayoutManager) all.getLayoutManager()).getSpanCount());
        // The local grid holds only a.mp4 and b.MP4: the extension match ignores case, .mkv files
        // are left out and DCIM/Camera is not listed.
        RecyclerView local = grid(a, R.id.recyclerview_vedioright, 2);
        assertEquals(3, ((GridLayoutManager) local.getLayoutManager()).getSpanCount());
        // Cells go into a set because their order is not checked; each pairs the 01:05 time with
        // the formatted size.
        Set<String> cells = new HashSet<>();
        for (int i = 0; i < local.getChildCount(); i++) {
            View cell = local.getChildAt(i);
            cells.add(((TextView) cell.findViewById(R.id.tv_item_multi_time)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.tv_item_multi_size)).getText());
        }
        assertEquals(Set.of("01:05 " + FileSizeFormatter.INSTANCE.format(1000),
                "01:05 " + FileSizeFormatter.INSTANCE.format(3000)), cells);

        // After recreate exactly two of these fragment types remain, so the restored ones are not
        // joined by fresh copies.
        c.recreate();
        a = c.get();
        assertEquals(2, a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoCompressFragment || f instanceof LocalVideoFragment).count());
        grid(a, R.id.recyclerview_vedioright, 2);
        // The header's left icon finishes the screen.
        a.findViewById(R.id.iv_left_icon).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void moviesWithoutDurationOrUnreadableListWithZeroTime() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        video(movies, "a.mp4", 1000);
        // n.mp4 gets no registered metadata and x.mp4 a retriever that throws, next to a.mp4 with
        // its duration.
        File plain = new File(movies, "n.mp4");
        Files.write(plain.toPath(), new byte[10]);
        File broken = new File(movies, "x.mp4");
        Files.write(broken.toPath(), new byte[10]);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new RuntimeException("setDataSource failed"));
        VedioCompressActivity a = Robolectric.buildActivity(VedioCompressActivity.class).setup().get();
        // All three files are listed: neither the missing duration nor the exception drops a file.
        RecyclerView local = grid(a, R.id.recyclerview_vedioright, 3);
        List<String> times = new ArrayList<>();
        for (int i = 0; i < local.getChildCount(); i++) {
            times.add(((TextView) local.getChildAt(i).findViewById(R.id.tv_item_multi_time)).getText().toString());
        }
        // Sorting removes the dependence on cell order; both files without a readable duration
        // show 00:00.
        times.sort(null);
        assertEquals(List.of("00:00", "00:00", "01:05"), times);
    }

    @Test
    public void rebuiltViewsListEachVideoOnce() throws Exception {
        MediaStoreStub.install();
        video(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "a.mp4", 1000);
        VedioCompressActivity a = Robolectric.buildActivity(VedioCompressActivity.class).setup().get();
        grid(a, R.id.recyclerview_vedioleft, 1);
        grid(a, R.id.recyclerview_vedioright, 1);
        FragmentManager fm = a.getSupportFragmentManager();
        // Detaching and attaching each fragment rebuilds its views, which must not add the videos
        // a second time.
        for (Fragment f : fm.getFragments()) {
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
        }
        // The counter is an array so the anonymous observer can increment it.
        int[] changed = {0};
        List<RecyclerView.Adapter<?>> adapters = new ArrayList<>();
        for (int id : new int[] {R.id.recyclerview_vedioleft, R.id.recyclerview_vedioright}) {
            adapters.add(((RecyclerView) a.findViewById(id)).getAdapter());
            // Observers are registered after the rebuild, so only the reload's onChanged calls are
            // counted.
            adapters.get(adapters.size() - 1).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    changed[0]++;
                }
            });
        }
        // One onChanged per adapter means each reloaded once, and each then holds the single video
        // rather than a duplicate.
        Session.await(() -> changed[0] == 2);
        for (RecyclerView.Adapter<?> adapter : adapters) assertEquals(1, adapter.getItemCount());
    }
}
