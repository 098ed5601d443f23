/*
 * Builds a FiatTable from the shared fiat.json text in one pass: it parses the root object, maps
 * each entry of its currencies array through FiatCurrency.create, and then reads the default code
 * and cache hours from the same root.
 */
package com.melrora.wallet.kit.format

import com.melrora.wallet.kit.data.SharedData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The fiat registry parsed from `fiat.json`: the supported currencies
 * (code + minor decimals and flags) plus the default code and FX cache policy.
 */
internal class FiatTable(
    val currencies: List<FiatCurrency>,
    val defaultCode: String,
    val fxCacheHours: Long,
) {
    companion object {
        fun load(): FiatTable {
            val root =
                Json.parseToJsonElement(SharedData.text("fiat.json")).jsonObject
            // getValue throws NoSuchElementException when a required key is absent, so one
            // malformed entry fails the whole load rather than being skipped. The array order is
            // kept.
            val currencies = root.getValue("currencies").jsonArray.map { element ->
                val fields = element.jsonObject
                // code, decimals and native are required; popular and fallbackFx become false only
                // when the key is absent.
                FiatCurrency.create(
                    fields.getValue("code").jsonPrimitive.content,
                    fields.getValue("decimals").jsonPrimitive.int,
                    fields.getValue("native").jsonPrimitive.boolean,
                    fields["popular"]?.jsonPrimitive?.boolean ?: false,
                    fields["fallbackFx"]?.jsonPrimitive?.boolean ?: false,
                )
            }
            // fxCacheHours is parsed from the primitive's text, so a JSON number and a quoted
            // string both work, but a fractional or non-numeric value throws
            // NumberFormatException.
            return FiatTable(
                currencies = currencies,
                defaultCode = root.getValue("default").jsonPrimitive.content,
                fxCacheHours = root.getValue("fxCacheHours").jsonPrimitive.content.toLong(),
            )
        }
    }
}
