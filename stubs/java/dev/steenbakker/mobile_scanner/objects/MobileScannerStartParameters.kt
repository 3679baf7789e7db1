/* Stand-in for mobile_scanner's MobileScannerStartParameters: what a started camera preview reports. */
package dev.steenbakker.mobile_scanner.objects

data class MobileScannerStartParameters(
    val width: Double,
    val height: Double,
    val hasFlashUnit: Boolean,
    val id: Long,
    val numberOfCameras: Int,
)
