// A small stand-in for the ZXingLite library (com.king.zxing), which is not served here.
package com.king.zxing.camera.open;

/** Which way a camera faces. */
public enum CameraFacing {
    BACK,
    FRONT
}
