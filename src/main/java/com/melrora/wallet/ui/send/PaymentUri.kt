package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.xrp.XrpAddress
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Parses the payment QR/URI schemes the user can actually pay with, for the asset being sent.
 * Recognized-but-unusable payloads return a specific reason so the scan screen can say why
 * nothing can be paid; nothing is broadcast from here.
 */
object PaymentUri {

    fun parse(text: String, asset: Asset, nowMillis: Long = System.currentTimeMillis()): PaymentUriResult {
        val trimmed = text.trim()
        // A valid address that itself contains ':' is taken as is, not read as a scheme.
        if (':' in trimmed &&
            AddressValidator.validate(asset.network, trimmed) is AddressValidation.Valid
        ) {
            return PaymentUriResult.Ok(ScannedPayment(AddressFormatter.clean(trimmed)))
        }
        val colon = trimmed.indexOf(':')
        // With no colon the whole text is taken as an address; it is not validated here.
        if (colon < 0) return PaymentUriResult.Ok(ScannedPayment(AddressFormatter.clean(trimmed)))
        val scheme = trimmed.substring(0, colon).lowercase()
        // The scheme is lowercased first, so "BITCOIN:" and "bitcoin:" are treated alike.
        if (!asset.network.acceptsUriScheme(scheme)) return PaymentUriResult.WrongNetwork
        val payloadAndQuery = trimmed.substring(colon + 1).removePrefix("//")
        val target = payloadAndQuery.substringBefore('?')
        // A pair without '=' gets an empty value; keys are decoded and then lowercased, values
        // only decoded.
        val pairs = payloadAndQuery.substringAfter('?', "")
            .split('&').filter { it.isNotEmpty() }
            .map { p ->
                percentDecode(p.substringBefore('=')).lowercase() to percentDecode(p.substringAfter('=', ""))
            }
        // With duplicate keys the last one wins. Solana gets the full pair list so that repeated
        // `reference` entries survive.
        val params = pairs.toMap()
        return when (asset.network.family) {
            ChainFamily.EVM -> ethereum(target, params, asset)
            ChainFamily.BITCOIN, ChainFamily.LITECOIN, ChainFamily.DOGECOIN ->
                // BIP21 `req-` parameters are mandatory for the client to understand and there
                // is nothing here to understand them with.
                if (params.keys.any { it.startsWith("req-") }) PaymentUriResult.Unsupported else {
                    PaymentUriResult.Ok(ScannedPayment(
                        address = AddressFormatter.clean(target),
                        amount = params["amount"]?.let(::parseDecimal),
                        label = params["label"]?.takeIf { it.isNotBlank() },
                        message = params["message"]?.takeIf { it.isNotBlank() },
                    ))
                }
            ChainFamily.TRON -> PaymentUriResult.Ok(ScannedPayment(
                address = AddressFormatter.clean(target),
                amount = params["amount"]?.let(::parseDecimal),
            ))
            ChainFamily.XRP -> xrp(target, params, asset)
            ChainFamily.SOLANA -> solana(target, pairs, asset)
            ChainFamily.TON -> ton(target, params, asset, nowMillis)
        }
    }

