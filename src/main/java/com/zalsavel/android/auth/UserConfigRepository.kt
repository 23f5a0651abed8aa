/*
 * Reads the user's configuration from the back end, parses it into UserConfigImpl and keeps it in
 * memory and, as raw JSON, in the preferences. The userConfig getter tries memory, then the stored
 * JSON, then a forced sync; syncUserConfig fetches, replaces both copies and tells listeners when
 * a hash changed. ClientServicesRepository caches service URLs by name, SyncManager repeats forced
 * syncs, and AuthManager.logout empties both repositories.
 */
package com.zalsavel.android.auth

import android.content.SharedPreferences
import com.zalsavel.android.auth.model.AccessImpl
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.auth.model.CurrencyId
import com.zalsavel.android.auth.model.OrganizationSettingsImpl
import com.zalsavel.android.auth.model.PaymentType
import com.zalsavel.android.auth.model.ServiceUrl
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.TaxCodeImpl
import com.zalsavel.android.auth.model.TaxationMode
import com.zalsavel.android.auth.model.TaxationType
import com.zalsavel.android.auth.model.TimeZoneId
import com.zalsavel.android.auth.model.TransactionConfigEntryImpl
import com.zalsavel.android.auth.model.TransactionConfigImpl
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserConfigImpl
import com.zalsavel.android.auth.model.UserInfoImpl
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Request
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The logged-in user's configuration, read from the back end (users/me/config) and kept in the
 * preferences. Listeners hear of a sync that changed either hash.
 */
internal class UserConfigRepository(
    private val configuration: AuthConfiguration,
    private val http: HttpClient,
    private val preferences: SharedPreferences
) {
    private val listeners = CopyOnWriteArrayList<(UserConfig) -> Unit>()

    /**
     * Read by the userConfig getter without the lock while syncs write it under the lock; null
     * until a config is parsed in this process, and again after clear.
     */
    @Volatile
    private var cached: UserConfigImpl? = null

    /** The kept configuration, else the back end's. */
    val userConfig: Result<out UserConfig>
        get() = (cached ?: preferences.getString(USER_CONFIG, null)?.let { userConfigOf(JSONObject(it)) })
            ?.also { cached = it }?.asResult() ?: syncUserConfig(force = true)

    @Synchronized
    fun syncUserConfig(force: Boolean): Result<out UserConfig> {
        // A non-forced call uses only memory, not the stored JSON, so after a restart it still
        // goes to the network.
        if (!force) cached?.let { return it.asResult() }
        // A failed request (send throws UnauthorizedException on 401, IOException on other
        // failures) or a parse error becomes a Failure; memory and preferences change only after
        // parsing succeeds, so they keep the previous config.
        return resultOf {
            val json = http.send(Request("GET", configuration.baseUrl + "users/me/config"))
            val config = userConfigOf(json)
            val old = cached
            cached = config
            // The raw JSON is stored so the getter can rebuild the config with userConfigOf after
            // a restart.
            preferences.edit().putString(USER_CONFIG, json.toString()).apply()
            // With no earlier config, old is null and the first test is already true, so the first
            // sync always notifies and old is non-null whenever the second test runs. Later,
            // identical hashes mean no notification even if other fields changed.
            if (old?.userInfoHash != config.userInfoHash || old.transactionConfigHash != config.transactionConfigHash) {
                listeners.forEach { it(config) }
            }
            config.asResult()
        }
    }

    fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        listeners += listener
    }

    fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        listeners -= listener
    }

    fun clear() {
        cached = null
        preferences.edit().remove(USER_CONFIG).apply()
    }

    private companion object {
        const val USER_CONFIG = "user_config"
    }
}

/** Builds the user's configuration from the back end's JSON, whose keys are the property names. */
internal fun userConfigOf(json: JSONObject) = UserConfigImpl(
    userInfoOf(json.getJSONObject("userInfo")),
    json.getString("userInfoHash"),
    json.getString("transactionConfigHash"),
    json.getJSONObject("transactionConfig").let { config ->
        val byCurrency = config.getJSONObject("configByCurrency")
        // An empty configByCurrency has null names(), which strings() reads as an empty map. Each
        // outer key must name a CurrencyId constant or valueOf throws; an inner entry
        // {"minAmount":100,"maxAmount":5000} becomes TransactionConfigEntryImpl(100, 5000) under
        // its type key, kept as a string.
        TransactionConfigImpl(
            byCurrency.names().strings().associate { currency ->
                val types = byCurrency.getJSONObject(currency)
                CurrencyId.valueOf(currency) to types.names().strings().associateWith {
                    types.getJSONObject(it).run { TransactionConfigEntryImpl(getLong("minAmount"), getLong("maxAmount")) }
                }
            },
            config.getLong("paymentSessionMaxIdleTimeMs"),
            config.getJSONArray("supportedReaders").strings().toSet()
        )
    }
)

/**
 * Fields read with getString, including timeZoneId, currency and countryId, must be present and
 * valid or parsing throws; first throws NoSuchElementException when no TimeZoneId has that
 * stringId. Optional values fall back: text to null, optBoolean to false, optLong and optInt to 0,
 * list to empty.
 */
