/*
 * Keeps one process-wide token that is null until setToken first runs, with each later call
 * overwriting it.
 */
package unnamed

// The latest FCM token.
object FcmTokenHolder {
    private var token: String? = null

    fun setToken(token: String) {
        this.token = token
    }

    fun getToken() = token
}
