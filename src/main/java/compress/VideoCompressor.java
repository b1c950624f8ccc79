/*
 * compressVideo posts onStart, runs one instance on a worker thread, and then posts onComplete
 * with the result of run, or false on any exception. run feeds the samples of the first video
 * track through a decoder and rescales each decoded frame in software into a byte array in the
 * encoder's YUV layout. It queues that frame to an encoder, and drain writes the encoder's output
 * to the muxer. readDecoderFormat keeps the decoder geometry in fields. findEncoder fixes
 * outColor, so it must run before the output format is built.
 */
package compress;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * Transcodes the video track of a file to an H.264 MP4 of the given size and bit rate
 * (MediaExtractor -> decoder -> scaled YUV frames -> encoder -> MediaMuxer), on a worker thread.
 * The listener hears onStart, onProgress (0..100) and onComplete(success) on the main thread.
 */
public class VideoCompressor {

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, since the value is in microseconds, so the loop keeps
     * cycling between decoder and encoder instead of blocking on either.
     */
    private static final long TIMEOUT_US = 10000;

    public interface CompressListener {
        void onStart();

        void onComplete(boolean finish);

        void onProgress(float percent);
    }

    public static void compressVideo(final String srcPath, final String destPath, final int width,
                                     final int height, final int bitRate, final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // onStart is posted before the thread starts, and the handler runs posts in order, so
        // onStart always comes before any progress or completion callback.
        main.post(listener::onStart);
        new Thread(() -> {
            boolean ok;
            try {
                ok = new VideoCompressor(srcPath, destPath, width, height, bitRate, main, listener).run();
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            final boolean result = ok;
            main.post(() -> listener.onComplete(result));
        }, "VideoCompressor").start();
    }

    private final String srcPath, destPath;
    private final int outWidth, outHeight, bitRate;
    private final Handler main;
    private final CompressListener listener;
    /**
     * These are set from the track format and then overwritten whenever the decoder reports its
     * own output format, which may add a stride, a slice height and a colour format.
     */
    private int inWidth, inHeight, inStride, inSliceHeight, inColor;
    private int outColor;
    /**
     * Stays 0 when the track has no duration, which turns off progress reporting.
     */
    private long durationUs;

    private VideoCompressor(String srcPath, String destPath, int width, int height, int bitRate,
                            Handler main, CompressListener listener) {
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.outWidth = width;
        this.outHeight = height;
        this.bitRate = bitRate;
        this.main = main;
        this.listener = listener;
    }

    private boolean run() throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null, encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with video/ is transcoded; audio and
                // other tracks do not reach the output.
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) return false;
            extractor.selectTrack(track);
            MediaFormat inFormat = extractor.getTrackFormat(track);
            durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            readDecoderFormat(inFormat);

