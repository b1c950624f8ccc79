// A small stand-in for the SVGAPlayer-Android library (com.github.yyued:SVGAPlayer-Android), which is not served here.
package com.opensource.svgaplayer;

/** The parsed animation: here the bytes of the .svga file. */
public class SVGAVideoEntity {
    /**
     * Holds only the raw, undecoded file bytes; the real entity holds the parsed sprites and
     * frames.
     */
    final byte[] data;

    public SVGAVideoEntity(byte[] data) {
        this.data = data;
    }
}
