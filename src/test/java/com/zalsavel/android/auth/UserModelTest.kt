/*
 * Builds a UserConfigImpl with userConfigOf from the account JSON of the back end. It checks that
 * value through Parcel round trips and through the parsing of terminalLocaleString. config copies
 * the account's userInfo before a test edits it, so edits never reach the shared account.
 * roundTrip writes a value, rewinds the parcel and reads the value back through the given CREATOR.
 */
package com.zalsavel.android.auth

import android.os.Parcel
import android.os.Parcelable
import com.zalsavel.android.auth.model.UserConfigImpl
import com.zalsavel.android.auth.model.UserInfo
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user configuration read from the back end's JSON, through parcels, and its locale rule. */
@RunWith(RobolectricTestRunner::class)
class UserModelTest {

    /**
     * Only the account's JSON is used; these tests never sign in.
     */
    private val account = SignInSteps.backend().account

    /**
     * userInfo is rebuilt from its string, so the edit lambda works on a copy. The two hash fields
     * take fixed values.
     */
    private fun config(edit: JSONObject.() -> Unit = {}) = userConfigOf(
        JSONObject().put("userInfo", JSONObject(account.userInfo.toString()).apply(edit)).put("userInfoHash", "u1")
            .put("transactionConfig", account.transactionConfig).put("transactionConfigHash", "t1")
    )

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Without rewinding, createFromParcel would start reading after the data just written. The
        // parcel is recycled only once the copy is read.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun `user, transaction and user config survive a parcel, fields outside equals too`() {
        val config = config()
        val copy = roundTrip(config, UserConfigImpl.CREATOR)
        // equals alone does not cover every field, so the checks that follow read fields one by
        // one after the round trip.
        assertEquals(config, copy)
        assertEquals(config.transactionConfig, copy.transactionConfig)
        // The account's transaction config holds a single currency, whose CARD entry must keep
        // maxAmount 15_000_000 after the round trip.
        assertEquals(15_000_000L, copy.transactionConfig.configByCurrency.values.single()["CARD"]!!.maxAmount)
        assertEquals(config.userInfo, copy.userInfo)
        assertEquals(mapOf("welcome" to "shown"), copy.userInfo.manualAppEvents)
        assertEquals(true, copy.userInfo.isOwnerAccount)
        // The VAT values are compared as text, so their scale is checked too: 25.00, not 25.
        assertEquals("25.00", copy.userInfo.defaultVatPercentage.toString())
        assertEquals("25.00", copy.userInfo.allowedVATPercentages.last().toString())
    }

    @Test
    fun `absent optional parts come back from a parcel as null`() {
        val config = config {
            // Each optional key set to JSON null must come back from the parcel as a null field,
            // and the copy must still equal the original.
            listOf("publicName", "access", "organizationSettings", "manualAppEvents", "taxationMode", "taxationType",
                "defaultVatPercentage").forEach { put(it, JSONObject.NULL) }
        }
        val info = roundTrip(config, UserConfigImpl.CREATOR).userInfo
        assertEquals(config.userInfo, info)
        listOf(info.publicName, info.access, info.organizationSettings, info.manualAppEvents, info.taxationMode,
            info.taxationType, info.defaultVatPercentage).forEach { assertNull(it) }
    }

    @Test
    fun `terminalLocale takes language and country, and needs both`() {
        // Language and country are the first two parts of the string split on underscores. Further
        // parts, such as POSIX in en_US_POSIX, are dropped. A string like sv_, whose split leaves
        // no second part, throws ArrayIndexOutOfBoundsException.
        fun locale(text: String): Locale = config { put("terminalLocaleString", text) }.userInfo.let { (it as UserInfo).terminalLocale }
        assertEquals(Locale("sv", "SE"), locale("sv_SE"))
        assertEquals(Locale("en", "US"), locale("en_US_POSIX"))
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { locale("sv_") }
    }
}
