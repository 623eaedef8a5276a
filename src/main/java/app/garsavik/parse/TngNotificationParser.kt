package app.garsavik.parse

/**
 * Pure, Android-free parser for Touch 'n Go eWallet notification text.
 *
 * Recognizes these shapes:
 *  - Payment:      "You have paid RM 12.50 to MERCHANT"
 *  - Amount first: "RM 35.00 was successful for PAYMENT VIA TOUCH 'N GO eWALLET ..."
 *  - Deducted:     "MERCHANT: RM 4.80 has been deducted from your TOUCH 'N GO eWallet"
 *  - Top-up:       "RM ... top up to your ... eWallet"
 */
object TngNotificationParser {

    /**
     * Commas are thousands separators, with at most two decimals: "RM1,234.5" is 1234.5.
     */
    private val amountRegex = Regex("""RM\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)

    /** The amount stated as leaving the eWallet balance ("RM x.xx from eWallet balance"). */
    private val eWalletAmountRegex = Regex(
        """RM\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)\s+from\s+eWallet\s+balance""",
        RegexOption.IGNORE_CASE,
    )

    private val incomingKeywords = listOf(
        "received", "refund", "cashback", "top up", "top-up", "topup",
        "reload", "added to your", "credited",
        // Malay
        "diterima", "tambah nilai", "bayaran balik", "terima",
    )
    private val outgoingKeywords = listOf(
        "paid", "payment", "purchase", "spent", "transfer", "deduct",
        // Malay
        "bayar",
    )
    /** Reload wording; such notifications get a fixed merchant label. */
    private val topUpKeywords = listOf(
        "top up", "top-up", "topup", "reload", "tambah nilai",
    )
    private val merchantTrailer = Regex(
        """\s+(?:was|were|is|has been|have been|via|using|on|through|successful|for|berjaya)\b.*$""",
        RegexOption.IGNORE_CASE,
    )
    private val merchantTo = Regex("""\b(?:to|kepada)\b\s*:?\s*(.+?)\s*(?:[.!,]|$)""", RegexOption.IGNORE_CASE)
    private val merchantFrom = Regex("""\b(?:from|daripada|oleh)\s+(.+?)\s*(?:[.!,]|$)""", RegexOption.IGNORE_CASE)
    // Matches "at MERCHANT" / "di MERCHANT".
    private val merchantAt = Regex("""\b(?:at|di)\s+(.+?)\s*(?:[.!,]|$)""", RegexOption.IGNORE_CASE)
    // "MERCHANT: RM 4.80 has been deducted..."
    private val merchantDeducted = Regex("""^(.+?)\s*:\s*RM\s*[0-9][0-9,]*(?:\.[0-9]{1,2})?\s+has\s+been\s+deducted""", RegexOption.IGNORE_CASE)

    /** Prefer the "from eWallet balance" amount; fall back to the first RM amount. */
    fun extractAmount(text: String): Double? {
        // A notification can mention several RM amounts, so the wallet-balance one is taken first.
        val m = eWalletAmountRegex.find(text) ?: amountRegex.find(text) ?: return null
        return m.groupValues[1].replace(",", "").toDoubleOrNull()
    }

    fun parse(title: String?, text: String?): ParsedTransaction? {
        // Newlines are flattened so that "." and "$" in the patterns work across the title and the
        // body.
        val combined = listOfNotNull(title, text).joinToString(" ").replace('\n', ' ').trim()
        if (combined.isEmpty()) return null

        val amount = extractAmount(combined) ?: return null
        // "Terima kasih" is Malay for "thank you", not the incoming "terima".
        val lower = combined.lowercase().replace("terima kasih", "")

        val direction = when {
            // Incoming is tested first, so text with both "payment" and "refund" counts as IN.
            // These are plain substring checks.
            incomingKeywords.any { lower.contains(it) } -> Direction.IN
            outgoingKeywords.any { lower.contains(it) } -> Direction.OUT
            else -> return null
        }

        // Top-ups/reloads get a fixed label instead of a scraped merchant.
        if (topUpKeywords.any { lower.contains(it) }) {
            // Every top-up keyword is also an incoming keyword, so direction is always IN here.
            return ParsedTransaction(amount = amount, merchant = "Top Up", direction = direction)
        }

        // Try the title first, then the deducted shape in the body, then the combined text.
        val merchant = extractMerchant(title?.replace('\n', ' ')?.trim().orEmpty())
            ?: extractDeductedMerchant(text?.replace('\n', ' ')?.trim().orEmpty())
            ?: extractMerchant(combined)
            ?: "Unknown"

        return ParsedTransaction(amount = amount, merchant = merchant, direction = direction)
    }

    private fun extractMerchant(text: String): String? {
        // The order is to, then from, then at. The first non-empty cleaned match wins.
        for (regex in listOf(merchantTo, merchantFrom, merchantAt)) {
            val raw = regex.find(text)?.groupValues?.get(1) ?: continue
            // Example: "to KEDAI ABC was successful" is trimmed to "KEDAI ABC".
            val cleaned = raw.replace(merchantTrailer, "").trim()
            if (cleaned.isNotEmpty()) return cleaned
        }
        return null
    }

    // Only matches when the merchant is joined to the amount by ":".
    private fun extractDeductedMerchant(text: String): String? =
        merchantDeducted.find(text)?.groupValues?.get(1)?.trim()?.ifEmpty { null }
}
