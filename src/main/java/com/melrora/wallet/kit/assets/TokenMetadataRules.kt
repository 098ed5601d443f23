/*
 * Turns JSON replies from EVM and Tron contract calls into a CallOutcome, then decodes the
 * returned bytes as a 32-byte fixed text, a dynamic ABI string or a 32-byte decimals word, and
 * folds the three results into a TokenVerdict. Text passes through strict UTF-8 decoding, then
 * sanitize, then blank and code-point length checks. Both verdict functions check decimals first,
 * then the symbol, and a bad name falls back to the symbol instead of rejecting the token. The
 * object holds only constants, so calls need no order.
 */
package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.encoding.Hex
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Pure rules for validating token on-chain metadata (name, symbol, decimals) read from EVM and Tron
 * contract calls.
 *
 * Leans on [Hex] and the JVM's own strict UTF-8 decoder rather than reimplementing either.
 */
internal object TokenMetadataRules {

  // 4-byte selectors of name()/symbol()/decimals().
  val NAME_SELECTOR: ByteArray = Hex.decode("06fdde03")
  val SYMBOL_SELECTOR: ByteArray = Hex.decode("95d89b41")
  val DECIMALS_SELECTOR: ByteArray = Hex.decode("313ce567")

  // Length limits measured in Unicode code points, and the highest accepted decimals value.
  const val NAME_MAX_CODE_POINTS = 64
  const val SYMBOL_MAX_CODE_POINTS = 11
  const val DECIMALS_MAX = 36

  /** Hard cap on a single returned metadata value. */
  const val MAX_RETURN_DATA_BYTES = 1024

  // --- Classification of raw call responses into a CallOutcome. ---------------------------------

  fun evmOutcome(response: JsonObject): CallOutcome {
    // A present, non-null "error" member fails the call even when a "result" is also present.
    val failed = response["error"] != null && response["error"] !is JsonNull
    if (failed) return CallOutcome.Failed
    // A result that is missing or is a JSON number fails, since only string primitives are read.
    val raw = (response["result"] as? JsonPrimitive)?.takeIf { it.isString }?.content
      ?: return CallOutcome.Failed
    // The prefix check is case-sensitive, so "0X12" fails, while a bare "0x" gives an empty body
    // that the decoders later report as EMPTY.
    if (!raw.startsWith("0x")) return CallOutcome.Failed
    val body = raw.substring(2)
    if (body.length % 2 != 0) return CallOutcome.Failed
    // The body is lowercased once, so validation and decoding see the same text.
    if (!Hex.isValid(body.lowercase())) return CallOutcome.Failed
    return CallOutcome.Success(Hex.decode(body.lowercase()))
  }

