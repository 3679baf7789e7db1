/*
 * Stand-in for a class the shrinker merged under emoji2's EmojiProcessor name. Built with kind 17
 * it is media3's default request properties of an HTTP data source: header names and values.
 */
package androidx.emoji2.text

class EmojiProcessor(val kind: Int) {
    private val properties = HashMap<String, String>()

    @Synchronized
    fun set(name: String, value: String) {
        properties[name] = value
    }

    @Synchronized
    fun getSnapshot(): Map<String, String> = HashMap(properties)
}
