/*
 * Writes a BigDecimal as a JSON string using toPlainString and reads it back from either a string
 * or a number node. With a JSON decoder the primitive's content is used whether quoted or not;
 * other decoders must supply a string.
 */
package com.melrora.wallet.kit.net

import java.math.BigDecimal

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
 * `BigDecimal` as a plain string instead of a number node.
 *
 * Deserialization is tolerant towards JSON numbers as well (`0`, `1.5`).
 */
object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind.STRING)

    /**
     * toPlainString avoids exponent notation, so a value of 1E+3 is written as "1000".
     */
    override fun serialize(encoder: Encoder, value: BigDecimal) =
        encoder.encodeString(value.toPlainString())

    override fun deserialize(decoder: Decoder): BigDecimal {
        val text = (decoder as? JsonDecoder)?.decodeJsonElement()?.jsonPrimitive?.content
            ?: decoder.decodeString()
        // Malformed text such as "abc", or a JSON null whose content is "null", gives no
        // BigDecimal and is reported as a SerializationException.
        return text.toBigDecimalOrNull() ?: throw SerializationException("not a number")
    }
}
