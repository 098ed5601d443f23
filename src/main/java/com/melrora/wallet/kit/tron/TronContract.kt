package com.melrora.wallet.kit.tron

/**
 * A single contract inside a TRON `raw_data.contract` list.
 *
 * [type] is the contract type number. [transfer] is set only for [TYPE_TRANSFER] and
 * [triggerSmartContract] only for [TYPE_TRIGGER_SMART_CONTRACT]; for any other type both stay null.
 */
class TronContract(
    val type: Int,
    val typeUrl: String,
    val permissionId: Int,
    val transfer: TransferContract?,
    val triggerSmartContract: TriggerSmartContract?,
) {
    companion object {
        const val TYPE_TRANSFER = 1 // TransferContract
        const val TYPE_TRIGGER_SMART_CONTRACT = 31 // TriggerSmartContract

        /**
         * These are the google.protobuf.Any type_url values of the two messages. The decoder picks
         * which body to parse from type alone, so typeUrl is never checked against it.
         */
        const val TYPE_URL_TRANSFER = "type.googleapis.com/protocol.TransferContract"
        const val TYPE_URL_TRIGGER_SMART_CONTRACT = "type.googleapis.com/protocol.TriggerSmartContract"
    }
}
