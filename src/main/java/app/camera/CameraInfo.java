/*
 * Immutable holder pairing a Camera with its id, facing and orientation, all fixed in the
 * constructor; the id has no getter and is read only by toString.
 */
package app.camera;

import android.hardware.Camera;

import com.king.zxing.camera.open.CameraFacing;

public final class CameraInfo {

    private final int cameraId;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public CameraInfo(int cameraId, Camera camera, CameraFacing facing, int orientation) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }


    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        // With id 1 and orientation 270 this gives "Camera #1 : ", then the facing, a comma and
        // 270.
        return "Camera #" + cameraId + " : " + facing + ',' + orientation;
    }
}
