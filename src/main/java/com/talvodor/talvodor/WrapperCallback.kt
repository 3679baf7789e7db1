/*
 * Settles a file-picker method result from one callback value, chosen by classId: 0 succeeds at
 * once with a Boolean, 1 posts the scanner start parameters and any other id posts the value as an
 * Exception.
 */
package com.talvodor.talvodor

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import dev.steenbakker.mobile_scanner.objects.MobileScannerStartParameters

import androidx.work.impl.`Processor$$ExternalSyntheticLambda2`

class WrapperCallback(
  private val wrapper: MethodResultWrapper,
  private val classId: Int
) : (Any?) -> Unit {
  override fun invoke(o: Any?) {
    when (classId) {
      0 -> wrapper.success(o as Boolean)
      1 -> {
        val result = o as MobileScannerStartParameters
        // Both posting branches go through a main-looper Handler, so the wrapper is reached on the
        // UI thread whatever thread invoked this.
        android.os.Handler(android.os.Looper.getMainLooper()).post(
          `Processor$$ExternalSyntheticLambda2`(wrapper, 25, result)
        )
      }
      else -> {
        val e = o as Exception
        android.os.Handler(android.os.Looper.getMainLooper()).post(
          `CardMedia$$ExternalSyntheticLambda9`(e, wrapper)
        )
      }
    }
  }
}
