/*
 * Builds the TON cells a wallet sends. Text comments and jetton transfer bodies become message
 * bodies, and internalMessage wraps each TonOutMessage. signingMessage packs up to four of these
 * into the unsigned wallet payload for V4R2 or W5. signedBody adds a 64-byte signature, and
 * externalMessage wraps the result for submission. The intended order is signingMessage, then
 * signature, then signedBody, then externalMessage.
 */
package com.melrora.wallet.kit.ton

import java.math.BigInteger
import kotlin.math.min

/**
 * Wallet V4R2/W5 external payloads and jetton message bodies.
 */
object TonMessages {
    const val OP_TEXT_COMMENT = 0L
    const val OP_JETTON_TRANSFER = 0x0f8a7ea5L
    const val OP_TRANSFER_NOTIFICATION = 0x7362d09cL
    const val OP_EXCESSES = 0xd53276dbL
    const val OP_W5_ACTION_SEND_MSG = 0x0ec3c86dL
    const val OP_W5_SIGNED_EXTERNAL = 0x7369676eL

    const val MODE_PAY_FEES_SEPARATELY = 1
    const val MODE_IGNORE_ERRORS = 2
    /**
     * Equals MODE_PAY_FEES_SEPARATELY or MODE_IGNORE_ERRORS.
     */
    const val MODE_TRANSFER = 3
    const val MODE_ATTACH_BALANCE = 128
    const val MODE_SEND_ALL = MODE_ATTACH_BALANCE or MODE_IGNORE_ERRORS

    /**
     * The first cell also holds the 32-bit op, so 4 + 123 bytes fill the same 127 bytes as every
     * later cell.
     */
    const val FIRST_CELL_COMMENT_BYTES = 123
    const val NEXT_CELL_COMMENT_BYTES = 127

    const val DEPLOY_VALID_UNTIL = 0xFFFFFFFFL

    fun commentCell(text: String): Cell {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val chunks = ArrayList<ByteArray>()
        // Empty text still yields one empty chunk, so the result is a cell holding only the op.
        chunks += bytes.copyOfRange(0, min(bytes.size, FIRST_CELL_COMMENT_BYTES))
        var offset = FIRST_CELL_COMMENT_BYTES
        // A 300-byte comment splits into chunks of 123, 127 and 50 bytes.
        while (offset < bytes.size) {
            chunks += bytes.copyOfRange(offset, min(bytes.size, offset + NEXT_CELL_COMMENT_BYTES))
            offset += NEXT_CELL_COMMENT_BYTES
        }
        var child: Cell? = null
        // Cells are built from last to first so each one can reference the already built next
        // cell, and only the head carries the op.
        for (index in chunks.indices.reversed()) {
            val builder = CellBuilder()
            if (index == 0) builder.uint(OP_TEXT_COMMENT, 32)
            builder.bytes(chunks[index])
            child?.let(builder::ref)
            child = builder.build()
        }
        return checkNotNull(child)
    }

    /** Inverse of [commentCell] for received messages; never throws on cell-shaped garbage. */
    fun readComment(cell: Cell): String? = runCatching {
        val slice = cell.beginParse()
        // The runCatching wrapper also turns any exception from parsing into null.
        if (slice.remainingBits < 32 || slice.uint(32).toLong() != OP_TEXT_COMMENT) return null
        TonSnake.readBytes(slice)?.let(TonSnake::strictUtf8)
    }.getOrNull()

    /** TEP-74 jetton transfer body; comment is embedded or referenced by bit. */
    fun jettonTransferBody(
        queryId: BigInteger,
        amount: BigInteger,
        destination: TonAddress,
        responseDestination: TonAddress,
        forwardTonAmount: BigInteger,
        comment: String?,
    ): Cell {
        val builder = CellBuilder()
            .uint(OP_JETTON_TRANSFER, 32)
            .uint(queryId, 64)
            .coins(amount)
            .address(destination)
            .address(responseDestination)
            .bit(false)
            .coins(forwardTonAmount)
        // A null comment writes a single 0 bit for the forward payload and nothing more.
        if (comment == null) return builder.bit(false).build()
        val comment = commentCell(comment)
        // The comment is inlined only when it is a single cell and fits alongside the header
        // within the 1023-bit cell limit; otherwise the set bit says it follows as a reference.
        val canInline = comment.refs.isEmpty() && builder.bitLength + 1 + comment.bitLength <= 1023
        return if (canInline) builder.bit(false).append(comment).build() else builder.bit(true).ref(comment).build()
    }

