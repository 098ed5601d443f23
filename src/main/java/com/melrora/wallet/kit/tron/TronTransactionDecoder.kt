/*
 * Decodes a serialized TRON `raw_data` protobuf into a TronRawTransaction by walking its top-level
 * fields with ProtoReader. Each contract entry goes through decodeContract, which unwraps the
 * nested `Any` message and then, based only on the numeric contract type, decodes the inner value
 * as a transfer or a trigger-smart-contract. Parse errors at any nesting level surface as
 * ProtobufException.
 */
package com.melrora.wallet.kit.tron

import com.melrora.wallet.kit.encoding.ProtoReader
import com.melrora.wallet.kit.encoding.ProtobufException

/**
 * Decodes the `raw_data` protobuf of a TRON transaction and each contract in it.
 * Unknown fields are skipped.
 */
object TronTransactionDecoder {
    /** Decode a serialized `raw_data`. */
    @Throws(ProtobufException::class)
    fun decodeRaw(raw: ByteArray): TronRawTransaction {
        // These defaults stand whenever a field is absent, so a missing field reads as empty or
        // zero rather than causing a failure.
        var refBlockBytes = byteArrayOf()
        var refBlockNum = 0L
        var refBlockHash = byteArrayOf()
        var expiration = 0L
        var timestamp = 0L
        var feeLimit = 0L
        var data = byteArrayOf()
        val contracts = mutableListOf<TronContract>()
        var authCount = 0
        var hasScripts = false

        // A scalar field that repeats keeps its last occurrence because each one overwrites the
        // previous value, while contracts accumulate in input order.
        ProtoReader.parse(raw).forEach { field ->
            when (field.number) {
                1 -> refBlockBytes = field.asBytes
                3 -> refBlockNum = field.asLong
                4 -> refBlockHash = field.asBytes
                8 -> expiration = field.asLong
                10 -> data = field.asBytes
                11 -> contracts += decodeContract(field.asBytes)
                14 -> timestamp = field.asLong
                18 -> feeLimit = field.asLong
                // Auth entries are counted but never decoded, so two field-9 entries give
                // authCount 2.
                9 -> authCount++
                12 -> hasScripts = true
            }
        }

        return TronRawTransaction(
            refBlockBytes = refBlockBytes,
            refBlockNum = refBlockNum,
            refBlockHash = refBlockHash,
            expiration = expiration,
            timestamp = timestamp,
            feeLimit = feeLimit,
            data = data,
            contracts = contracts,
            authCount = authCount,
            hasScripts = hasScripts,
        )
    }

    /**
     * The order of fields does not matter, because the inner value is decoded only after the whole
     * contract has been read. For example, type 1 yields a transfer with a null trigger, while
     * type 2 yields two nulls and the value is dropped.
     */
    @Throws(ProtobufException::class)
    private fun decodeContract(bytes: ByteArray): TronContract {
        var type = 0
        var typeUrl = ""
        var value = byteArrayOf()
        var permissionId = 0

        ProtoReader.parse(bytes).forEach { field ->
            when (field.number) {
                // toInt keeps only the low 32 bits of the varint.
                1 -> type = field.asLong.toInt()
                // google.protobuf.Any: type_url (1) and value (2)
                2 -> ProtoReader.parse(field.asBytes).forEach { any ->
                    when (any.number) {
                        1 -> typeUrl = any.asBytes.toString(Charsets.UTF_8)
                        2 -> value = any.asBytes
                    }
                }
                5 -> permissionId = field.asLong.toInt()
            }
        }

        // typeUrl is stored but never compared with type, so only the numeric type chooses the
        // decoder.
        return TronContract(
            type = type,
            typeUrl = typeUrl,
            permissionId = permissionId,
            transfer = if (type == TronContract.TYPE_TRANSFER) decodeTransfer(value) else null,
            triggerSmartContract =
                if (type == TronContract.TYPE_TRIGGER_SMART_CONTRACT) decodeTrigger(value) else null,
        )
    }

    @Throws(ProtobufException::class)
    private fun decodeTransfer(bytes: ByteArray): TransferContract {
        var owner = byteArrayOf()
        var to = byteArrayOf()
        var amount = 0L
        // The owner and recipient bytes are kept as read, with no length or `0x41` prefix check
        // like the one TronAddress.decode applies.
        ProtoReader.parse(bytes).forEach { field ->
            when (field.number) {
                1 -> owner = field.asBytes
                2 -> to = field.asBytes
                3 -> amount = field.asLong
            }
        }
        return TransferContract(owner, to, amount)
    }

    @Throws(ProtobufException::class)
    private fun decodeTrigger(bytes: ByteArray): TriggerSmartContract {
        var owner = byteArrayOf()
        var contract = byteArrayOf()
        var callValue = 0L
        var data = byteArrayOf()
        var callTokenValue = 0L
        var tokenId = 0L
        // Field numbers 1 to 6 follow the order of the TriggerSmartContract constructor
        // parameters.
        ProtoReader.parse(bytes).forEach { field ->
            when (field.number) {
                1 -> owner = field.asBytes
                2 -> contract = field.asBytes
                3 -> callValue = field.asLong
                4 -> data = field.asBytes
                5 -> callTokenValue = field.asLong
                6 -> tokenId = field.asLong
            }
        }
        return TriggerSmartContract(owner, contract, callValue, data, callTokenValue, tokenId)
    }
}
