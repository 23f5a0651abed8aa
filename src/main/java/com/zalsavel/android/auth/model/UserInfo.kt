package com.zalsavel.android.auth.model

import android.os.Parcelable
import java.math.BigDecimal
import java.util.Locale

interface UserInfo : Parcelable {

    val username: String?

    val publicName: String?

    val countryCallingCode: Int

    val organizationName: String?

    val organizationUUID: String

    /**
     * The country user for this organization
     */
    val countryId: CountryId

    /**
     * The currency allowed for this organization
     */
    val currency: CurrencyId

    /**
     * The time zone for where this organization is located
     */
    val timeZoneId: TimeZoneId

    /**
     * The taxation type that this organization has
     */
    val taxationType: TaxationType?

    val defaultVatPercentage: BigDecimal?

    val defaultTaxCode: String?

    val availableTaxCodes: List<TaxCode>?

    val taxationMode: TaxationMode?

    val allowedVATPercentages: List<BigDecimal?>

    val gratuityAmountMaxPercentage: String?

    val hasCashRegister: Boolean

    /**
     * WARNING: This is not a locale, it's a locale-like string!
     */
    val terminalLocaleString: String

    val userUUID: String

    val cashDenominators: List<Long>

    val cashDenominatorRoundingHint: Long

    val isUsesVat: Boolean

    val enabledPaymentTypes: List<PaymentType>

    val vatNumber: String?

    val imageUrlTemplate: String?

    val access: Access?

    /**
     * @return the names of the features enabled for this user
     */
    val features: Set<String>

    val isOwnerAccount: Boolean

    val isCashRegisterAdmin: Boolean

    val isCashRegisterOpen: Boolean

    val betaFeatures: Set<String>

    val manualAppEvents: Map<String, String>?

    var isNeedDocUpload: Boolean

    var isNeedKyc: Boolean

    val isShowAdvance: Boolean

    val isGetStartedList: Boolean

    val organizationSettings: OrganizationSettings?

    val emailAddress: String?

    /**
     * Splits the locale-like string on "_" and drops trailing empty parts. For example, "sv_SE"
     * gives Locale("sv", "SE"), and "en_US_POSIX" also gives Locale("en", "US") because parts
     * after the second are ignored.
     */
    val terminalLocale: Locale get() {
        val parts = terminalLocaleString.split("_".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // Fewer than two parts, as with "sv" or "sv_", throws ArrayIndexOutOfBoundsException.
        return Locale(parts[0], parts[1])
    }
}
