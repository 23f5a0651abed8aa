/*
 * Carries a user and organization profile (names, cash register state, currency, VAT and tax
 * codes, feature flags, access and settings) as a value that can be sent through an Android
 * Parcel. writeToParcel flattens the properties in a fixed order, and the secondary constructor,
 * reached through the CREATOR companion, reads them back in that same order, so the two sequences
 * must always change together. Enum ids travel as strings and are resolved back through lookup
 * helpers in the companion. equals and hashCode work over the same subset of properties.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.util.Locale
import java.util.Objects

/**
 * Every property comes from the primary constructor, and only isNeedKyc and isNeedDocUpload can be
 * reassigned after construction.
 */
class UserInfoImpl(
    override val publicName: String?,
    override val username: String?,
    override val organizationName: String?,
    override val isOwnerAccount: Boolean,
    override val timeZoneId: TimeZoneId,
    override val cashDenominators: List<Long>,
    override val currency: CurrencyId,
    override val isCashRegisterOpen: Boolean,
    override val hasCashRegister: Boolean,
    override val isCashRegisterAdmin: Boolean,
    override val emailAddress: String?,
    override val imageUrlTemplate: String?,
    override val isUsesVat: Boolean,
    override val defaultVatPercentage: BigDecimal?,
    override val allowedVATPercentages: List<BigDecimal>,
    override val availableTaxCodes : List<TaxCodeImpl>,
    override val defaultTaxCode: String?,
    override val vatNumber: String?,
    override val cashDenominatorRoundingHint: Long,
    override val countryCallingCode: Int,
    override val terminalLocaleString: String,
    override val countryId: CountryId,
    override val betaFeatures: Set<String>,
    override val features: Set<String>,
    override val access: AccessImpl?,
    override val organizationSettings: OrganizationSettingsImpl?,
    override val userUUID: String,
    override val organizationUUID: String,
    override var isNeedKyc: Boolean,
    override var isNeedDocUpload: Boolean,
    override val isShowAdvance: Boolean,
    override val enabledPaymentTypes: List<PaymentType>,
    override val isGetStartedList: Boolean,
    override val gratuityAmountMaxPercentage: String?,
    override val manualAppEvents: Map<String, String>?,
    override val taxationMode: TaxationMode?,
    override val taxationType: TaxationType?
    ) : UserInfo, Parcelable {
    // Reads the fields in the same order as writeToParcel writes them.
    constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readByte().toInt() != 0,
      findTimeZoneId (parcel.readString()),
      parcel.createLongArray()!!.toList(),
      findCurrencyId(parcel.readString()),
      parcel.readByte().toInt() != 0,
      parcel.readByte().toInt() != 0,
      parcel.readByte().toInt() != 0,
      parcel.readString(),
      parcel.readString(),
      parcel.readByte().toInt() != 0,
      parcel.readString()?.let { BigDecimal(it) },
      mutableListOf<BigDecimal>().apply {
        // readList appends the values that writeList stored into this new list, so each BigDecimal
        // goes through the parcel's generic value encoding rather than the string form used for
        // defaultVatPercentage.
        parcel.readList(this, BigDecimal::class.java.classLoader)
      },
      parcel.createTypedArrayList(TaxCodeImpl.CREATOR) ?: emptyList(),
      parcel.readString(),
      parcel.readString(),
      parcel.readLong(),
      parcel.readInt(),
      parcel.readString()!!,
      findCountryId(parcel.readString()),
      parcel.createStringArrayList()!!.toSet(),
      parcel.createStringArrayList()!!.toSet(),
      parcel.readParcelable(Access::class.java.classLoader),
      parcel.readParcelable(OrganizationSettings::class.java.classLoader),
      requireNotNull(parcel.readString()),
      parcel.readString()!!,
      parcel.readByte().toInt() != 0,
      parcel.readByte().toInt() != 0,
      parcel.readByte().toInt() != 0,
      parcel.createStringArrayList()?.map { PaymentType.valueOf(it) } ?: emptyList(),
      parcel.readByte().toInt() != 0,
      parcel.readString(),
      parcel.readHashMap(ClassLoader.getSystemClassLoader()) as? Map<String, String>,
      parcel.readString()?.let { TaxationMode.valueOf(it) },
      parcel.readString()?.let { TaxationType.valueOf(it) }
    )

    // Two instances are equal when every compared property matches. isOwnerAccount and
    // manualAppEvents are not compared, so instances that differ only there are equal.
    override fun equals(other: Any?): Boolean {
        // A single disjunction, so the first mismatching property returns false.
        if (other !is UserInfoImpl ||
            other.publicName != publicName ||
            other.username != username ||
            other.organizationName != organizationName ||
            other.timeZoneId != timeZoneId ||
            other.cashDenominators != cashDenominators ||
            other.currency != currency ||
            other.isCashRegisterOpen != isCashRegisterOpen ||
            other.hasCashRegister != hasCashRegister ||
            other.isCashRegisterAdmin != isCashRegisterAdmin ||
            other.emailAddress != emailAddress ||
            other.imageUrlTemplate != imageUrlTemplate ||
            other.isUsesVat != isUsesVat ||
            other.defaultVatPercentage != defaultVatPercentage ||
            other.allowedVATPercentages != allowedVATPercentages ||
            other.availableTaxCodes != availableTaxCodes ||
            other.defaultTaxCode != defaultTaxCode ||
            other.vatNumber != vatNumber ||
            other.cashDenominatorRoundingHint != cashDenominatorRoundingHint ||
            other.countryCallingCode != countryCallingCode ||
            other.terminalLocaleString != terminalLocaleString ||
            other.countryId != countryId ||
            other.betaFeatures != betaFeatures ||
            other.features != features ||
            other.access != access ||
            other.organizationSettings != organizationSettings ||
            other.userUUID != userUUID ||
            other.organizationUUID != organizationUUID ||
            other.isNeedKyc != isNeedKyc ||
            other.isNeedDocUpload != isNeedDocUpload ||
            other.isShowAdvance != isShowAdvance ||
            other.enabledPaymentTypes != enabledPaymentTypes ||
            other.isGetStartedList != isGetStartedList ||
            other.gratuityAmountMaxPercentage != gratuityAmountMaxPercentage ||
            other.taxationMode != taxationMode ||
            other.taxationType != taxationType) {
                return false
        }

        return true
    }

    // This value is neither stored nor parcelled: the getter body declared in UserInfo is used,
    // and it takes no part in equals or hashCode.
    override val terminalLocale: Locale
        get() = super<UserInfo>.terminalLocale

    override fun hashCode(): Int {
        // Hashes exactly the properties that equals compares, so equal instances always produce
        // equal hashes.
        return Objects.hash(publicName,
                username,
                organizationName,
                timeZoneId,
                cashDenominators,
                currency,
                isCashRegisterOpen,
                hasCashRegister,
                isCashRegisterAdmin,
                emailAddress,
                imageUrlTemplate,
                isUsesVat,
                defaultVatPercentage,
                allowedVATPercentages,
                availableTaxCodes,
                defaultTaxCode,
                vatNumber,
                cashDenominatorRoundingHint,
                countryCallingCode,
                terminalLocaleString,
                countryId,
                betaFeatures,
                features,
                access,
                organizationSettings,
                userUUID,
                organizationUUID,
                isNeedKyc,
                isNeedDocUpload,
                isShowAdvance,
                enabledPaymentTypes,
                isGetStartedList,
                gratuityAmountMaxPercentage,
                taxationMode,
                taxationType)
    }

    // Each write here pairs with the read at the same position in the Parcel constructor.
    // Inserting, removing or reordering one without the other shifts every later read onto the
    // wrong field.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(publicName)
        parcel.writeString(username)
        parcel.writeString(organizationName)
        // Booleans travel as one byte, 1 or 0, and are read back as true for any nonzero byte.
        parcel.writeByte(if (isOwnerAccount) 1 else 0)
        // The time zone is written by its stringId and looked up by the same field, while currency
        // and country below use the enum name instead.
        parcel.writeString(timeZoneId.stringId)
        // For example, the list [100, 500] goes out as a long array and comes back through toList
        // as [100, 500].
        parcel.writeLongArray(cashDenominators.toLongArray())
        parcel.writeString(currency.name)
        parcel.writeByte(if (isCashRegisterOpen) 1 else 0)
        parcel.writeByte(if (hasCashRegister) 1 else 0)
        parcel.writeByte(if (isCashRegisterAdmin) 1 else 0)
        parcel.writeString(emailAddress)
        parcel.writeString(imageUrlTemplate)
        parcel.writeByte(if (isUsesVat) 1 else 0)
        // Written as text so the value round trips exactly. For example, 20.50 becomes "20.50" and
        // BigDecimal("20.50") restores the same scale, which matters because equals compares it.
        // Null stays null.
        parcel.writeString(defaultVatPercentage?.toString())
        parcel.writeList(allowedVATPercentages)
        // Read back with TaxCodeImpl.CREATOR, so each element uses its own parcel format, and a
        // missing list becomes an empty one on read.
        parcel.writeTypedList(availableTaxCodes)
        parcel.writeString(defaultTaxCode)
        parcel.writeString(vatNumber)
        parcel.writeLong(cashDenominatorRoundingHint)
        parcel.writeInt(countryCallingCode)
        parcel.writeString(terminalLocaleString)
        parcel.writeString(countryId.name)
        // Sets go out as lists and are rebuilt with toSet, and since the source was a set there
        // are no duplicates to drop.
        parcel.writeStringList(betaFeatures.toList())
        parcel.writeStringList(features.toList())
        // Null access or settings are allowed here and come back as null.
        parcel.writeParcelable(access, flags)
        parcel.writeParcelable(organizationSettings, flags)
        // The matching reads use requireNotNull and !!, so a null string at either position throws
        // while unparcelling.
        parcel.writeString(userUUID)
        parcel.writeString(organizationUUID)
        parcel.writeByte(if (isNeedKyc) 1 else 0)
        parcel.writeByte(if (isNeedDocUpload) 1 else 0)
        parcel.writeByte(if (isShowAdvance) 1 else 0)
        // Payment types are written with toString and read with valueOf, so this relies on
        // toString returning the constant's name. A name with no constant makes valueOf throw
        // IllegalArgumentException on read.
        parcel.writeStringList(enabledPaymentTypes.map { it.toString() })
        parcel.writeByte(if (isGetStartedList) 1 else 0)
        parcel.writeString(gratuityAmountMaxPercentage)
        // Read back with readHashMap and a safe cast, so anything that is not a map becomes null.
        parcel.writeMap(manualAppEvents)
        // Nullable enums are written by name. Null stays null, and a name with no matching
        // constant makes valueOf throw on read.
        parcel.writeString(taxationMode?.name)
        parcel.writeString(taxationType?.name)
    }

    // 0 declares that the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Named CREATOR so the Parcelable machinery finds it as the class's static CREATOR field. It
    // also owns the id lookups that the Parcel constructor calls.
    companion object CREATOR : Parcelable.Creator<UserInfoImpl> {
        override fun createFromParcel(parcel: Parcel): UserInfoImpl {
            return UserInfoImpl(parcel)
        }

        override fun newArray(size: Int): Array<UserInfoImpl?> {
            // Elements start as null for the caller to fill.
            return arrayOfNulls(size)
        }

        /**
         * Linear search over all constants. first throws NoSuchElementException when no stringId
         * matches, so an unrecognised id aborts reading the whole object.
         */
        private fun findTimeZoneId(idString: String?): TimeZoneId {
            return TimeZoneId.values().first { it.stringId == idString }
        }

        /**
         * Matches by enum name, the form writeToParcel uses for currency, and fails the same way
         * as findTimeZoneId when nothing matches.
         */
        private fun findCurrencyId(idString: String?): CurrencyId {
            return CurrencyId.values().first { it.name == idString }
        }

        /**
         * Matches by enum name, the form writeToParcel uses for countryId, and an unmatched name
         * throws NoSuchElementException.
         */
        private fun findCountryId(idString: String?): CountryId {
            return CountryId.values().first { it.name == idString }
        }
    }
}