    /** ton://transfer/<address>: native or jetton payments without payload or state init. */
    private fun ton(target: String, params: Map<String, String>, asset: Asset, nowMillis: Long): PaymentUriResult {
        if (!target.startsWith("transfer/", ignoreCase = true)) return PaymentUriResult.Unsupported
        // bin = BoC payload, init = state init (deploy-at-transfer): never paid.
        if ("bin" in params || "init" in params) return PaymentUriResult.Unsupported
        val exp = params["exp"]
        if (exp != null) {
            // `exp` is in seconds and the clock in milliseconds: exp=60 means 60000 ms. A
            // non-numeric value is refused rather than ignored.
            val seconds = exp.toLongOrNull() ?: return PaymentUriResult.Unsupported
            if (seconds * 1000 < nowMillis) return PaymentUriResult.Expired
        }
        // jetton = the jetton master (contract): the payment moves THAT token. It must match
        // the asset being sent.
        val jetton = params["jetton"]
        if (jetton == null && asset.isToken) return PaymentUriResult.Unsupported  // a bare address would send the native balance
        var amount: BigDecimal? = null
        if (jetton != null) {
            // Both sides are parsed before comparing, so two spellings of the same master match. A
            // missing or unparsable asset contract never matches.
            val master = TonAddress.parseOrNull(jetton) ?: return PaymentUriResult.Unsupported
            if (!asset.isToken) return PaymentUriResult.Unsupported
            if (master != asset.contract?.let { TonAddress.parseOrNull(it) }) {
                return PaymentUriResult.Unsupported
            }
        }
        val raw = params["amount"]
        if (raw != null) {
            if (!raw.matches(Regex("[0-9]+"))) return PaymentUriResult.Unsupported
            // A TON amount is an integer in base units: amount=1500000000 with 9 decimals gives
            // 1.5. Zero leaves the amount unset instead of refusing.
            amount = BigDecimal(BigInteger(raw), asset.decimals).takeIf { it.signum() > 0 }
        }
        // A comment over the byte cap is refused at scan time.
        val comment = params["text"]
        // The cap counts bytes, so a two-byte character counts twice toward 123.
        if (comment != null && comment.toByteArray(Charsets.UTF_8).size > TON_COMMENT_MAX_BYTES) {
            return PaymentUriResult.Unsupported
        }
        return PaymentUriResult.Ok(ScannedPayment(
            address = AddressFormatter.clean(target.substring("transfer/".length)),
            amount = amount,
            comment = comment,
        ))
    }

    /** UTF-8 byte cap of a TON transfer comment. */
    private const val TON_COMMENT_MAX_BYTES = 123

    /** Solana Pay: <recipient>?amount=&spl-token=&reference=&label=&message=. HTTP
     *  transaction requests are unsupported. */
    private fun solana(target: String, pairs: List<Pair<String, String>>, asset: Asset): PaymentUriResult {
        // An http(s) target is a transaction-request URL, not a recipient.
        if (target.startsWith("http", ignoreCase = true)) return PaymentUriResult.Unsupported
        val params = pairs.toMap()
        if ("memo" in params) return PaymentUriResult.SolanaPayMemo
        val splToken = params["spl-token"]
        if (splToken == null && asset.isToken) return PaymentUriResult.Unsupported  // bare address = native transfer
        // The mint is compared exactly, with case significant.
        if (splToken != null && (!asset.isToken || splToken != asset.contract)) {
            return PaymentUriResult.Unsupported   // different mint — a bare address would silently send the native balance
        }
        // References: well-formed only when there are at most five AND every one is a
        // decodable Solana address.
        val references = pairs.filter { it.first == "reference" }.map { it.second }
        if (references.size > 5 || references.any { SolanaAddress.decode(it) == null }) {
            return PaymentUriResult.Unsupported
        }
        val rawAmount = params["amount"]
        val amount = if (rawAmount != null) {
            val parsed = parseDecimal(rawAmount) ?: return PaymentUriResult.Unsupported
            // An amount finer than the asset's decimals is refused.
            parsed.takeIf { it.scale() <= asset.decimals } ?: return PaymentUriResult.Unsupported
        } else null
        return PaymentUriResult.Ok(ScannedPayment(
            address = AddressFormatter.clean(target),
            amount = amount,
            references = references,
            label = params["label"],
            message = params["message"],
        ))
    }

