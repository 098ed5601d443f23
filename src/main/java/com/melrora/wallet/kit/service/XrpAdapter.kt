/*
 * Implements the ChainAdapter operations for one XRP Ledger network: balance and account reads,
 * recipient checks, fee quotes, preparing, signing and broadcasting a payment, and paging
 * transaction history. Each network read runs inside client.read, which hands the block one node
 * URL, so all the values a decision rests on come from that node. prepare applies the send rules
 * in a fixed order and stores the answering node's URL and validated ledger index in the payload.
 * sign derives the key, checks it against the payment and signs, and broadcast submits to that
 * stored URL. feeQuote and prepare share the fee and reserve helpers, so both use the same
 * usable-balance arithmetic. historyPage merges the node's account history with the optional sent
 * log, whose pending entries it polls and settles.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.XrplAccount
import com.melrora.wallet.kit.net.XrplClient
import com.melrora.wallet.kit.net.XrplFee
import com.melrora.wallet.kit.net.XrplLedgerState
import com.melrora.wallet.kit.net.XrplTxLookup
import com.melrora.wallet.kit.xrp.XrpAddress
import com.melrora.wallet.kit.xrp.XrpCodec
import com.melrora.wallet.kit.xrp.XrpDestination
import com.melrora.wallet.kit.xrp.XrpPayment
import com.melrora.wallet.kit.xrp.XrpSigner
import java.io.IOException
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The XRP Ledger chain adapter for one network.
 *
 * Every read a signable payload rests on — the reserves, the fee, the sequence, the
 * recipient's flags — is taken from one node inside one read. Usable balance is
 * `balance - reserve` in [accountState], [feeQuote] and [prepare] alike.
 */
