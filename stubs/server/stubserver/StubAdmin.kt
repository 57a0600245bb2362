// Client for the stub server's admin endpoints, written for the app's tests. It goes over HTTPS
// like the app does, so tests reach the same state whichever class loader started StubServer.
// request also lets a test act as a second device against the access and call API.
package stubserver

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object StubAdmin {
    const val BASE = "https://${StubState.API_HOST}"

    /** Issues a personal code that at most limit devices can activate. */
    fun issueCode(limit: Int = 1): String = admin("codes", JSONObject().put("limit", limit)).getString("code")

    /** Sets every device of code, or the device of token, to pending, active, revoked or expired; returns how many changed. */
    fun setState(state: String, code: String? = null, token: String? = null): Int =
        admin("state", JSONObject().put("state", state).put("code", code).put("token", token)).getInt("changed")

    /** How long newly activated devices stay pending; 0 makes them active at once. */
    fun setPendingMs(ms: Long) { admin("pending", JSONObject().put("ms", ms)) }

    /** "reality" or "ws", used by every profile served afterwards. */
    fun setTransport(transport: String) { admin("transport", JSONObject().put("transport", transport)) }

    /** The version GET /v1/app-update announces; size is the length of the file its url serves. */
    fun setAppUpdate(versionCode: Int, versionName: String, size: Long = 512 * 1024L) {
        admin("app-update", JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("size", size))
    }

    /** Forgets codes, devices, attempts, rooms and rings and restores the default settings. */
    fun reset() { admin("reset", JSONObject()) }

    /** One request to the stub, path starting with "/", e.g. "/access-api/v1/activate"; returns status and JSON body. */
    fun request(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val connection = URL("$BASE$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
                ?.toString(Charsets.UTF_8).orEmpty()
            return status to (try { JSONObject(text) } catch (_: JSONException) { JSONObject() })
        } finally {
            connection.disconnect()
        }
    }

    private fun admin(name: String, body: JSONObject): JSONObject {
        val (status, reply) = request("POST", "/stub-admin/$name", body)
        check(status == 200) { "stub-admin/$name answered $status $reply" }
        return reply
    }
}
