/*
 * Writes a BigInteger as a decimal string and reads integer nodes, decimal strings or lowercase
 * 0x-prefixed hex. Decimal text is parsed through BigDecimal, so a whole value such as "5.0" or
 * "1e3" is accepted. Both parser failures are mapped to SerializationException.
 */
package com.melrora.wallet.kit.net

import java.math.BigDecimal
import java.math.BigInteger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Integer quantities from an integer node, a string or `0x` hex. Fractions are an
 * error on an integer field.
 */
object BigIntegerSerializer : KSerializer<BigInteger> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("BigInteger", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BigInteger) =
        encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): BigInteger {
        val text = (decoder as? JsonDecoder)?.decodeJsonElement()?.jsonPrimitive?.content
            ?: decoder.decodeString()
        return try {
            // A bare "0x" becomes zero through ifEmpty, and "0x1f" gives 31. An uppercase "0X"
            // prefix is not matched, so it goes to BigDecimal and fails as not a number.
            if (text.startsWith("0x")) BigInteger(text.substring(2).ifEmpty { "0" }, 16)
            else BigDecimal(text).toBigIntegerExact()
        } catch (e: ArithmeticException) {
            // toBigIntegerExact throws when the fraction is not zero, so "1.5" or "2.50" is
            // rejected while "5.0" passes.
            throw SerializationException("not an integer")
        } catch (e: NumberFormatException) {
            throw SerializationException("not a number")
        }
    }
}