    fun internalMessage(message: TonOutMessage): Cell =
        CellBuilder()
            .bit(false)      // int_msg_info$0
            .bit(true)       // ihr_disabled
            .bit(message.bounce)
            .bit(false)      // bounced
            .address(null)   // source
            .address(message.destination)
            .coins(message.value)
            .bit(false)      // no extra currency
            .coins(BigInteger.ZERO) // message IHR fee
            .coins(BigInteger.ZERO) // forwarding fee
            .uint(0L, 64)    // lt, assigned by chain
            .uint(0L, 32)    // created_at, assigned by chain
            .bit(false)      // no state init
            .bit(true)       // body as reference
            .ref(message.body)
            .build()

    /** Unsigned payload for the V4R2 and W5 wallet contracts. */
    fun signingMessage(
        version: TonWalletVersion,
        walletId: Long,
        validUntil: Long,
        seqno: Long,
        messages: List<TonOutMessage>,
    ): Cell {
        // Each message takes one reference, which limits the count to four.
        require(messages.size in 1..4) { "1 to 4 messages" }
        require(validUntil in 0..0xFFFFFFFFL && seqno in 0..0xFFFFFFFFL)
        return when (version) {
            TonWalletVersion.V4R2 -> CellBuilder()
                .uint(walletId, 32)
                .uint(validUntil, 32)
                .uint(seqno, 32)
                .uint(0L, 8)
                .apply { for (message in messages) uint(message.mode.toLong(), 8).ref(internalMessage(message)) }
                .build()
            TonWalletVersion.W5 -> {
                // Each loop step wraps the previous list, so the last message ends up at the head
                // and the first sits deepest, just above Cell.EMPTY.
                var actions: Cell = Cell.EMPTY
                for (message in messages) {
                    actions = CellBuilder()
                        .uint(OP_W5_ACTION_SEND_MSG, 32)
                        .uint(message.mode.toLong(), 8)
                        .ref(actions)
                        .ref(internalMessage(message))
                        .build()
                }
                CellBuilder()
                    .uint(OP_W5_SIGNED_EXTERNAL, 32)
                    .uint(walletId and 0xFFFFFFFFL, 32)
                    .uint(validUntil, 32)
                    .uint(seqno, 32)
                    .bit(true).ref(actions) // Maybe^ out_actions
                    .bit(false)             // no other actions
                    .build()
            }
        }
    }

    fun signedBody(version: TonWalletVersion, signingMessage: Cell, signature: ByteArray): Cell {
        require(signature.size == 64)
        return when (version) {
            // V4R2 puts the signature before the payload bits, while W5 puts it after them.
            TonWalletVersion.V4R2 -> CellBuilder().bytes(signature).append(signingMessage).build()
            TonWalletVersion.W5 -> CellBuilder().append(signingMessage).bytes(signature).build()
        }
    }

    /** External ingress into the configured wallet contract. */
    fun externalMessage(wallet: TonAddress, body: Cell, stateInit: Cell?): Cell =
        CellBuilder()
            .bits("10")     // ext_in_msg_info$10
            .address(null)  // source
            .address(wallet)
            .coins(BigInteger.ZERO) // import fee
            .apply { if (stateInit != null) bits("11").ref(stateInit) else bit(false) }
            .bit(true) // body as reference
            .ref(body)
            .build()

    /** Hash of the external message carrying [body], without state init. */
    fun normalizedHash(wallet: TonAddress, body: Cell): ByteArray =
        externalMessage(wallet, body, stateInit = null).hash
}