  fun tronOutcome(response: JsonObject): CallOutcome {
    val rpcOk = ((response["result"] as? JsonObject)
      ?.get("result") as? JsonPrimitive)?.booleanOrNull == true
    if (!rpcOk) return CallOutcome.Failed
    val transaction = response["transaction"] as? JsonObject
    // With no "ret" array the loop checks nothing, and success rests on the RPC flag alone.
    val entries = transaction?.get("ret") as? JsonArray ?: JsonArray(emptyList())
    for (entry in entries) {
      val obj = entry as? JsonObject ?: continue
      // Entries that are not objects are skipped; an entry fails the call if its ret is FAILED, or
      // if it carries a contractRet other than SUCCESS.
      if ((obj["ret"] as? JsonPrimitive)?.content == "FAILED") return CallOutcome.Failed
      (obj["contractRet"] as? JsonPrimitive)?.content?.let {
        if (it != "SUCCESS") return CallOutcome.Failed
      }
    }
    // Only the first constant_result element is read, without a 0x prefix; a missing array becomes
    // "", which yields Success with empty data.
    val hex = ((response["constant_result"] as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.content ?: ""
    if (hex.length % 2 != 0) return CallOutcome.Failed
    if (hex.isNotEmpty() && !Hex.isValid(hex.lowercase())) return CallOutcome.Failed
    return CallOutcome.Success(if (hex.isEmpty()) ByteArray(0) else Hex.decode(hex.lowercase()))
  }

  fun tronIsNotContract(response: JsonObject): Boolean =
    ((response["result"] as? JsonObject)?.get("code") as? JsonPrimitive)?.content == "CONTRACT_VALIDATE_ERROR"

  // --- Decoders. --------------------------------------------------------------------------------

  fun decodeSymbol(outcome: CallOutcome): TextResult = decodeText(outcome, SYMBOL_MAX_CODE_POINTS)
  fun decodeName(outcome: CallOutcome): TextResult = decodeText(outcome, NAME_MAX_CODE_POINTS)

  fun decodeText(outcome: CallOutcome, maxCodePoints: Int): TextResult {
    val data = (outcome as? CallOutcome.Success)?.returnData
      ?: return TextResult.Error(TextError.CALL_FAILED)
    if (data.isEmpty()) return TextResult.Error(TextError.EMPTY)
    if (data.size > MAX_RETURN_DATA_BYTES) return TextResult.Error(TextError.OVERSIZED)
    val layout: Pair<ByteArray, TextLayout>
    if (data.size == 32) {
      // bytes32 right-pads, so strip trailing NULs — but a non-NUL byte after a NUL is a hidden
      // tail. Fail-closed: everything from the first NUL to the end must be NUL.
      val nul = data.indexOf(0.toByte()).let { if (it < 0) 32 else it }
      for (i in nul until 32) if (data[i] != 0.toByte()) return TextResult.Error(TextError.MALFORMED)
      layout = Pair(data.copyOfRange(0, nul), TextLayout.BYTES32)
    } else {
      // Any other size must be a well-formed dynamic string, and a valid ABI string is at least 64
      // bytes, so a 32-byte reply can only be read as bytes32.
      val content = abiString(data) ?: return TextResult.Error(TextError.MALFORMED)
      layout = Pair(content, TextLayout.ABI_STRING)
    }
    val (content, source) = layout
    // Invalid UTF-8 is rejected instead of being replaced with substitute characters.
    val text = strictUtf8(content) ?: return TextResult.Error(TextError.INVALID_UTF8)
    val safe = sanitize(text)
    if (safe.isEmpty()) return TextResult.Error(TextError.BLANK)
    // Code points are counted rather than UTF-16 units, so an emoji made of a surrogate pair
    // counts as one.
    if (safe.codePointCount(0, safe.length) > maxCodePoints) return TextResult.Error(TextError.TOO_LONG)
    return TextResult.Ok(safe, source)
  }

  fun decodeDecimals(outcome: CallOutcome): DecimalsResult {
    val data = (outcome as? CallOutcome.Success)?.returnData
      ?: return DecimalsResult.Error(DecimalsError.CALL_FAILED)
    if (data.isEmpty()) return DecimalsResult.Error(DecimalsError.EMPTY)
    // Decimals must be one full 32-byte word whose first 31 bytes are zero; for example, 18
    // arrives as 31 zeros followed by 0x12.
    if (data.size != 32) return DecimalsResult.Error(DecimalsError.MALFORMED)
    for (i in 0 until 31) if (data[i] != 0.toByte()) return DecimalsResult.Error(DecimalsError.MALFORMED)
    val value = data[31].toInt() and 0xff
    // The byte ranges over 0..255, and a value such as 200 is rejected but passed along for
    // reporting.
    if (value > DECIMALS_MAX) return DecimalsResult.Error(DecimalsError.OUT_OF_RANGE, value)
    return DecimalsResult.Ok(value)
  }

  // --- Verdicts. --------------------------------------------------------------------------------

  fun verdict(name: CallOutcome, symbol: CallOutcome, decimals: CallOutcome): TokenVerdict {
    // The reason text is the lowercased error name, for example "out_of_range".
    val d = when (val dd = decodeDecimals(decimals)) {
      is DecimalsResult.Error -> return TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS, dd.error.name.lowercase(), dd.value)
      is DecimalsResult.Ok -> dd
    }
    val sym = when (val ss = decodeSymbol(symbol)) {
      is TextResult.Error -> return TokenVerdict.Rejected(TokenRejection.INVALID_SYMBOL, ss.error.name.lowercase())
      is TextResult.Ok -> ss
    }
    // A name that fails to decode does not reject the token; the symbol stands in as the name, and
    // the name error is kept.
    return when (val nn = decodeName(name)) {
      is TextResult.Ok -> TokenVerdict.Ok(nn.value, nameFromSymbol = false, symbol = sym.value, decimals = d.value)
      is TextResult.Error -> TokenVerdict.Ok(sym.value, nameFromSymbol = true, symbol = sym.value, decimals = d.value, nameError = nn.error)
    }
  }

  /**
   * Verdict for already-decoded text values, with the same bounds and codes as [verdict]: decimals
   * are validated first, then the symbol, then the name. A failed name falls back to the symbol
   * (`nameFromSymbol = true`).
   */
  fun textVerdict(name: String?, symbol: String?, decimals: Int?): TokenVerdict {
    // A null decimals value is reported as "malformed", matching what decodeDecimals gives for a
    // bad word.
    if (decimals == null) return TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS, "MALFORMED".lowercase())
    // Negative values also fall here and are reported as out_of_range together with the value.
    if (decimals !in 0..DECIMALS_MAX) {
      return TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS, "OUT_OF_RANGE".lowercase(), decimals)
    }
    val sym = when (val s = textResult(symbol, SYMBOL_MAX_CODE_POINTS)) {
      is TextResult.Error -> return TokenVerdict.Rejected(TokenRejection.INVALID_SYMBOL, s.error.name.lowercase())
      is TextResult.Ok -> s
    }
    return when (val n = textResult(name, NAME_MAX_CODE_POINTS)) {
      is TextResult.Ok -> TokenVerdict.Ok(n.value, nameFromSymbol = false, symbol = sym.value, decimals = decimals)
      is TextResult.Error -> TokenVerdict.Ok(sym.value, nameFromSymbol = true, symbol = sym.value, decimals = decimals, nameError = n.error)
    }
  }

  /** Run one already-sourced string through the same size/blank/length/sanitize steps a wire-read value takes. */
  private fun textResult(text: String?, maxCodePoints: Int): TextResult {
    // No UTF-8 or layout step applies here; null and "" are both EMPTY.
    if (text.isNullOrEmpty()) return TextResult.Error(TextError.EMPTY)
    // The byte cap is measured on the UTF-8 encoding, as it is for wire data.
    if (text.toByteArray(Charsets.UTF_8).size > MAX_RETURN_DATA_BYTES) return TextResult.Error(TextError.OVERSIZED)
    val safe = sanitize(text)
    if (safe.isEmpty()) return TextResult.Error(TextError.BLANK)
    if (safe.codePointCount(0, safe.length) > maxCodePoints) return TextResult.Error(TextError.TOO_LONG)
    return TextResult.Ok(safe, TextLayout.ABI_STRING)
  }

  // --- Sanitization — remove a defined set of invisible/bidi code points, collapse whitespace, trim. ---

  private val REMOVED_RANGES: List<IntRange> = listOf(
    0x0000..0x0008, 0x000E..0x001F, 0x007F..0x0084, 0x0086..0x009F, 0x00AD..0x00AD, 0x034F..0x034F,
    0x061C..0x061C, 0x115F..0x1160, 0x17B4..0x17B5, 0x180B..0x180F, 0x200B..0x200F, 0x202A..0x202E,
    0x2060..0x206F, 0x3164..0x3164, 0xFE00..0xFE0F, 0xFEFF..0xFEFF, 0xFFA0..0xFFA0, 0xFFF0..0xFFFB,
    0x1BCA0..0x1BCA3, 0x1D173..0x1D17A, 0xE0000..0xE0FFF
  )

  /** Whitespace runs → one space; disallowed code points removed; ends trimmed. */
  fun sanitize(text: String): String {
    // Trace of "  A<U+200B>  B ": the leading spaces are dropped because out is empty, the
    // zero-width space is removed, the inner run becomes one space, and the trailing space is
    // trimmed, giving "A B".
    val out = StringBuilder()
    var i = 0
    while (i < text.length) {
      val cp = text.codePointAt(i)
      i += Character.charCount(cp)
      // Removal is checked first, so a removed code point between two whitespace runs still
      // collapses to a single space.
      if (isRemoved(cp)) continue
      if (isWhitespace(cp)) {
        if (out.isNotEmpty() && out[out.length - 1] != ' ') out.append(' ')
        continue
      }
      out.appendCodePoint(cp)
    }
    // Only one trailing ' ' can remain, because every whitespace code point was already written as
    // ' '.
    return out.toString().trimEnd(' ')
  }

  /**
   * Code points 0x09..0x0D and 0x85 sit outside REMOVED_RANGES, so they become spaces instead of
   * being dropped.
   */
  private fun isWhitespace(cp: Int): Boolean =
    cp in 0x09..0x0D || cp == 0x20 || cp == 0x85 || cp == 0xA0 || cp == 0x1680 ||
      cp in 0x2000..0x200A || cp == 0x2028 || cp == 0x2029 || cp == 0x202F || cp == 0x205F || cp == 0x3000

  // Removed ranges, the U+FDD0..U+FDEF noncharacters, and every plane's U+xFFFE/U+xFFFF.
  private fun isRemoved(cp: Int): Boolean =
    REMOVED_RANGES.any { cp in it } || cp in 0xFDD0..0xFDEF || (cp and 0xFFFE) == 0xFFFE

  // --- Dynamic ABI string + strict UTF-8. -------------------------------------------------------

  private fun abiString(data: ByteArray): ByteArray? {
    // The layout needs an offset word equal to 32, then a length word, then the content padded to
    // a multiple of 32, with no trailing data allowed.
    if (data.size < 64) return null
    val offset = BigInteger(1, data.copyOfRange(0, 32))
    if (offset != BigInteger.valueOf(32)) return null
    val length = BigInteger(1, data.copyOfRange(32, 64))
    // The length is compared as a BigInteger before toInt, so a huge length word is rejected
    // instead of overflowing.
    if (length > BigInteger.valueOf((data.size - 64).toLong())) return null
    val len = length.toInt()
    // For "Tether", len = 6, padded = 32 and the total must be 96 bytes, with bytes 70..95 all
    // zero; len = 0 needs exactly 64 bytes and later ends as BLANK.
    val padded = (len + 31) / 32 * 32
    val contentEnd = 64 + len
    if (data.size != 64 + padded) return null
    for (i in contentEnd until data.size) if (data[i] != 0.toByte()) return null
    return data.copyOfRange(64, contentEnd)
  }

  private fun strictUtf8(bytes: ByteArray): String? =
    try {
      // REPORT makes malformed or unmappable input throw, and the catch turns that into null.
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (_: CharacterCodingException) {
      null
    }
}
