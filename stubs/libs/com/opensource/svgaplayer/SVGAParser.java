// A small stand-in for the SVGAPlayer-Android library (com.github.yyued:SVGAPlayer-Android), which is not served here.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reads an .svga file from the assets and answers on the main thread. */
public class SVGAParser {

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Context context;

    public SVGAParser(Context context) {
        this.context = context;
    }

    public void parse(final String assetsName, final ParseCompletion callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SVGAVideoEntity entity = null;
                try (InputStream in = context.getAssets().open(assetsName)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // Any readable asset counts as success, even an empty one; the real parser
                    // decodes the SVGA format and calls onError for content it cannot decode.
                    entity = new SVGAVideoEntity(out.toByteArray());
                } catch (Exception e) {
                    entity = null;
                }
                final SVGAVideoEntity result = entity;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) callback.onComplete(result);
                        else callback.onError();
                    }
                });
            }
        }).start();
    }
}
