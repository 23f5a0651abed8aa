/*
 * STAND-IN for the card payment SDK's back end: the sign-in (OAuth 2) server with its user and
 * service look-ups, which cannot be had here. A small HTTP server on this machine's loopback
 * (JDK com.sun.net.httpserver) that issues and checks what the real one would:
 *   GET  /oauth/authorize        checks client id and redirect URI, shows the consent page (a form)
 *   POST /oauth/consent          the person's answer: a redirect to the registered callback URL with
 *                                a code and the state, or with error=access_denied
 *   POST /oauth/token            grant_type authorization_code (code, redirect_uri, client_id) or
 *                                refresh_token (refresh_token, client_id, optional narrower scope)
 *   POST /oauth/one-time-token   bearer; JSON {"client_id"}; a token for one use
 *   GET  /users/me/config        bearer; the user's data, with a hash of each part
 *   GET  /services/{name}        bearer; {"current":{"url"}} of a service in [services]
 *   POST /v1/payments            bearer with WRITE:PAYMENT; JSON {amount, reference {id, values},
 *                                cardData}: records the payment in [payments], prints it, answers
 *                                {id, approved}. Approved when the card data's amount= is the amount
 *                                asked and that lies within the account's card limits (minAmount..
 *                                maxAmount of its currency); else declined
 * Add an endpoint with handle("/path") { exchange -> ... }, using bearer(), form(), query(), json().
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class BackendStandIn private constructor(val port: Int) {

    /** What a token stands for: whose, for which app, which scopes, until when (epoch ms). */
    class Grant(val account: Account, val clientId: String, val scopes: Set<String>, val expiresAt: Long = Long.MAX_VALUE)

    /** A person's account: the data the user configuration is made of. */
    class Account(val userInfo: JSONObject, val transactionConfig: JSONObject)

    /** A payment the payments service answered. */
    class Payment(val id: String, val amount: Long, val referenceId: String, val approved: Boolean)

    private class Consent(val clientId: String, val redirectUri: String, val scopes: Set<String>, val state: String?)

    private class Code(val grant: Grant, val redirectUri: String, val issuedAt: Long = System.currentTimeMillis())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val consents = ConcurrentHashMap<String, Consent>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()

    val baseUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port/"

    /** Registered apps: client id to its redirect URI. */
    val clients = ConcurrentHashMap(mapOf(CLIENT_ID to REDIRECT_URL))

    /** Service name to the URL it answers at; each starts out here. */
    val services = ConcurrentHashMap(mapOf("users" to baseUrl, "payments" to baseUrl))

    /** Every payment asked for, in order. */
    val payments: MutableList<Payment> = CopyOnWriteArrayList()

    /** The person signed in at the browser, who consents. */
    @Volatile
    var account = newAccount()

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        handle("/oauth/authorize", ::authorize)
        handle("/oauth/consent", ::consent)
        handle("/oauth/token", ::token)
        handle("/oauth/one-time-token", ::oneTimeToken)
        handle("/users/me/config") { ex ->
            val grant = bearer(ex) ?: return@handle json(ex, 401, error("invalid_token"))
            json(ex, 200, JSONObject()
                .put("userInfo", grant.account.userInfo).put("userInfoHash", hash(grant.account.userInfo))
                .put("transactionConfig", grant.account.transactionConfig)
                .put("transactionConfigHash", hash(grant.account.transactionConfig)))
        }
        handle("/services/") { ex ->
            bearer(ex) ?: return@handle json(ex, 401, error("invalid_token"))
            val url = services[URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/services/"), "UTF-8")]
                ?: return@handle json(ex, 404, error("unknown_service"))
            json(ex, 200, JSONObject().put("current", JSONObject().put("url", url)))
        }
        handle("/v1/payments", ::payment)
    }

    /** Serves [path] (and below) with [handler]; an exception answers 500. */
    fun handle(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                json(ex, 500, error(e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    /** The grant of the request's unexpired bearer token, or null. */
    fun bearer(ex: HttpExchange): Grant? = ex.requestHeaders.getFirst("Authorization")
        ?.removePrefix("Bearer ")?.let { accessTokens[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }

    /** Ends a refresh token, as signing out elsewhere or an administrator would. */
    fun revoke(refreshToken: String) {
        refreshTokens.remove(refreshToken)
    }

    fun stop() {
        server.stop(0)
        running = null
    }

    private fun authorize(ex: HttpExchange) {
        val q = query(ex)
        val clientId = q["client_id"]
        val registered = clients[clientId ?: ""] ?: return page(ex, 400, "Unknown client.")
        val redirectUri = q["redirect_uri"]
        if (redirectUri != registered) return page(ex, 400, "This redirect URI is not registered for the client.")
        if (q["response_type"] != "code") return redirect(ex, redirectUri, "error" to "unsupported_response_type", "state" to q["state"])
        val id = newToken()
        val scopes = q["scope"].orEmpty().split(" ").filter { it.isNotEmpty() }.toSet()
        consents[id] = Consent(clientId!!, redirectUri, scopes, q["state"])
        page(ex, 200, "<p>$clientId asks to use the account of ${account.userInfo.getString("username")}" +
            " (${scopes.joinToString()}).</p><form method=\"post\" action=\"/oauth/consent\">" +
            "<input type=\"hidden\" name=\"request\" value=\"$id\">" +
            "<button name=\"decision\" value=\"allow\">Allow</button> <button name=\"decision\" value=\"deny\">Deny</button></form>")
    }

    private fun consent(ex: HttpExchange) {
        val form = form(ex)
        val consent = consents.remove(form["request"] ?: "") ?: return page(ex, 400, "No such sign-in request.")
        if (form["decision"] != "allow") return redirect(ex, consent.redirectUri, "error" to "access_denied", "state" to consent.state)
        val code = newToken()
        codes[code] = Code(Grant(account, consent.clientId, consent.scopes), consent.redirectUri)
        redirect(ex, consent.redirectUri, "code" to code, "state" to consent.state)
    }

    private fun token(ex: HttpExchange) {
        val form = form(ex)
        val clientId = form["client_id"]
        if (clientId == null || clients[clientId] == null) return json(ex, 401, error("invalid_client"))
        when (form["grant_type"]) {
            "authorization_code" -> {
                val code = codes.remove(form["code"] ?: "")
                if (code == null || code.grant.clientId != clientId || code.redirectUri != form["redirect_uri"] ||
                    System.currentTimeMillis() - code.issuedAt > 60_000
                ) return json(ex, 400, error("invalid_grant"))
                val refreshToken = newToken()
                refreshTokens[refreshToken] = code.grant
                issue(ex, code.grant, refreshToken)
            }
            "refresh_token" -> {
                val refreshToken = form["refresh_token"] ?: ""
                val grant = refreshTokens[refreshToken]?.takeIf { it.clientId == clientId }
                    ?: return json(ex, 400, error("invalid_grant"))
                val scopes = form["scope"]?.split(" ")?.filter { it.isNotEmpty() }?.toSet() ?: grant.scopes
                if (ALL_SCOPES !in grant.scopes && !grant.scopes.containsAll(scopes)) return json(ex, 400, error("invalid_scope"))
                issue(ex, Grant(grant.account, clientId, scopes), refreshToken)
            }
            else -> json(ex, 400, error("unsupported_grant_type"))
        }
    }

    private fun issue(ex: HttpExchange, grant: Grant, refreshToken: String) {
        val accessToken = newToken()
        accessTokens[accessToken] = Grant(grant.account, grant.clientId, grant.scopes, System.currentTimeMillis() + 3_600_000)
        json(ex, 200, JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
            .put("expires_in", 3600).put("refresh_token", refreshToken)
            .put("scope", grant.scopes.joinToString(" ")))
    }

    private fun oneTimeToken(ex: HttpExchange) {
        val grant = bearer(ex) ?: return json(ex, 401, error("invalid_token"))
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (ex.requestMethod != "POST" || body.optString("client_id") != grant.clientId) return json(ex, 400, error("invalid_request"))
        json(ex, 200, JSONObject().put("one_time_token", newToken()))
    }

    private fun payment(ex: HttpExchange) {
        val grant = bearer(ex) ?: return json(ex, 401, error("invalid_token"))
        if (ALL_SCOPES !in grant.scopes && "WRITE:PAYMENT" !in grant.scopes) return json(ex, 403, error("insufficient_scope"))
        if (ex.requestMethod != "POST") return json(ex, 405, error("invalid_request"))
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val amount = body.getLong("amount")
        val card = body.getString("cardData").split(";").associate { it.substringBefore('=') to it.substringAfter('=') }
        val limits = grant.account.transactionConfig.getJSONObject("configByCurrency")
            .getJSONObject(grant.account.userInfo.getString("currency")).getJSONObject("CARD")
        val approved = card["amount"]?.toLongOrNull() == amount && amount in limits.getLong("minAmount")..limits.getLong("maxAmount")
        val payment = Payment(newToken(), amount, body.getJSONObject("reference").getString("id"), approved)
        payments += payment
        println("backend stand-in: payment ${payment.id} of $amount for reference ${payment.referenceId}: " +
            if (approved) "approved" else "declined")
        json(ex, 200, JSONObject().put("id", payment.id).put("approved", approved))
    }

    private fun newToken() = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    private fun error(code: String) = JSONObject().put("error", code)

    private fun hash(json: JSONObject) =
        MessageDigest.getInstance("SHA-1").digest(json.toString().toByteArray()).joinToString("") { "%02x".format(it) }

    private fun redirect(ex: HttpExchange, to: String, vararg params: Pair<String, String?>) {
        val query = params.filter { it.second != null }.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        ex.responseHeaders.add("Location", to + (if ('?' in to) "&" else "?") + query)
        ex.sendResponseHeaders(302, -1)
    }

    private fun page(ex: HttpExchange, status: Int, body: String) =
        send(ex, status, "text/html; charset=utf-8", "<html><body>$body</body></html>")

    companion object {
        /** The port the SDK's setting zalsavel_backend_url (src/main/res/values/zalsavel_sdk.xml) names. */
        const val PORT = 18765
        const val CLIENT_ID = "templeapp-client"
        const val REDIRECT_URL = "templeapp://oauth/callback"
        const val ALL_SCOPES = "ALL:INTERNAL"

        @Volatile
        private var running: BackendStandIn? = null

        /** Starts the stand-in on [port], or gives the one this class loader already runs. */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun start(port: Int = PORT): BackendStandIn =
            running ?: BackendStandIn(port).also { it.server.start(); running = it }

        fun query(ex: HttpExchange) = decode(ex.requestURI.rawQuery)

        fun form(ex: HttpExchange) = decode(ex.requestBody.readBytes().toString(Charsets.UTF_8))

        fun json(ex: HttpExchange, status: Int, body: JSONObject) = send(ex, status, "application/json", body.toString())

        private fun send(ex: HttpExchange, status: Int, type: String, body: String) {
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        private fun decode(text: String?): Map<String, String> = text.orEmpty().split("&").filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        private fun newAccount() = Account(
            JSONObject("""{"publicName":"Lansavio Temple Shop","username":"owner@templeapp.test",
                "organizationName":"Lansavio Temple","isOwnerAccount":true,"timeZoneId":"Europe/Stockholm",
                "cashDenominators":[100,500,1000,2000,5000,10000,20000,50000],"currency":"SEK",
                "isCashRegisterOpen":false,"hasCashRegister":true,"isCashRegisterAdmin":true,
                "emailAddress":"owner@templeapp.test","imageUrlTemplate":null,"isUsesVat":true,
                "defaultVatPercentage":"25.00","allowedVATPercentages":["0","6","12","25.00"],
                "availableTaxCodes":[{"id":"VAT25","label":"Moms 25%","percentage":"25.00"}],"defaultTaxCode":"VAT25",
                "vatNumber":"SE556000000001","cashDenominatorRoundingHint":100,"countryCallingCode":46,
                "terminalLocaleString":"sv_SE","countryId":"SE","betaFeatures":[],"features":["PAYMENTS","REFUNDS"],
                "access":{"permissions":["PAYMENTS","REFUNDS"]},
                "organizationSettings":{"tippingEnabled":false,"installmentsEnabled":false},
                "userUUID":"${UUID.randomUUID()}","organizationUUID":"${UUID.randomUUID()}","isNeedKyc":false,
                "isNeedDocUpload":false,"isShowAdvance":false,"enabledPaymentTypes":["CARD","CASH"],
                "isGetStartedList":false,"gratuityAmountMaxPercentage":"15","manualAppEvents":{"welcome":"shown"},
                "taxationMode":"INCLUSIVE","taxationType":"VAT"}"""),
            JSONObject("""{"configByCurrency":{"SEK":{"CARD":{"minAmount":100,"maxAmount":15000000}}},
                "paymentSessionMaxIdleTimeMs":300000,"supportedReaders":["DatecsTouchV1"]}""")
        )
    }
}
