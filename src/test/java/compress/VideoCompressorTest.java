/*
 * Runs VideoCompressor.compressVideo end to end on Robolectric's shadow codecs, extractor and
 * muxer, then checks the listener's event order, the format the encoder was configured with and
 * the bytes written. A test first calls installCodecs and addClip to set up the fake device and
 * source, then compress, which blocks in Session.await until a complete event arrives. The events
 * list belongs to the test instance, so each test sees only its own callbacks. The failure tests
 * leave out one piece of that setup each and expect onStart followed by complete false.
 */
package compress;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertEquals;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Surface;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import testutil.Session;

/**
 * Robolectric has no real H.264 codecs, so the transcode runs through its shadow codecs in byte-buffer
 * mode: a stand-in decoder turns each 4-byte sample into a 32x64 I420 frame of that sample's value,
 * the compressor scales it to 540x960 NV12, a stand-in encoder keeps every 1000th byte (778 a frame),
 * and the shadow muxer writes the encoded samples as they are (no MP4 boxes). The shadow extractor
 * has no sample times, so progress stays at 0 here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {

    /** Installs the stand-in device codecs; each encoder configuration lands in configured. */
    public static void installCodecs(List<MediaFormat> configured) {
        // The only encoder offers just YUV420SemiPlanar (NV12) at 540x960, so the compressor must
        // pick that colour format, which the first test asserts.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 540, 960))
                        .setColorFormats(new int[] {COLOR_FormatYUV420SemiPlanar}).build()).build());
        // Input buffers hold 4 bytes, one sample each; each output is 32*64*3/2 = 3072 bytes: 2048
        // luma bytes plus two 512-byte chroma planes of a 32x64 I420 frame.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4, 32 * 64 * 3 / 2, (in, out) -> {
            if (in.hasRemaining()) {
                // Only the first byte is read; because every sample repeats one value, that value
                // fills the whole frame.
                byte v = in.get();
                while (out.hasRemaining()) out.put(v);
            }
        }));
        // An input buffer holds one 540x960 NV12 frame of 540*960*3/2 = 777600 bytes; the
        // 1024-byte output easily holds the 778 bytes kept.
        ShadowMediaCodec.addEncoder("fake.avc.encoder", new ShadowMediaCodec.CodecConfig(540 * 960 * 3 / 2, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Absolute reads leave the buffer's position alone; indices 0, 1000, ...,
                        // 777000 give 778 bytes for a full frame.
                        for (int i = in.position(); i < in.limit(); i += 1000) out.put(in.get(i));
                    }

                    // Records every format passed to configure, so the test can read back width,
                    // height, bit rate and colour format.
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
    }

    /** A clip on the external storage whose video track holds these 4-byte samples. */
    public static File addClip(String name, byte[] samples) throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File clip = new File(movies, name);
        Files.write(clip.toPath(), samples);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 32, 64);
        // KEY_DURATION is in microseconds, so the clip claims 0.1 s.
        format.setLong(MediaFormat.KEY_DURATION, 100000);
        // The track is keyed by the file path, so the compressor's setDataSource on that same path
        // finds these samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, samples);
        return clip;
    }

    private final List<String> events = new ArrayList<>();

    private void compress(File src, File dest) throws Exception {
        // 31104000 = 540*960*60, and the test expects the encoder format to carry exactly this bit
        // rate.
        VideoCompressor.compressVideo(src.getPath(), dest.getPath(), 540, 960, 31104000,
                new VideoCompressor.CompressListener() {
                    public void onStart() { events.add("start"); }

                    public void onComplete(boolean finish) { events.add("complete " + finish); }

                    public void onProgress(float percent) { events.add("progress"); }
                });
        // Idles the main looper until some complete event is recorded, whether it reports true or
        // false.
        Session.await(() -> events.toString().contains("complete"));
    }

    @Test
    public void transcodesEveryFrameToTheGivenSizeAndBitRate() throws Exception {
        List<MediaFormat> configured = new ArrayList<>();
        installCodecs(configured);
        File src = addClip("clip.mp4", new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3});
        File dest = new File(src.getParentFile(), "out.mp4");
        compress(src, dest);
        // Three samples become three frames, each reported by one progress event.
        assertEquals("[start, progress, progress, progress, complete true]", events.toString());
        MediaFormat f = configured.get(0);
        assertEquals(540, f.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(960, f.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(31104000, f.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(COLOR_FormatYUV420SemiPlanar, f.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        byte[] out = Files.readAllBytes(dest.toPath());
        // Each of the three frames adds 778 bytes, which the muxer writes back to back.
        assertEquals(3 * 778, out.length);
        // Frame order is kept: byte 0 comes from sample value 1, byte 778 starts the second frame
        // (2), and the last byte belongs to the third (3).
        assertEquals(1, out[0]);
        assertEquals(2, out[778]);
        assertEquals(3, out[out.length - 1]);
    }

    @Test
    public void unreadableSourceCompletesWithFalse() throws Exception {
        // Codecs are installed so that only the source can fail; no extractor track is registered
        // for these three bytes.
        installCodecs(new ArrayList<>());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File src = new File(movies, "broken.mp4");
        Files.write(src.toPath(), new byte[] {0, 1, 2});
        compress(src, new File(movies, "out.mp4"));
        assertEquals("[start, complete false]", events.toString());
    }

    @Test
    public void noUsableEncoderCompletesWithFalse() throws Exception {
        // Without installCodecs there is no encoder to configure, so compression ends with false
        // right after onStart.
        File src = addClip("clip.mp4", new byte[] {1, 1, 1, 1});
        compress(src, new File(src.getParentFile(), "out.mp4"));
        assertEquals("[start, complete false]", events.toString());
    }
}
