/*
 * Plays the person at the browser for the sign-in stand-in (BackendStandIn): opens the authorize
 * page the app launched, answers its consent form, and tells where the server sends the browser
 * next, i.e. the app's callback URL with the code or the error.
 */
package backend

import java.net.HttpURLConnection
import java.net.URL

object BrowserUser {

    /** The redirect Location after answering [authorizeUri]'s consent ([allow] or deny); null on an error page. */
    @JvmStatic
    fun consent(authorizeUri: String, allow: Boolean): String? {
        val page = URL(authorizeUri).openConnection() as HttpURLConnection
        if (page.responseCode != 200) return null
        val html = page.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        val request = Regex("name=\"request\" value=\"([^\"]+)\"").find(html)?.groupValues?.get(1) ?: return null
        val action = Regex("action=\"([^\"]+)\"").find(html)!!.groupValues[1]
        val answer = URL(URL(authorizeUri), action).openConnection() as HttpURLConnection
        answer.instanceFollowRedirects = false
        answer.requestMethod = "POST"
        answer.doOutput = true
        answer.outputStream.use { it.write("request=$request&decision=${if (allow) "allow" else "deny"}".toByteArray()) }
        return answer.getHeaderField("Location").also { answer.disconnect() }
    }
}
