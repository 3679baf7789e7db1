/* Stand-in for the capture-request listener CameraX's EvCompImpl registers for one exposure change. */
package androidx.camera.camera2.compat;

public final class EvCompImpl$applyAsync$3 {
    public final int exposureIndex;

    public EvCompImpl$applyAsync$3(int exposureIndex) {
        this.exposureIndex = exposureIndex;
    }
}