class XrpAdapter internal constructor(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    /** The wallet's own record of sent transactions, for ones the node's history does not
     *  list yet. Optional. */
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {

    /**
     * The network must carry Xrpl endpoints. The cast fails on any other kind, and it runs before
     * the fee-policy check on the next line.
     */
    private val client = XrplClient(http, network.endpoints as NetworkEndpoints.Xrpl)
    /**
     * The fee policy supplies the cushion, the maximum fee and the last-ledger offset used by
     * fee() and prepare. A network without one cannot construct this adapter.
     */
    private val policy = network.xrpFees ?: throw IllegalArgumentException("not an XRP network")
    /**
     * The single native asset. Every balance, quote, record and summary from this adapter is
     * stated in it, in drops.
     */
    private val asset = Assets.nativeOf(network)

    /**
     * Ledger state, fee levels and the own account, read from one node. A missing account
     * is an answer, not an error.
     *
     * @property url The node that answered.
     */
    private class Snapshot(
        val url: String,
        val ledger: XrplLedgerState,
        val fee: XrplFee,
        val own: XrplAccount?,
    )

    /**
     * All three reads use the URL that client.read passes in. The reserves, fee levels and account
     * state therefore describe one node, never a mix of nodes.
     */
    private suspend fun snapshot(account: Account): Snapshot =
        client.read {
            Snapshot(
                url = it,
                ledger = client.serverStateAt(it),
                fee = client.feeAt(it),
                own = client.accountInfoAt(it, account.address),
            )
        }

    /**
     * The reserve the account must keep: the base reserve plus the owner reserve for each
     * object the account owns.
     */
    private fun reserve(own: XrplAccount?, ledger: XrplLedgerState): BigInteger =
        ledger.reserveBase + ledger.reserveIncrement * BigInteger.valueOf(own?.ownerCount ?: 0)

    /**
     * The fee in drops: the higher of the base and open-ledger fee with the policy's cushion,
     * capped at the policy maximum. The flag is set when the cap was reached.
     */
    private fun fee(levels: XrplFee): Pair<BigInteger, Boolean> {
        // Takes the larger of the two levels, so a busy open ledger raises the fee above the base
        // fee.
        val estimate = levels.baseFee.max(levels.openLedgerFee)
        // Rounds up. Example: with an estimate of 12 and a cushion of 150, 12 × 150 = 1800, and
        // 1800 / 100 = 18. With a cushion of 101, 12 × 101 = 1212, which rounds up to 13.
        val raw = ceilDiv(estimate * BigInteger.valueOf(policy.cushionPercent.toLong()), HUNDRED)
        // The flag uses >=, so a raw fee exactly at the maximum also counts as congested. Example:
        // with a maximum of 5000, a raw fee of 6000 returns (5000, true) and a raw fee of 18
        // returns (18, false).
        return raw.min(policy.maxFeeDrops) to (raw >= policy.maxFeeDrops)
    }

    /**
     * Rounds the block time up to whole seconds, with a floor of one. Example: 3500 ms gives (3500
     * + 999) / 1000 = 4, and 0 ms gives 0, which is raised to 1.
     */
    private fun etaSeconds(): Long =
        ((network.blockTimeMillis + 999) / 1000).coerceAtLeast(1L)

    // --- Reads --------------------------------------------------------------------------

    override suspend fun balances(
        account: Account,
        assets: List<Asset>,
    ): Map<Asset, BigInteger> {
        // Only the native asset is reported, whatever the assets list holds. A missing account
        // reads as a zero balance rather than an error.
        val own = networkCall { client.read { client.accountInfoAt(it, account.address) } }
        return mapOf(asset to (own?.balance ?: BigInteger.ZERO))
    }

    override suspend fun accountState(account: Account): AccountState {
        // Reads the reserve settings and the account at the same node, so the reserve and the
        // balance it is subtracted from match.
        val (ledger, own) = networkCall {
            client.read {
                client.serverStateAt(it) to client.accountInfoAt(it, account.address)
            }
        }
        val locked = reserve(own, ledger)
        val total = own?.balance ?: BigInteger.ZERO
        return AccountState.Xrp(
            activated = own != null, balance = total, reserve = locked,
            baseReserve = ledger.reserveBase,
            // Usable is never negative.
            available = (total - locked).orZeroIfNegative(),
            masterKeyDisabled = own?.disableMasterKey == true,
        )
    }

    /**
     * Answers before a send with the facts the UI needs about the recipient. For an unfunded
     * recipient, minimumAmount is the base reserve, the smallest payment that can create the
     * account.
     */
    override suspend fun recipientState(
        asset: Asset,
        recipient: String,
        accounts: WalletAccounts,
    ): RecipientState {
        // Validate off the network, then read the recipient's flags; an invalid address
        // returns before any read.
        val xrp = (AddressValidator.validate(network, recipient)
            as? AddressValidation.Valid)?.xrp ?: return RecipientState.None
        // The wallet's own address is the sender asked about in the deposit-authorization query
        // below.
        val own = accounts[network].address
        return networkCall {
            client.read {
                val ledger = client.serverStateAt(it)
                val account = client.accountInfoAt(it, xrp.classicAddress)
                // The deposit-authorization query runs only when the recipient exists and has
                // depositAuth set. The || short-circuits, so an unfunded or unrestricted recipient
                // counts as authorized without an extra read.
                RecipientState.Xrp(
                    classicAddress = xrp.classicAddress,
                    activated = account != null,
                    minimumAmount = if (account == null) ledger.reserveBase else null,
                    requiresDestinationTag = account?.requireDestinationTag == true,
                    depositAuthorized = account == null || !account.depositAuth ||
                        client.depositAuthorizedAt(
                            it,
                            own,
                            xrp.classicAddress,
                        ),
                    disallowsXrp = account?.disallowIncomingXrp == true,
                    isXAddress = xrp.isXAddress,
                    xAddressTag = xrp.tag,
                )
            }
        }
    }

    // --- Quote --------------------------------------------------------------------------

    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote {
        // One snapshot supplies the fee, the reserve and the balance. This is the same arithmetic
        // prepare applies, so the quoted maxSendable matches what prepare would accept against an
        // unchanged ledger.
        val snap = networkCall { snapshot(account) }
        val (fee, congested) = fee(snap.fee)
        val own = snap.own
        val total = own?.balance ?: BigInteger.ZERO
        val locked = reserve(own, snap.ledger)
        val usable = (total - locked).orZeroIfNegative()
        // Example: a balance of 30 with a reserve of 16 gives usable 14. A fee of 1 then gives
        // maxSendable 13. If the fee exceeds usable, the result floors at zero.
        val maxSendable = (usable - fee).orZeroIfNegative()
        // For send max there is no amount to test. The amount rules below are skipped, and only
        // the maxSendable check applies.
        val amount = if (draft.sendMax) null else draft.amount

        // The first matching case wins. An unactivated account is therefore reported before a
        // disabled master key or congestion. With balance 30, usable 14 and fee 1: an amount of 40
        // is InsufficientFunds, while an amount of 20 is covered by the balance but 21 > 14, so it
        // is RESERVE.
        val unusable: WalletError? = when {
            own == null ->
                WalletError.SendRuleViolation(SendRule.ACCOUNT_NOT_ACTIVATED, snap.ledger.reserveBase)
            own.disableMasterKey ->
                WalletError.SendRuleViolation(SendRule.MASTER_KEY_DISABLED)
            congested -> WalletError.SendRuleViolation(SendRule.NETWORK_CONGESTED)
            amount != null && amount > total ->
                WalletError.InsufficientFunds(asset)
            // Covered by the balance but not by what is left above the reserve.
            amount != null && amount + fee > usable ->
                WalletError.SendRuleViolation(SendRule.RESERVE, locked)
            draft.sendMax && maxSendable.signum() <= 0 -> WalletError.BalanceBelowFee
            else -> null
        }
        // The one NORMAL option is returned even when it carries an error, so the caller can still
        // show the fee and the reserve figures.
        val option = FeeOption(
            tier = FeeTier.NORMAL, fee = fee, maxFee = fee,
            etaSeconds = etaSeconds(),
            parameters = FeeParameters.Xrp(
                reserve = locked, baseReserve = snap.ledger.reserveBase,
            ),
            maxSendable = maxSendable,
            error = unusable,
        )
        // The quote is stamped with the context clock and carries usable, the balance above the
        // reserve.
        return FeeQuote(asset, asset, listOf(option), context.clock.nowMillis(), usable, null)
    }

    // --- Prepare ------------------------------------------------------------------------

    private class SendQuote(
        val url: String,
        val ledger: XrplLedgerState,
        val levels: XrplFee,
        val own: XrplAccount?,
        val sequence: Long?,
        val recipient: XrplAccount?,
        val depositAuthorized: Boolean,
    )

    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction {
        val account = accounts[network]
        val tag = request.destinationTag
        /**
         * The tag range is checked before the recipient is resolved, so an out-of-range tag is
         * rejected whatever address accompanies it.
         */
        if (tag != null && tag !in 0L..XrpAddress.MAX_DESTINATION_TAG) {
            throw WalletException(WalletError.SendRuleViolation(SendRule.DESTINATION_TAG_INVALID))
        }
        /**
         * Resolves the trimmed recipient together with the requested tag. An invalid address
         * reports the network the input seems to belong to, and a conflict reports the tag carried
         * by the X-address.
         */
        val destination = when (
            val resolved = XrpAddress.resolveDestination(request.recipient.trim(), request.destinationTag)
        ) {
            is XrpDestination.Resolved -> resolved
            is XrpDestination.Invalid ->
                throw WalletException(
                    WalletError.InvalidAddress(
                        resolved.error, detectAddressNetwork(request.recipient.trim(), network),
                    ),
                )
            is XrpDestination.TagConflict ->
                throw WalletException(
                    WalletError.SendRuleViolation(
                        SendRule.DESTINATION_TAG_CONFLICT, tag = resolved.xAddressTag,
                    ),
                )
        }
        /**
         * Compares the resolved destination, not the raw input, with the wallet's own address.
         */
        if (AddressValidator.sameAddress(network, destination.destination, account.address)) {
            throw WalletException(WalletError.SendRuleViolation(SendRule.SEND_TO_SELF))
        }
        /**
         * Send max skips this check because its amount is only computed after the ledger is read.
         */
        if (!request.sendMax && request.amount.signum() <= 0) {
            throw WalletException(WalletError.AmountZero)
        }

        /**
         * Every read below runs at one node. The URL is kept in the payload so the signed blob is
         * submitted to that same node.
         */
        val quote = networkCall {
            client.read { url ->
                val ledger = client.serverStateAt(url)
                val levels = client.feeAt(url)
                val own = client.accountInfoAt(url, account.address)
                // The sequence from the current ledger, falling back to the validated one.
                val sequence = own?.let {
                    // A second read asks for the current ledger's view, whose sequence can be
                    // ahead of the validated one when sends are still pending. If that read
                    // returns nothing, the validated sequence is used. For an unfunded account the
                    // sequence stays null, and the activation check below then throws.
                    client.accountInfoAt(url, account.address, "current")?.sequence ?: it.sequence
                }
                val recipient = client.accountInfoAt(url, destination.destination)
                // As in recipientState, only a recipient with depositAuth set triggers the
                // preauthorization query. An unfunded recipient passes.
                val authorized = recipient?.depositAuth != true ||
                    client.depositAuthorizedAt(url, account.address, destination.destination)
                SendQuote(
                    url = url,
                    ledger = ledger,
                    levels = levels,
                    own = own,
                    sequence = sequence,
                    recipient = recipient,
                    depositAuthorized = authorized,
                )
            }
        }

        /**
         * These checks run in the same order as the error cases in feeQuote, so prepare fails with
         * the error the quote showed.
         */
        val own = quote.own ?: throw WalletException(
            WalletError.SendRuleViolation(SendRule.ACCOUNT_NOT_ACTIVATED, quote.ledger.reserveBase),
        )
        if (own.disableMasterKey) {
            throw WalletException(WalletError.SendRuleViolation(SendRule.MASTER_KEY_DISABLED))
        }
        /**
         * A fee capped at the policy maximum stops the send instead of paying the cap.
         */
        val (fee, congested) = fee(quote.levels)
        if (congested) {
            throw WalletException(WalletError.SendRuleViolation(SendRule.NETWORK_CONGESTED))
        }

        val locked = reserve(own, quote.ledger)
        // Usable is the balance minus the total reserve, not minus the base.
        val usable = (own.balance - locked).orZeroIfNegative()
        // Send max: everything usable after the fee.
        val amount = if (request.sendMax) usable - fee else request.amount
        if (request.sendMax && amount.signum() <= 0) {
            throw WalletException(WalletError.BalanceBelowFee)
        }
        /**
         * Example with balance 30, reserve 16 and fee 1: 40 fails here. 20 passes here but fails
         * the reserve check below, because 21 > 14.
         */
        if (amount > own.balance) {
            throw WalletException(WalletError.InsufficientFunds(asset))
        }
        if (amount + fee > usable) {
            throw WalletException(
                WalletError.SendRuleViolation(SendRule.RESERVE, locked),
            )
        }
        /**
         * An amount above the codec's largest encodable drop count is rejected as insufficient
         * funds before any payment is built.
         */
        if (amount > XrpCodec.MAX_DROPS) throw WalletException(WalletError.InsufficientFunds(asset))

        // A payment below the reserve base cannot activate an unfunded recipient.
        if (quote.recipient == null && amount < quote.ledger.reserveBase) {
            throw WalletException(
                WalletError.SendRuleViolation(
                    SendRule.RECIPIENT_NOT_ACTIVATED, quote.ledger.reserveBase,
                ),
            )
        }
        /**
         * The tag checked is the resolved one, which may come from an X-address rather than the
         * request field.
         */
        if (quote.recipient?.requireDestinationTag == true && destination.destinationTag == null) {
            throw WalletException(WalletError.SendRuleViolation(SendRule.DESTINATION_TAG_REQUIRED))
        }
        if (!quote.depositAuthorized) {
            throw WalletException(WalletError.SendRuleViolation(SendRule.DEPOSIT_NOT_AUTHORIZED))
        }

        /**
         * The sender's account ID is derived from the public key that is also set as the signing
         * key. A destination whose account ID cannot be derived stops the send as a signing
         * failure.
         */
        val payment = XrpPayment(
            account = XrpAddress.accountId(account.publicKey),
            destination = XrpAddress.accountIdOf(destination.destination)
                ?: throw WalletException(WalletError.SigningFailed),
            amountDrops = amount,
            feeDrops = fee,
            sequence = quote.sequence ?: own.sequence,
            // Expires a fixed number of ledgers after the last validated one.
            lastLedgerSequence = quote.ledger.validatedLedgerIndex + policy.lastLedgerOffset,
            signingPublicKey = account.publicKey,
            destinationTag = destination.destinationTag,
        )

        /**
         * The flag feeds the shared warnings, and the percentage goes into the summary.
         */
        val (high, percent) = feeRatio(asset, amount, asset, fee, prices)
        /**
         * A set, so each warning appears at most once alongside the shared warnings.
         */
        val warnings = warningsFor(network, destination.destination, accounts, high).toMutableSet().apply {
            if (quote.recipient == null) add(SendWarning.RECIPIENT_NOT_ACTIVATED)
            if (quote.recipient?.disallowIncomingXrp == true) add(SendWarning.RECIPIENT_DISALLOWS_XRP)
        }
        /**
         * One clock reading is used for the expiry below. sign compares against the same clock.
         */
        val nowMillis = context.clock.nowMillis()
        val summary = ReviewSummary(
            asset = asset, network = network, from = account.address, to = destination.destination,
            amount = amount, fee = fee, maxFee = fee, feeAsset = asset, total = amount + fee,
            tier = FeeTier.NORMAL, etaSeconds = etaSeconds(), warnings = warnings,
            feePercentOfAmount = percent,
            destinationTag = destination.destinationTag,
            // Three quarters of the time until the last ledger sequence passes.
            expiresAtMillis = nowMillis + (3 * policy.lastLedgerOffset * network.blockTimeMillis) / 4,
        )
        /**
         * The stored request records the resolved classic destination and the final amount, which
         * for send max is the computed one.
         */
        return context.newPrepared(
            request = request.copy(recipient = destination.destination, amount = amount,
                tier = FeeTier.NORMAL, destinationTag = destination.destinationTag),
            summary = summary,
            // The node that answered the quote; the submit goes back to it.
            payload = PreparedPayload.Xrp(payment, quote.url, quote.ledger.validatedLedgerIndex),
        )
    }

    // --- Sign / broadcast ---------------------------------------------------------------

    @Throws(WalletException::class, IOException::class)
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        // Only a payload built by prepare on an XRP adapter is accepted; the cast throws on any
        // other kind.
        val payload = prepared.payload as PreparedPayload.Xrp
        // A prepared transaction past its expiry is not signed.
        prepared.summary.expiresAtMillis?.let { ceiling ->
            if (context.clock.nowMillis() > ceiling) {
                throw WalletException(WalletError.PreparedTransactionExpired)
            }
        }
        // The seed is zeroed as soon as the master key exists, and the master is wiped once the
        // child is derived. The private key bytes are read from the child before the child is
        // wiped.
        val seed = mnemonic.seed()
        val keyBytes = if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(network.derivationPath)
            master.wipe()
            child.privateKey.also { child.wipe() }
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(network.derivationPath)
            master.wipe()
            child.privateKey.also { child.wipe() }
        }
        // The finally block zeroes the key bytes on every exit, including the thrown SigningFailed
        // and a failed check().
        try {
            // The key this signs with must be the key the payment names.
            check(if (network.family.usesEd25519) keyBytes.size == 32
            else Secp256k1.isValidPrivateKey(keyBytes))
            // Signing with a key other than the one named in the payment is refused, for example
            // when the mnemonic does not belong to the prepared account.
            if (!Secp256k1.publicKey(keyBytes).contentEquals(payload.payment.signingPublicKey)) {
                throw WalletException(WalletError.SigningFailed)
            }
            val signed = XrpSigner.sign(payload.payment, keyBytes)
            // Upper-cased, like the hashes in history records, so the hash matches them when
            // compared.
            val hash = signed.hash.uppercase()
            return SignedTransaction(
                prepared = prepared, hash = hash, explorerUrl = network.explorer.transaction(hash),
                payload = SignedPayload.Xrp(
                    signed, endpoint = payload.endpoint, minLedger = payload.minLedger,
                ),
            )
        } finally {
            keyBytes.fill(0)
        }
    }

    /**
     * Submits to the node the transaction was prepared against and classifies the result by
     * the family of its engine result code.
     */
    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val payload = signed.payload as SignedPayload.Xrp
        val result = try {
            // Only NetworkException becomes a broadcast failure. Any other exception propagates to
            // the caller.
            client.submit(payload.endpoint, payload.signed.txBlob.toHex())
        } catch (failure: NetworkException) {
            return broadcastFailure(failure, signed)
        }
        // Classification goes by result-code prefix. Any code outside the six families handled
        // here becomes Unknown, which still carries the hash and explorer link so it can be
        // followed up.
        return when {
            // Applied, queued for retry, or claimed a fee: the transaction was taken.
            result.engineResult == "tesSUCCESS" ||
                result.engineResult.startsWith("ter") ||
                result.engineResult.startsWith("tec") ->
                BroadcastResult.Sent(signed.hash, signed.explorerUrl)
            // Failed, malformed or local errors: the node refused it.
            result.engineResult.startsWith("tef") || result.engineResult.startsWith("tem") ||
                result.engineResult.startsWith("tel") -> {
                // The node's message is preferred, and the bare engine result is used when there
                // is none.
                val reason = result.message ?: result.engineResult
                BroadcastResult.Rejected(WalletError.NodeRejected(reason), reason)
            }
            else -> BroadcastResult.Unknown(signed.hash, signed.explorerUrl)
        }
    }

    // --- Transactions -------------------------------------------------------------------

    override suspend fun historyPage(
        asset: Asset, account: Account, cursor: HistoryCursor?,
    ): HistoryPage = networkCall {
        val own = account.address
        // A cursor token must parse as JSON, since it is the node's own marker passed back
        // unchanged. Anything else is an invalid cursor.
        val marker = cursor?.let {
            runCatching { Json.parseToJsonElement(it.token) }.getOrElse { throw HistoryCursors.invalid() }
        }
        val page = client.accountTx(own, PAGE_SIZE, marker)

        // Entries that toRecord cannot or will not show are dropped, so a page may hold fewer than
        // PAGE_SIZE records.
        val indexed = page.transactions.mapNotNull { toRecord(it, own) }
        // Entries from the sent log are added to the first page only.
        val local = if (cursor == null) localRecords(own, indexed) else emptyList()
        HistoryPage(
            records = indexed + local,
            // The node's marker, serialized as the next cursor.
            next = page.marker?.let { HistoryCursor(it.toString()) },
        )
    }

    private fun toRecord(item: JsonObject, own: String): TxRecord? {
        // The transaction may be under either key. An item with neither is skipped.
        val tx = (item["tx_json"] ?: item["tx"]) as? JsonObject ?: return null
        val meta = item["meta"] as? JsonObject
        val hash = (item.text("hash") ?: tx.text("hash"))?.uppercase() ?: return null
        // A missing or non-boolean validated flag counts as not validated, so the record is
        // pending.
        val validated = (item["validated"] as? JsonPrimitive)?.booleanOrNull ?: false
        val result = meta?.text("TransactionResult")
        // A validated transaction without metadata or with any other result is FAILED.
        val status = when {
            !validated -> TxStatus.PENDING
            result == "tesSUCCESS" -> TxStatus.CONFIRMED
            else -> TxStatus.FAILED
        }

        val sender = tx.text("Account")
        val destination = tx.text("Destination")
        // text() returns only string values, so a numeric Fee field gives a null fee.
        val fee = tx.text("Fee")?.toBigIntegerOrNull()
        // Only a string is an XRP amount in drops; any other form is not counted.
        val delivered = meta?.get("delivered_amount")
            ?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content?.toBigIntegerOrNull()
        // Ledger time counts seconds from the Ripple epoch. Example: a date of 0 becomes 946684800
        // × 1000 ms.
        val time = (tx["date"] as? JsonPrimitive)?.longOrNull
            ?.let { (it + RIPPLE_EPOCH_OFFSET_SECONDS) * 1000 }
        val tag = (tx["DestinationTag"] as? JsonPrimitive)?.longOrNull
        val sentByUs = sender == own
        val isPayment = tx.text("TransactionType") == "Payment"

        fun record(
            direction: TxDirection, amount: BigInteger, counterparty: String?,
            kind: TxKind = TxKind.TRANSFER,
        ) = TxRecord(
            asset = asset, hash = hash, direction = direction, amount = amount,
            // An incoming transaction pays no fee.
            fee = fee.takeIf { direction != TxDirection.IN },
            feeAsset = asset, counterparty = counterparty, timestampMillis = time, status = status,
            confirmations = null,
            explorerUrl = network.explorer.transaction(hash),
            destinationTag = tag,
            kind = kind,
        )

        // A payment to self falls through to the sentByUs case and appears as a zero-amount
        // operation. Incoming items that are not confirmed, and anything neither sent by nor paid
        // to this account, are not listed.
        return when {
            // Sent by this account to someone else. A confirmed payment without an XRP
            // delivered amount moved no XRP and is shown as an operation; a failed one
            // delivered nothing.
            isPayment && sentByUs && destination != own -> when {
                status == TxStatus.CONFIRMED && delivered == null -> record(
                    TxDirection.OUT, BigInteger.ZERO, destination, TxKind.NETWORK_OPERATION,
                )
                else -> record(
                    TxDirection.OUT,
                    delivered.takeIf { status != TxStatus.FAILED } ?: BigInteger.ZERO,
                    destination,
                )
            }
            // Received: only confirmed XRP deliveries of at least MIN_INCOMING_DROPS.
            isPayment && destination == own && !sentByUs ->
                if (status == TxStatus.CONFIRMED && delivered != null && delivered >= MIN_INCOMING_DROPS) {
                    record(TxDirection.IN, delivered, sender)
                } else {
                    null
                }
            // Anything else this account signed is shown at zero as an operation.
            sentByUs -> record(
                TxDirection.OUT, BigInteger.ZERO, destination, TxKind.NETWORK_OPERATION,
            )
            else -> null
        }
    }

    private suspend fun localRecords(
        own: String, indexed: List<TxRecord>,
    ): List<TxRecord> {
        // Without a sent log, only node history is shown.
        val log = sentLog ?: return emptyList()
        // Hashes are compared upper-cased on both sides, so a log entry the node already lists is
        // not shown twice.
        val indexedHashes = indexed.map { it.hash.uppercase() }.toSet()
        val entries = log.forAsset(asset.id).filter {
            it.networkId == network.id && it.hash.uppercase() !in indexedHashes &&
                AddressValidator.sameAddress(network, it.from, own)
        }
        // Only the first MAX_STATUS_POLLS pending entries are looked up on the node.
        var polled = 0
        var validatedIndex: Long? = null
        // entry.status must name a TxStatus constant, because valueOf throws otherwise. A stored
        // failure reason that names no constant is dropped.
        return entries.map { entry ->
            var status = TxStatus.valueOf(entry.status)
            var fee = entry.fee.toBigIntegerOrNull()
            var reason = entry.failureReason?.let { runCatching { TxFailureReason.valueOf(it) }.getOrNull() }
            // Only pending entries are polled, so already-settled entries cost no network read.
            if (status == TxStatus.PENDING && polled < MAX_STATUS_POLLS) {
                polled++
                val found = try {
                    // A network failure leaves the entry pending. It is tried again on a later
                    // first-page load.
                    client.tx(entry.hash, entry.minLedger, entry.lastLedgerSequence)
                } catch (e: NetworkException) {
                    null
                }
                val expired = when (found) {
                    is XrplTxLookup.Found -> {
                        // An unvalidated find stays pending. A validated one is settled in the log
                        // with the fee recorded in the entry.
                        if (found.validated) {
                            status = if (found.result == "tesSUCCESS") TxStatus.CONFIRMED else TxStatus.FAILED
                            log.settle(entry.hash, status, fee)
                        }
                        false
                    }
                    // Not found in the whole searched range, or the last ledger sequence
                    // has already been validated past.
                    is XrplTxLookup.NotFound -> found.searchedAll ||
                        entry.lastLedgerSequence?.let { last ->
                            val current = validatedIndex
                                ?: runCatching { client.validatedLedgerIndex() }.getOrNull()
                                    ?.also { validatedIndex = it }
                            // The validated index is fetched at most once per call once it
                            // succeeds, and cached across the remaining entries. A failed fetch
                            // leaves it null and is retried for the next entry.
                            current != null && current > last
                        } == true
                    null -> false
                }
                // An expired entry is settled as failed with a zero fee and the EXPIRED reason,
                // and the log records that reason too.
                if (expired) {
                    status = TxStatus.FAILED
                    fee = BigInteger.ZERO
                    reason = TxFailureReason.EXPIRED
                    log.settle(entry.hash, status, fee, TxFailureReason.EXPIRED)
                }
            }

            // The record is built from the log entry and the status settled above. An amount that
            // does not parse shows as zero.
            TxRecord(
                asset = asset,
                hash = entry.hash.uppercase(),
                direction = TxDirection.OUT,
                amount = entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO, fee = fee, feeAsset = asset,
                counterparty = entry.to,
                // A pending entry has no time yet.
                timestampMillis = if (status == TxStatus.PENDING) null
                else entry.settledAtMillis ?: entry.createdAtMillis,
                status = status,
                confirmations = null,
                explorerUrl = network.explorer.transaction(entry.hash.uppercase()),
                destinationTag = entry.destinationTag,
                failureReason = reason.takeIf { status == TxStatus.FAILED },
                broadcastAtMillis = entry.createdAtMillis,
            )
        }
    }

    /**
     * Returns content only for string primitives. Numbers, booleans, objects and missing keys all
     * give null.
     */
    private fun JsonObject.text(key: String) =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        // Incoming payments below this many drops are not listed.
        val MIN_INCOMING_DROPS = BigInteger.valueOf(1_000L)
        val HUNDRED = BigInteger.valueOf(100)
        /**
         * The number of transactions requested from the node per history page.
         */
        const val PAGE_SIZE = 50
        // Seconds between the Unix epoch and the Ripple epoch, 2000-01-01T00:00:00Z.
        const val RIPPLE_EPOCH_OFFSET_SECONDS = 946_684_800L

        /**
         * Caps the node lookups made for pending sent-log entries on one first-page load.
         */
        const val MAX_STATUS_POLLS = 5
    }

}