            MediaCodecInfo encoderInfo = findEncoder();
            if (encoderInfo == null) return false;
            MediaFormat outFormat = MediaFormat.createVideoFormat(MIME, outWidth, outHeight);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, outColor);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // Keeps the source frame rate, or 30 when it is unknown. The I-frame interval is in
            // seconds, so the encoder makes one key frame per second.
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, inFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createByCodecName(encoderInfo.getName());
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, null, null, 0);
            decoder.start();
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, decodeDone = false;
            int[] muxTrack = {-1};
            // Holds one YUV 4:2:0 frame at the output size: full-size luma plus two quarter-size
            // chroma planes. For 640x360 that is 230400 + 115200 = 345600 bytes. The same array is
            // reused for every frame.
            byte[] frame = new byte[outWidth * outHeight * 3 / 2];
            // Each pass feeds at most one sample to the decoder, moves at most one decoded frame
            // to the encoder and drains one encoder output. The loop ends only when drain sees end
            // of stream, or when an exception is thrown.
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued instead.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Picks up the decoder's real stride, slice height and colour format
                        // before the first frame is scaled.
                        readDecoderFormat(decoder.getOutputFormat());
                    } else if (out >= 0) {
                        // eos and pts are copied out now because drain reuses the same BufferInfo
                        // and overwrites it.
                        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        long pts = info.presentationTimeUs;
                        if (info.size > 0) {
                            scale(decoder.getOutputBuffer(out), frame);
                        }
                        decoder.releaseOutputBuffer(out, false);
                        // Empty buffers that are not the last one are skipped. The last one passes
                        // even when it is empty, so the encoder gets its end of stream.
                        if (info.size > 0 || eos) {
                            int encIn;
                            // While the encoder has no free input buffer, draining its output
                            // frees buffers. If that drain meets end of stream, the run ends with
                            // success.
                            while ((encIn = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                                if (drain(encoder, muxer, info, muxTrack)) return true;
                            }
                            ByteBuffer buf = encoder.getInputBuffer(encIn);
                            buf.clear();
                            if (eos) {
                                // The end-of-stream flag reaches the encoder with the last decoded
                                // timestamp and no data, and decodeDone stops further decoder
                                // reads.
                                encoder.queueInputBuffer(encIn, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                decodeDone = true;
                            } else {
                                buf.put(frame);
                                encoder.queueInputBuffer(encIn, 0, frame.length, pts, 0);
                                progress(pts);
                            }
                        }
                    }
                }
                if (drain(encoder, muxer, info, muxTrack)) return true;
            }
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (IllegalStateException ignored) {
                    // never started: no frame came out
                }
                muxer.release();
            }
        }
    }

    /** Takes one encoder output into the muxer; true once the end of stream came out. */
    private boolean drain(MediaCodec encoder, MediaMuxer muxer, MediaCodec.BufferInfo info, int[] muxTrack) {
        int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The encoder reports its format once, before any data. The track is added and the
            // muxer started at that point, which must happen before any writeSampleData.
            muxTrack[0] = muxer.addTrack(encoder.getOutputFormat());
            muxer.start();
        } else if (out >= 0) {
            ByteBuffer data = encoder.getOutputBuffer(out);
            // Codec-config buffers are dropped because the track format already carries them; data
            // that arrives before a track exists is dropped too.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxTrack[0] >= 0) {
                data.position(info.offset).limit(info.offset + info.size);
                muxer.writeSampleData(muxTrack[0], data, info);
            }
            encoder.releaseOutputBuffer(out, false);
            return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        return false;
    }

    private void progress(long ptsUs) {
        if (durationUs <= 0) return;
        // A timestamp 5 s into a 20 s track gives 25. The cap keeps late timestamps at 100.
        final float percent = Math.min(100f, ptsUs * 100f / durationUs);
        main.post(() -> listener.onProgress(percent));
    }

    private void readDecoderFormat(MediaFormat f) {
        inWidth = f.getInteger(MediaFormat.KEY_WIDTH);
        inHeight = f.getInteger(MediaFormat.KEY_HEIGHT);
        // Without a stride or a slice height, the rows are taken as packed: the stride equals the
        // width and the slice height equals the height. Planar layout is assumed when the format
        // names no colour.
        inStride = f.containsKey(MediaFormat.KEY_STRIDE) ? f.getInteger(MediaFormat.KEY_STRIDE) : inWidth;
        inSliceHeight = f.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? f.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : inHeight;
        inColor = f.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? f.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /** An AVC encoder taking planar or semi-planar YUV 4:2:0 in byte buffers. */
    private MediaCodecInfo findEncoder() {
        // The first listed AVC encoder that accepts planar or semi-planar input wins. Its colour
        // format becomes outColor as a side effect, and null makes run return false before any
        // codec is created.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME)) continue;
                for (int color : info.getCapabilitiesForType(MIME).colorFormats) {
                    if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            || color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        outColor = color;
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /** Nearest-neighbour scale of one decoded frame into the encoder's size and layout. */
    private void scale(ByteBuffer src, byte[] dst) {
        // All offsets count from the buffer's position and use absolute get calls, so the position
        // never moves.
        int base = src.position();
        boolean inPlanar = inColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        boolean outPlanar = outColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        // Luma reads step by inStride, not inWidth, because decoded rows may be padded.
        int ySize = outWidth * outHeight, inYSize = inStride * inSliceHeight;
        int inChromaStride = inPlanar ? inStride / 2 : inStride;
        // Planar input has a U plane of half-stride rows, followed by V after inSliceHeight/2 such
        // rows. Semi-planar input has one interleaved plane with V one byte after U, hence step 2.
        int inUOffset = inYSize, inVOffset = inPlanar ? inYSize + inChromaStride * (inSliceHeight / 2) : inYSize + 1;
        int step = inPlanar ? 1 : 2;
        for (int y = 0; y < outHeight; y++) {
            // Nearest-neighbour mapping by integer division: scaling 1920x1080 into 960x540,
            // output row 10 and column 5 read source row 20 and column 10.
            int sy = y * inHeight / outHeight;
            for (int x = 0; x < outWidth; x++) {
                dst[y * outWidth + x] = src.get(base + sy * inStride + x * inWidth / outWidth);
            }
        }
        int cw = outWidth / 2, ch = outHeight / 2;
        for (int y = 0; y < ch; y++) {
            int sy = y * (inHeight / 2) / ch;
            for (int x = 0; x < cw; x++) {
                int sx = (x * (inWidth / 2) / cw) * step;
                byte u = src.get(base + inUOffset + sy * inChromaStride + sx);
                byte v = src.get(base + inVOffset + sy * inChromaStride + sx);
                // Planar output writes a U plane of cw by ch, then V after ySize/4 bytes.
                // Semi-planar output writes UV pairs in rows of outWidth bytes.
                if (outPlanar) {
                    dst[ySize + y * cw + x] = u;
                    dst[ySize + ySize / 4 + y * cw + x] = v;
                } else {
                    dst[ySize + y * outWidth + 2 * x] = u;
                    dst[ySize + y * outWidth + 2 * x + 1] = v;
                }
            }
        }
    }
}
