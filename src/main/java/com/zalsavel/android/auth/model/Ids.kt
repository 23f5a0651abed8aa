package com.zalsavel.android.auth.model

/** ISO 3166 countries an organization can be in. */
enum class CountryId { SE, NO, DK, FI, GB, DE, NL, FR, ES, IT, US, MX, BR }

/** ISO 4217 currencies; [toString] is the code, as written to and read from parcels. */
enum class CurrencyId { SEK, NOK, DKK, EUR, GBP, USD, MXN, BRL }

enum class TimeZoneId(val stringId: String) {
    EUROPE_STOCKHOLM("Europe/Stockholm"),
    EUROPE_OSLO("Europe/Oslo"),
    EUROPE_COPENHAGEN("Europe/Copenhagen"),
    EUROPE_HELSINKI("Europe/Helsinki"),
    EUROPE_LONDON("Europe/London"),
    EUROPE_BERLIN("Europe/Berlin"),
    EUROPE_AMSTERDAM("Europe/Amsterdam"),
    EUROPE_PARIS("Europe/Paris"),
    EUROPE_MADRID("Europe/Madrid"),
    EUROPE_ROME("Europe/Rome"),
    AMERICA_NEW_YORK("America/New_York"),
    AMERICA_MEXICO_CITY("America/Mexico_City"),
    AMERICA_SAO_PAULO("America/Sao_Paulo")
}

enum class TaxationType { VAT, SALES_TAX, NONE }

enum class TaxationMode { INCLUSIVE, EXCLUSIVE }

enum class PaymentType { CARD, CASH, INVOICE, MOBILE, GIFT_CARD }