    /** ripple:<address>[?dt=<tag>|tag=<tag>&amount=<decimal>] — issued-token (currency/issuer)
     *  requests are unsupported, not downgraded to XRP. */
    private fun xrp(target: String, params: Map<String, String>, asset: Asset): PaymentUriResult {
        if (params.containsKey("currency") || params.containsKey("issuer")) {
            return PaymentUriResult.Unsupported
        }
        // When both are present, `dt` takes precedence over `tag`.
        val tag = params["dt"] ?: params["tag"]
        val parsedTag: Long? = if (tag != null) {
            XrpAddress.parseDestinationTag(tag) ?: return PaymentUriResult.Unsupported
        } else null
        val rawAmount = params["amount"]
        val amount = if (rawAmount != null) {
            val parsed = parseDecimal(rawAmount) ?: return PaymentUriResult.Unsupported
            // An amount finer than the asset's decimals is refused.
            parsed.takeIf { it.scale() <= asset.decimals } ?: return PaymentUriResult.Unsupported
        } else null
        return PaymentUriResult.Ok(
            ScannedPayment(address = AddressFormatter.clean(target), amount = amount, destinationTag = parsedTag),
        )
    }

    private fun ethereum(target: String, params: Map<String, String>, asset: Asset): PaymentUriResult {
        // [pay-]<address>[@<chainId>][/function...]
        var rest = target.removePrefix("pay-")
        // "0xab@1/transfer" gives function "transfer" and rest "0xab@1". Without '/' the function
        // is null.
        var function: String? = rest.substringAfter('/', "").takeIf { rest.contains('/') }
        rest = rest.substringBefore('/')
        if (rest.contains('@')) {
            // A non-numeric chain id counts as the wrong network, not as unsupported.
            val chainId = rest.substringAfter('@').toLongOrNull() ?: return PaymentUriResult.WrongNetwork
            // The chain id must equal the asset network's own.
            if (asset.network.chainId == null || chainId != asset.network.chainId) return PaymentUriResult.WrongNetwork
            rest = rest.substringBefore('@')
        }
        val contract = asset.contract
        if (contract != null) {
            // ERC-20 only via transfer(...) on the asset's contract: the receiver sits in the
            // `address` parameter.
            val to = params["address"]
            // The contract is compared case-insensitively, so checksum casing does not matter. Any
            // amount parameter is ignored, and the result carries only the receiver.
            if (!(function.equals("transfer", ignoreCase = true) &&
                    rest.equals(contract, ignoreCase = true) && to != null)
            ) return PaymentUriResult.Unsupported
            return PaymentUriResult.Ok(ScannedPayment(address = AddressFormatter.clean(to)))
        }
        // A native request must be a bare address — any function call is unsupported.
        if (function != null) return PaymentUriResult.Unsupported
        return PaymentUriResult.Ok(ScannedPayment(address = AddressFormatter.clean(rest)))
    }

    // Decode %XX octets as a UTF-8 byte sequence, not code-points, so percent-encoded
    // non-ASCII values come out intact.
    private fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // The bound check needs two characters after '%'. A stray "%" or "%zz" is copied
            // literally.
            val octet = if (c == '%' && i + 2 <= s.lastIndex &&
                s[i + 1].isHexDigit() && s[i + 2].isHexDigit()
            ) s.substring(i + 1, i + 3).toInt(16) else null
            if (octet != null) {
                bytes.write(octet); i += 3
            } else {
                // Plain characters are re-encoded as UTF-8 so they join the decoded octets in a
                // single byte stream. '+' stays '+'.
                val end = if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) i + 2 else i + 1
                bytes.write(s.substring(i, end).toByteArray(Charsets.UTF_8)); i = end
            }
        }
        return bytes.toString(Charsets.UTF_8.name())
    }

    private fun Char.isHexDigit() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    // Only a plain positive decimal (optional fraction) is accepted — exponents and signs
    // are refused here, at scan.
    private fun parseDecimal(s: String): BigDecimal? {
        // Accepts "1", "1.5" and ".5"; refuses "1.", "1e3", "-1" and "+1". A zero such as "0.00"
        // returns null.
        if (!s.matches(Regex("""[0-9]+(\.[0-9]+)?|\.[0-9]+"""))) return null
        return BigDecimal(s).takeIf { it.signum() > 0 }
    }
}
