/* Stand-ins for CameraX's camera description and use-case configuration (a set of named options). */
package androidx.camera.core.impl

class CameraInfoInternal(val cameraId: String)

class UseCaseConfig(val options: Map<String, Any?>)