private fun userInfoOf(o: JSONObject) = UserInfoImpl(
    publicName = o.text("publicName"),
    username = o.text("username"),
    organizationName = o.text("organizationName"),
    isOwnerAccount = o.optBoolean("isOwnerAccount"),
    timeZoneId = TimeZoneId.values().first { it.stringId == o.getString("timeZoneId") },
    cashDenominators = o.list("cashDenominators").map { it.toLong() },
    currency = CurrencyId.valueOf(o.getString("currency")),
    isCashRegisterOpen = o.optBoolean("isCashRegisterOpen"),
    hasCashRegister = o.optBoolean("hasCashRegister"),
    isCashRegisterAdmin = o.optBoolean("isCashRegisterAdmin"),
    emailAddress = o.text("emailAddress"),
    imageUrlTemplate = o.text("imageUrlTemplate"),
    isUsesVat = o.optBoolean("isUsesVat"),
    defaultVatPercentage = o.text("defaultVatPercentage")?.let(::BigDecimal),
    allowedVATPercentages = o.list("allowedVATPercentages").map(::BigDecimal),
    availableTaxCodes = o.optJSONArray("availableTaxCodes").objects().map {
        TaxCodeImpl(it.getString("id"), it.getString("label"), BigDecimal(it.getString("percentage")))
    },
    defaultTaxCode = o.text("defaultTaxCode"),
    vatNumber = o.text("vatNumber"),
    cashDenominatorRoundingHint = o.optLong("cashDenominatorRoundingHint"),
    countryCallingCode = o.optInt("countryCallingCode"),
    terminalLocaleString = o.getString("terminalLocaleString"),
    countryId = CountryId.valueOf(o.getString("countryId")),
    betaFeatures = o.list("betaFeatures").toSet(),
    features = o.list("features").toSet(),
    access = o.optJSONObject("access")?.let { AccessImpl(it.list("permissions").toSet()) },
    organizationSettings = o.optJSONObject("organizationSettings")?.let {
        OrganizationSettingsImpl(it.optBoolean("tippingEnabled"), it.optBoolean("installmentsEnabled"))
    },
    userUUID = o.getString("userUUID"),
    organizationUUID = o.getString("organizationUUID"),
    isNeedKyc = o.optBoolean("isNeedKyc"),
    isNeedDocUpload = o.optBoolean("isNeedDocUpload"),
    isShowAdvance = o.optBoolean("isShowAdvance"),
    enabledPaymentTypes = o.list("enabledPaymentTypes").map(PaymentType::valueOf),
    isGetStartedList = o.optBoolean("isGetStartedList"),
    gratuityAmountMaxPercentage = o.text("gratuityAmountMaxPercentage"),
    manualAppEvents = o.optJSONObject("manualAppEvents")?.let { events -> events.names().strings().associateWith { events.getString(it) } },
    taxationMode = o.text("taxationMode")?.let(TaxationMode::valueOf),
    taxationType = o.text("taxationType")?.let(TaxationType::valueOf)
)

/**
 * isNull is true both for a missing key and for a JSON null, so both read as null.
 */
private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

private fun JSONObject.list(name: String): List<String> = optJSONArray(name).strings()

/**
 * A nullable receiver lets missing arrays and the null names() of an empty object both read as
 * empty.
 */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/** The URLs of the back end's services, by name, as the back end tells them for this user. */
internal class ClientServicesRepository(private val configuration: AuthConfiguration, private val http: HttpClient) {

    private val urls = ConcurrentHashMap<String, ServiceUrls>()

    /**
     * A cached name returns without a request; only successes are cached, so a failed lookup is
     * retried on the next call.
     */
    fun getServiceUrl(service: String): Result<ServiceUrls> = urls[service]?.asResult() ?: resultOf {
        val json = http.send(Request("GET", configuration.baseUrl + "services/" + URLEncoder.encode(service, "UTF-8")))
        ServiceUrls(ServiceUrl(json.getJSONObject("current").getString("url"))).also { urls[service] = it }.asResult()
    }

    fun clear() = urls.clear()
}

/** Syncs the user's configuration at once and then every [PERIOD_MINUTES] while a user is logged in. */
internal class SyncManager(private val authManager: AuthManager, private val repository: UserConfigRepository) {

    /**
     * A daemon thread does not keep the JVM from exiting; its single thread runs the syncs one
     * after another.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "zettle-auth-sync").apply { isDaemon = true } }
    private var scheduled: ScheduledFuture<*>? = null

    @Synchronized
    fun scheduleSync() {
        // Calling again replaces the schedule; false lets a sync that is already running finish.
        scheduled?.cancel(false)
        // Initial delay 0 syncs at once, and each next run starts PERIOD_MINUTES after the
        // previous one ends; while logged out a run does nothing. resultOf turns a failed sync
        // into a Failure, so no exception stops the schedule.
        scheduled = scheduler.scheduleWithFixedDelay(
            { if (authManager.isLoggedIn) repository.syncUserConfig(force = true) }, 0, PERIOD_MINUTES, TimeUnit.MINUTES
        )
    }

    private companion object {
        const val PERIOD_MINUTES = 15L
    }
}
