package com.melrora.wallet.kit.net

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One page of account transactions. [transactions] are the raw entries; [marker] is the paging
 * marker, if any.
 */
data class XrplAccountTxPage(val transactions: List<JsonObject>, val marker: JsonElement?)
