/* Stand-in for WorkManager's Data: named values, serialised as their count, then each key and value. */
package androidx.work

import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class Data(val values: Map<String, Any?>) {
    companion object {
        fun toByteArrayInternalV1(data: Data): ByteArray {
            val bytes = ByteArrayOutputStream()
            ObjectOutputStream(bytes).use { out ->
                out.writeInt(data.values.size)
                for ((k, v) in data.values) {
                    out.writeUTF(k)
                    out.writeObject(v)
                }
            }
            return bytes.toByteArray()
        }
    }
}
