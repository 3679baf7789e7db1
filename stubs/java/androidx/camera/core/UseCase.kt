/* Stand-in for CameraX's UseCase: its own configuration, merged over the camera's defaults. */
package androidx.camera.core

import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.UseCaseConfig

open class UseCase(val config: UseCaseConfig) {
    /** Camera defaults first, then this use case's options, then the extended ones; later wins. */
    fun mergeConfigs(
        cameraInfo: CameraInfoInternal,
        extendedConfig: UseCaseConfig?,
        cameraDefaultConfig: UseCaseConfig?,
    ): UseCaseConfig = UseCaseConfig(
        cameraDefaultConfig?.options.orEmpty() + config.options + extendedConfig?.options.orEmpty()
    )
}
