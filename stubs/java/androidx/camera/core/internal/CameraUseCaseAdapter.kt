/* Stand-in for CameraX's CameraUseCaseAdapter: only the pair of configs it records per use case. */
package androidx.camera.core.internal

import androidx.camera.core.impl.UseCaseConfig

class CameraUseCaseAdapter {
    class ConfigPair(@JvmField val mExtendedConfig: UseCaseConfig?, @JvmField val mCameraConfig: UseCaseConfig?)
}
