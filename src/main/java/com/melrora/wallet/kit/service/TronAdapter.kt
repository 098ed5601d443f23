/*
 * Implements the ChainAdapter contract for one TRON network: balance reads, token detection and
 * lookup, paged TRX and TRC-20 history, finality, fee quotes, and the prepare, sign and broadcast
 * path for TRX and TRC-20 transfers. Every chain read goes through the TronGridClient held in
 * tron. Most public methods turn its NetworkException into a WalletException. feeQuote and prepare
 * share estimate and market, so the fee shown in a quote and the fee used when preparing come from
 * the same computation. prepare has the node build the transaction and checks it against a locally
 * built TronIntent. sign checks that pair again and signs only with the key whose address equals
 * the intent's owner. broadcast then sends the body that sign produced.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.DetectedToken
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.assets.TokenMetadataRules
import com.melrora.wallet.kit.assets.TokenVerdict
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
import com.melrora.wallet.kit.encoding.Abi
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TronGridClient
import com.melrora.wallet.kit.net.TronGridTransaction
import com.melrora.wallet.kit.tron.Trc20
import com.melrora.wallet.kit.tron.TronAddress
import com.melrora.wallet.kit.tron.TronIntent
import com.melrora.wallet.kit.tron.TronSigner
import com.melrora.wallet.kit.tron.TronTransactionVerifier
import com.melrora.wallet.kit.tron.TronVerification
import com.melrora.wallet.kit.tron.TronVerificationError
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.math.BigInteger

/**
 * TRON adapter - native TRX and TRC-20 on one network. A TRC-20 transfer pays its energy
 * and bandwidth fees in TRX.
 *
 * Prepared transactions are re-verified against their intent before signing, and signing
 * requires the key derived from the seed to match the prepared sender's address.
 */
class TronAdapter internal constructor(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
) : ChainAdapter {
    /**
     * The cast fails with a ClassCastException at construction when the network's endpoints are
     * not the Tron variant, so a mismatched network never reaches any method.
     */
    internal val tron = TronGridClient(http, network.endpoints as NetworkEndpoints.Tron)
    private val native = Assets.nativeOf(network)
    /**
     * Network-specific bounds win over the companion defaults. estimate clamps the automatic
     * TRC-20 fee limit into [minFeeLimit, maxFeeLimit] and rejects any energy cost above
     * maxFeeLimit.
     */
    private val minFeeLimit: BigInteger = network.tronFeeLimitMin ?: DEFAULT_FEE_LIMIT
    private val maxFeeLimit: BigInteger = network.tronFeeLimitMax ?: MAX_FEE_LIMIT

    /** Reads with at most [BALANCE_CONCURRENCY] requests in flight; fails only when no read succeeded. */
    override suspend fun balanceReadings(account: Account, assets: List<Asset>): Map<Asset, BalanceReading> {
        // The filter keeps only assets on this network and drops tokens without a contract, which
        // makes the later contract!! safe. distinct ensures each asset is read once.
        val owner = account.address
        val wanted = assets
            .filter { it.network.id == network.id && (!it.isToken || it.contract != null) }
            .distinct()
        // An empty selection returns an empty map without any request and without throwing.
        if (wanted.isEmpty()) return emptyMap()
        // The two permits cap concurrent reads at BALANCE_CONCURRENCY. The async jobs are all
        // started, but only two run a request at a time.
        val gate = Semaphore(BALANCE_CONCURRENCY)
        // coroutineScope waits for every child. An exception other than NetworkException in one
        // read cancels the others and propagates out of this method.
        val readings = coroutineScope {
            wanted.map { asset ->
                async {
                    gate.withPermit {
                        asset to try {
                            val amount = if (asset.isToken) {
                                tron.trc20BalanceOf(owner, asset.contract!!)
                            } else {
                                // An account the client reports as absent counts as a zero TRX
                                // balance rather than as an error.
                                tron.account(owner)?.balance ?: BigInteger.ZERO
                            }
                            BalanceReading(amount = amount, error = null)
                        } catch (e: NetworkException) {
                            // A failed read is kept as a per-asset error, so one failing asset
                            // does not discard the others.
                            BalanceReading(amount = null, error = e.toWalletError())
                        }
                    }
                }
            }.awaitAll()
        }.toMap()

        // Throws only when every read failed, reporting the first asset's error. wanted is
        // non-empty here, so first() always exists. A partial success returns the mixed map,
        // errors included.
        if (readings.values.all { it.amount == null }) {
            throw WalletException(readings.values.first().error ?: WalletError.ServiceUnavailable)
        }
        return readings
    }

    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> {
        val readings = balanceReadings(account, assets)
        // The required list is every requested asset on this network, not the contract-filtered
        // list that balanceReadings actually reads.
        return requireAmounts(readings, assets.filter { it.network.id == network.id })
    }

    /**
     * One account read supplies both the TRX balance and the TRC-20 balances. Entries with a zero
     * balance and contract strings that fail address validation are skipped silently, not
     * reported.
     */
    override suspend fun detectTokens(account: Account): DetectionPart = try {
        val info = tron.account(account.address)
        val found = buildList {
            if (info != null && info.balance.signum() > 0) {
                add(DetectedToken(network, null, info.balance, native))
            }
            info?.trc20?.forEach { (contractText, balance) ->
                if (balance.signum() > 0) {
                    (AddressValidator.validate(network, contractText) as? AddressValidation.Valid)
                        ?.address?.let { valid ->
                            add(DetectedToken(network, valid, balance, Assets.catalogToken(network, valid)))
                        }
                }
            }
        }
        // A NetworkException from the account read fails the whole detection instead of returning
        // a partial list.
        DetectionPart(found, true)
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun lookupToken(contract: String, account: Account): TokenLookup = try {
        // The code check runs first, so an address without contract code costs one request and
        // yields NotContract.
        val listedContract = tron.hasContractCode(contract)
        if (!listedContract) {
            TokenLookup.NotContract
        } else {
            val owner = account.address
            // The three metadata calls run one after another. The destructuring below depends on
            // this order: name, symbol, decimals.
            val responses = listOf("name()", "symbol()", "decimals()")
                .map { signature -> tron.constantCall(owner, contract, signature) }
            // A single response judged not-a-contract outweighs the other two and yields
            // NotContract.
            if (responses.any(TokenMetadataRules::tronIsNotContract)) {
                TokenLookup.NotContract
            } else {
                val (name, symbol, decimals) = responses.map(TokenMetadataRules::tronOutcome)
                when (val verdict = TokenMetadataRules.verdict(name, symbol, decimals)) {
                    is TokenVerdict.Rejected -> TokenLookup.Rejected(verdict)
                    is TokenVerdict.Ok -> TokenLookup.Found(
                        network = network,
                        contract = contract,
                        verdict = verdict,
                        balance = try {
                            // A failed balance read still returns Found, with a null balance,
                            // because the metadata verdict is already known.
                            tron.trc20BalanceOf(owner, contract)
                        } catch (_: NetworkException) {
                            null
                        },
                    )
                }
            }
        }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun historyPage(asset: Asset, account: Account, cursor: HistoryCursor?): HistoryPage = try {
        val owner = account.address

        if (!asset.isToken) {
            // Entries that are not plain TRX transfers map to null and are dropped. A page can
            // therefore hold fewer than PAGE_SIZE records while still having a next cursor.
            val (page, next) = tron.transactionsPage(owner, PAGE_SIZE, cursor?.token)
            HistoryPage(page.mapNotNull { it.toTrxRecord(owner) }, HistoryCursors.ofText(next))
        } else {
            tokenHistoryPage(asset, owner, cursor)
        }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Token transfers are paired with the owner's own contract calls by transaction ID, which
     * supplies outgoing fees and failed calls. A malformed cursor is rejected as a whole.
     */
    private suspend fun tokenHistoryPage(asset: Asset, owner: String, cursor: HistoryCursor?): HistoryPage {
        // The cursor pairs the transfer-feed token with a timestamp. The timestamp must parse as a
        // Long, otherwise HistoryCursors.invalid() is thrown.
        val state = cursor?.let { value ->
            HistoryCursors.pair(value)?.let { (transfers, calls) ->
                transfers to (calls.toLongOrNull() ?: throw HistoryCursors.invalid())
            }
        }
        val contract = asset.contract!!
        // Only the transfer token from the cursor drives the transfer feed. The stored timestamp
        // bounds the own-call read further down.
        val (incoming, transferNext) = tron.trc20TransfersPage(owner, contract, PAGE_SIZE, state?.first)

        // Numbers the transfer events of one transaction in page order.
        val ordinals = LinkedHashMap<String, Int>()
        // merge starts each transaction ID at 0 and adds 1 per further event. A transaction with
        // two Transfer events therefore gets indexes 0 and 1. Numbering happens before the
        // zero-value filter, so the indexes keep their positions even when a zero-value event is
        // dropped. A missing type counts as Transfer.
        val transfers = incoming
            .filter { it.type == null || it.type == "Transfer" }
            .map { transfer ->
                transfer to ordinals.merge(transfer.transactionId, 0) { previous, _ -> previous + 1 }!!
            }
            .filter { (transfer, _) -> transfer.value.signum() > 0 }

        // The secondary address-history read is best-effort: it supplies own-call failure and
        // fee data, but a failure must not hide an otherwise valid page of token transfers.
        val oldestSeen = incoming.mapNotNull { it.blockTimestamp }.minOrNull()
        val ownCalls = try {
            if (cursor == null) {
                // The first page reads the owner's recent transactions without paging. Later pages
                // pass this page's oldest transfer timestamp and the cursor's stored timestamp as
                // bounds.
                tron.transactions(owner).mapNotNull { it.ownTokenCall(owner, asset) }
            } else {
                if (oldestSeen != null) {
                    tron.transactionsPage(
                        owner, PAGE_SIZE, null, true, oldestSeen, state?.second,
                    ).first.mapNotNull { it.ownTokenCall(owner, asset) }
                } else {
                    // No timestamps to bound the window; skip the read.
                    emptyList()
                }
            }
        } catch (_: NetworkException) {
            emptyList()
        }
        // Only confirmed own calls lend their fee to transfer rows. A hash seen twice keeps the
        // last fee, as associate does.
        val feeByHash = ownCalls.filter { it.status == TxStatus.CONFIRMED }.associate { it.hash to it.fee }

        // Incoming rows carry no fee, because the sender pays it. Outgoing and self rows take the
        // fee of a matching confirmed own call, or null when there is no match.
        val rows = transfers.map { (transfer, index) ->
            val direction = direction(owner, transfer.from, transfer.to)
            TxRecord(
                asset = asset,
                hash = transfer.transactionId,
                direction = direction,
                amount = transfer.value,
                fee = if (direction == TxDirection.IN) null else feeByHash[transfer.transactionId],
                feeAsset = native,
                counterparty = if (direction == TxDirection.IN) transfer.from else transfer.to,
                timestampMillis = transfer.blockTimestamp,
                status = TxStatus.CONFIRMED,
                confirmations = null,
                explorerUrl = network.explorer.transaction(transfer.transactionId),
                logIndex = index,
            )
        }
        // Failed own calls without a matching transfer row are appended, so failed sends still
        // appear in the token history.
        val unmatchedFailures = ownCalls.filter { call ->
            call.status == TxStatus.FAILED && rows.none { row -> row.hash == call.hash }
        }
        val page = (rows + unmatchedFailures)
            .sortedByDescending { it.timestampMillis ?: -1L }
        // A next cursor exists only while the transfer feed has more pages. It stores this page's
        // oldest timestamp, falling back to the previous stored value and then to 0. For example,
        // an oldest blockTimestamp of 1700000 is stored as "1700000".
        val newCursor = transferNext?.let { transfers ->
            HistoryCursors.ofPair(transfers, (oldestSeen ?: state?.second ?: 0L).toString())
        }
        return HistoryPage(page, newCursor)
    }

    override suspend fun finality(record: TxRecord, account: Account): TxFinality = try {
        // A hash that is not yet solidified reports Finalizing with the network's finalitySeconds
        // as its expected wait.
        if (tron.isSolidified(record.hash)) TxFinality.Final() else TxFinality.Finalizing(network.finalitySeconds)
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Extracts an owner-initiated TRC-20 transfer call to the tracked contract. The transfer
     * selector, its encoding and a receipt are all required.
     */
    private fun TronGridTransaction.ownTokenCall(owner: String, asset: Asset): TxRecord? {
        // Transactions with zero or several contracts are ignored. Only one TriggerSmartContract
        // from the owner to this asset's contract qualifies, with addresses compared in base58.
        val contractRaw = rawData.contract.singleOrNull() ?: return null
        if (contractRaw.type != "TriggerSmartContract") return null
        val target = contractRaw.parameter.value
        if (target.ownerAddress?.toBase58() != owner) return null
        if (target.contractAddress?.toBase58() != asset.contract) return null
        val hex = target.data?.takeIf(Hex::isValid) ?: return null
        // The call data must be valid hex and decode as a transfer call, giving the recipient
        // bytes and the amount. Anything else yields null.
        val call = Abi.decodeTransferCall(Hex.decode(hex) ?: return null) ?: return null
        // 0x41 is the TRON address prefix byte.
        val recipient = TronAddress.encode(byteArrayOf(0x41) + call.first)
        // A transaction without a receipt or without contractRet yields null, so pending calls are
        // not listed here. Any result other than SUCCESS counts as FAILED.
        val result = ret.firstOrNull() ?: return null
        val status = when (result.contractRet ?: return null) {
            "SUCCESS" -> TxStatus.CONFIRMED
            else -> TxStatus.FAILED
        }
        return TxRecord(
            asset = asset,
            hash = txID,
            direction = if (recipient == owner) TxDirection.SELF else TxDirection.OUT,
            amount = call.second,
            fee = (result.fee ?: ((netFee ?: 0L) + (energyFee ?: 0L))).toBigInteger(),
            feeAsset = native,
            counterparty = recipient,
            timestampMillis = blockTimestamp ?: rawData.timestamp,
            status = status,
            confirmations = null,
            explorerUrl = network.explorer.transaction(txID),
        )
    }

    /** null for anything that is not a plain TRX transfer. */
    private fun TronGridTransaction.toTrxRecord(owner: String): TxRecord? {
        // Only a single TransferContract qualifies. Its addresses may come as hex and are
        // converted by toBase58 before the direction is decided.
        val contract = rawData.contract.singleOrNull() ?: return null
        if (contract.type != "TransferContract") return null
        val value = contract.parameter.value
        val from = value.ownerAddress?.toBase58()
        val to = value.toAddress?.toBase58()
        val direction = direction(owner, from, to)
        val result = ret.firstOrNull()
        return TxRecord(
            asset = native,
            hash = txID,
            direction = direction,
            amount = (value.amount ?: 0L).toBigInteger(),
            // The fee of an incoming transfer is paid by the sender.
            fee = if (direction == TxDirection.IN) null else (result?.fee ?: ((netFee ?: 0L) + (energyFee ?: 0L))).toBigInteger(),
            feeAsset = native,
            counterparty = if (direction == TxDirection.IN) from else to,
            timestampMillis = blockTimestamp ?: rawData.timestamp,
            confirmations = null,
            status = when (result?.contractRet) {
                // A transaction without a receipt result is shown as pending.
                null -> TxStatus.PENDING
                "SUCCESS" -> TxStatus.CONFIRMED
                else -> TxStatus.FAILED
            },
            explorerUrl = network.explorer.transaction(txID),
        )
    }

    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote = try {
        // An invalid or missing recipient becomes null. estimate then assumes an activated
        // recipient for TRX, and probes TRC-20 energy with a transfer to the owner.
        val recipient = draft.recipient?.let {
            (AddressValidator.validate(network, it) as? AddressValidation.Valid)?.address
        }
        // balances throws when every read fails. The getValue calls below assume both the native
        // asset and draft.asset are present in the result.
        val balanceMap = balances(account, listOf(native, draft.asset).distinct())
        val owner = account.address
        // draft.amount may be null. A null or non-positive amount is simulated as 1 for tokens.
        val quoted = estimate(draft.asset, owner, recipient, draft.amount)
        val nativeBalance = balanceMap.getValue(native)
        val assetBalance = balanceMap.getValue(draft.asset)
        val option = tronFeeOption(quoted.parameters, draft, native, nativeBalance, assetBalance)

        FeeQuote(
            asset = draft.asset,
            feeAsset = native,
            options = listOf(option),
            fetchedAtMillis = context.clock.nowMillis(),
            market = market(quoted, nativeBalance, assetBalance),
        )
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    private fun market(quoted: Estimate, nativeBalance: BigInteger, assetBalance: BigInteger) = FeeMarket.Tron(
        parameters = quoted.parameters,
        energyPrice = quoted.energyPrice,
        fullEnergyCost = quoted.fullEnergyCost,
        maxFeeLimit = maxFeeLimit,
        nativeBalance = nativeBalance,
        assetBalance = assetBalance,
    )

    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction = try {
        // Network reads and the estimate use this account's address, and the prepared intent names
        // it as the owner.
        val account = accounts[network]
        val owner = account.address
        val recipient = requireRecipient(network, request.recipient).address
        val asset = request.asset
        val balanceMap = balances(account, listOf(native, asset).distinct())
        val nativeBalance = balanceMap.getValue(native)
        // A TRX sendMax is first estimated with the whole balance, and the fee is subtracted
        // afterwards. A missing amount without sendMax also falls back to the asset balance here.
        var baseline = estimate(
            asset,
            owner,
            recipient,
            (if (request.sendMax) null else request.amount) ?: balanceMap.getValue(asset),
        )
        // A custom fee is accepted only as CustomFee.Tron on a token transfer. It is checked
        // against the market built from the uncustomised estimate.
        val customWarnings = request.customFee?.let {
            if (it !is CustomFee.Tron || !asset.isToken) {
                throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.NotApplicable)))
            }
            requireCustomFee(CustomFees.tronIssues(it, market(baseline, nativeBalance, balanceMap.getValue(asset))))
        } ?: emptyList()
        // The cast is safe because the block above already threw for any other custom fee type.
        // Only the fee limit changes; the energy figures are kept.
        baseline = request.customFee?.let {
            baseline.withFeeLimit((it as CustomFee.Tron).feeLimit)
        } ?: baseline
        val fee = baseline.total
        // For a TRX sendMax, the amount is the TRX balance minus the fee. For example, a balance
        // of 5_000_000 and a fee of 270_000 give 4_730_000. A result of zero or less throws
        // BalanceBelowFee.
        val amount = when {
            !request.sendMax -> request.amount!!
            // SendMax on TRC-20 moves the whole token balance; the fee is paid in TRX.
            asset.isToken -> balanceMap.getValue(asset)
            else -> nativeBalance.subtract(fee).takeIf { it.signum() > 0 } ?: throw WalletException(WalletError.BalanceBelowFee)
        }
        // A zero amount means an empty balance under sendMax, and an explicit zero amount
        // otherwise, so each case gets its own error.
        if (amount.signum() <= 0) throw WalletException(if (request.sendMax) WalletError.InsufficientFunds(asset) else WalletError.AmountZero)
        if (amount > balanceMap.getValue(asset)) throw WalletException(WalletError.InsufficientFunds(asset))

        // A token transfer needs TRX for the fee and the token for the amount, checked separately.
        // A TRX transfer needs amount plus fee in TRX.
        if (asset.isToken) {
            if (nativeBalance < fee) throw WalletException(WalletError.InsufficientFeeBalance(native))
        } else if (amount + fee > nativeBalance) {
            throw WalletException(WalletError.InsufficientFundsWithFee)
        }

        // The node builds the transaction; it is verified against the intent before use.
        val (intent, node) = if (asset.isToken) {
            // Token estimates always set feeLimit, and withFeeLimit keeps it non-null, so the
            // assertion holds on this branch.
            val feeLimit = baseline.parameters.feeLimit!!
            val contract = asset.contract!!
            val intent = TronIntent.Trc20Transfer(
                owner = owner,
                contract = contract,
                to = recipient,
                amount = amount,
                feeLimit = feeLimit,
            )

            // The node receives the same owner, contract, recipient, amount and fee limit as the
            // intent, so the verification below can compare the two.
            intent to tron.triggerSmartContract(
                owner,
                contract,
                "transfer(address,uint256)",
                Trc20.transferParameter(decode(recipient), amount),
                feeLimit,
            )
        } else {
            val intent = TronIntent.TrxTransfer(owner, recipient, amount)

            intent to tron.createTransaction(owner, recipient, amount)
        }
        // Verification runs before anything is returned, so a node-built transaction that differs
        // from the intent, or has already expired, never reaches signing.
        verifyOrThrow(node.txId, node.rawDataHex, intent)

        val (estimatedClass, feeRatio) = feeRatio(
            asset = asset,
            amount = amount,
            feeAsset = native,
            fee = fee,
            prices = prices,
        )
        // The activation warning is added only when the TRX estimate found the recipient inactive.
        // Token estimates always report the recipient as activated.
        val warnings = warningsFor(network, recipient, accounts, estimatedClass, asset).toMutableSet()
        if (!baseline.parameters.recipientActivated) warnings += SendWarning.RECIPIENT_NOT_ACTIVATED
        val summary = ReviewSummary(
            asset = asset,
            network = network,
            from = owner,
            to = recipient,
            amount = amount,
            fee = fee,
            maxFee = fee,
            feeAsset = native,
            total = if (asset.isToken) null else amount + fee,
            tier = FeeTier.NORMAL,
            etaSeconds = ETA_SECONDS,
            warnings = warnings,
            feePercentOfAmount = feeRatio,
            customFee = request.customFee,
            customFeeWarnings = customWarnings,
        )

        // The stored request is normalised to the validated recipient, the final amount and the
        // NORMAL tier, so the summary and the payload agree.
        context.newPrepared(
            request = request.copy(recipient = recipient, amount = amount, tier = FeeTier.NORMAL),
            summary = summary,
            payload = PreparedPayload.Tron(node, intent),
        )
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    // -----------
    // THE ONE SIGNING BOUNDARY
    // -----------

    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        // The cast throws when the prepared transaction came from another adapter's payload type.
        val payload = prepared.payload as PreparedPayload.Tron
        val node = payload.node
        // Verification is repeated at signing time, against the current clock, because a
        // transaction prepared earlier may have expired or been altered since.
        verifyOrThrow(node.txId, node.rawDataHex, payload.intent)
        val path = network.derivationPath
        val seed = mnemonic.seed()
        // The seed is zeroed as soon as the master key exists. Master and child keys are wiped
        // once the raw private key has been copied out.
        val privateKey = if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            val key = child.privateKey
            child.wipe()
            key
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            val key = child.privateKey
            child.wipe()
            key
        }
        val signature = try {
            // check throws IllegalStateException on a malformed key before any signing or address
            // comparison happens.
            check(if (network.family.usesEd25519) privateKey.size == 32 else Secp256k1.isValidPrivateKey(privateKey))
            // Only the key of the prepared sender may sign.
            val signingAddress = TronAddress.fromPublicKey(Secp256k1.publicKey(privateKey))
            if (signingAddress != payload.intent.owner) throw WalletException(WalletError.SigningFailed)
            // The signature covers the bytes of the transaction ID, which the verification above
            // ties to the raw data and the intent.
            TronSigner.sign(Hex.decode(node.txId), privateKey)
        } finally {
            // The private key is zeroed whether signing succeeds or throws.
            privateKey.fill(0)
        }
        val body = TronGridClient.broadcastBody(node, signature.toHex())
        return SignedTransaction(
            prepared = prepared,
            hash = node.txId,
            explorerUrl = network.explorer.transaction(node.txId),
            payload = SignedPayload.Tron(body),
        )
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val body = (signed.payload as SignedPayload.Tron).broadcastBody
        return try {
            val reply = tron.broadcast(body)
            // DUP_TRANSACTION_ERROR is treated as Sent, so broadcasting the same signed
            // transaction again reports success instead of a rejection.
            if (reply.accepted || reply.code == "DUP_TRANSACTION_ERROR") {
                BroadcastResult.Sent(signed.hash, signed.explorerUrl)
            } else {
                // The node's message is preferred, with the reply code used when there is no
                // message.
                BroadcastResult.Rejected(
                    WalletError.NodeRejected(reply.message ?: reply.code),
                    reply.message ?: reply.code,
                )
            }
        } catch (e: NetworkException) {
            // Transport failures are handed to broadcastFailure instead of being thrown.
            broadcastFailure(e, signed)
        }
    }

    /**
     * The verifier is given the current time, which is how an expired transaction is detected.
     * EXPIRED gets its own error; every other verification error is wrapped with its cause.
     */
    private fun verifyOrThrow(txId: String, rawDataHex: String, intent: TronIntent) {
        val verification = TronTransactionVerifier.verify(txId, rawDataHex, intent, context.clock.nowMillis())
        if (verification is TronVerification.Rejected) {
            throw WalletException(
                if (verification.error == TronVerificationError.EXPIRED) {
                    WalletError.PreparedTransactionExpired
                } else {
                    WalletError.TransactionVerificationFailed(verification.error)
                },
            )
        }
    }

    /**
     * Estimates bandwidth, energy and account-activation costs. A failed or empty simulation
     * falls back to [FALLBACK_TRC20_ENERGY]; a full energy cost above the maximum fee limit fails.
     */
    private suspend fun estimate(asset: Asset, owner: String, recipient: String?, amount: BigInteger?): Estimate {
        // Missing chain parameters fall back to the companion defaults.
        val params = tron.chainParameters()
        val bandwidthPrice = (params["getTransactionFee"] ?: DEFAULT_TRANSACTION_FEE).toBigInteger()
        val resource = tron.accountResource(owner)
        val bytes = if (asset.isToken) TRC20_TRANSFER_BYTES else TRX_TRANSFER_BYTES
        // Bandwidth is free when the account's resources cover the byte size. Otherwise it costs
        // price times bytes; for example, 1_000 × 350 = 350_000 for a TRC-20 transfer.
        val bandwidthFee =
            if (resource.coversBandwidth(bytes)) BigInteger.ZERO else bandwidthPrice.multiply(bytes.toBigInteger())

        return if (!asset.isToken) {
            // An inactive recipient adds the account-creation fees to the cost.
            val activated = recipient?.let { tron.isActivated(it) } ?: true
            val activation = if (activated) {
                BigInteger.ZERO
            } else {
                // With the default parameters, an inactive recipient adds 1_000_000 + 100_000 =
                // 1_100_000.
                BigInteger.valueOf(
                    (params["getCreateNewAccountFeeInSystemContract"] ?: DEFAULT_NEW_ACCOUNT_FEE) +
                        (params["getCreateAccountFee"] ?: DEFAULT_CREATE_ACCOUNT_FEE),
                )
            }
            Estimate(
                FeeParameters.Tron(
                    bandwidthBytes = bytes,
                    bandwidthFee = bandwidthFee,
                    energy = 0L,
                    energyFee = BigInteger.ZERO,
                    activationFee = activation,
                    recipientActivated = activated,
                    feeLimit = null,
                ),
            )
        } else {
            val energyPrice = (params["getEnergyFee"] ?: DEFAULT_ENERGY_FEE).toBigInteger()
            // The simulation needs a destination address, and the owner's own address stands in
            // when there is no recipient.
            val addressBytes = recipient?.let { decode(it) } ?: decode(owner)
            val contract = asset.contract!!
            val probeAmount = amount?.takeIf { it.signum() > 0 } ?: BigInteger.ONE // a non-positive amount is probed as 1
            val simulation = tron.triggerConstantContract(owner, contract, "transfer(address,uint256)", Trc20.transferParameter(addressBytes, probeAmount))
            // A failed simulation, or one reporting no energy, uses FALLBACK_TRC20_ENERGY instead.
            val energyEstimate = if (simulation.succeeded && simulation.energyUsed > 0) simulation.energyUsed else FALLBACK_TRC20_ENERGY
            // Only energy beyond the account's available energy is paid. For example, 65_000 used
            // with 20_000 available at price 100 costs 4_500_000.
            val energyFee = energyPrice.multiply(maxOf<Long>(0L, energyEstimate - resource.availableEnergy).toBigInteger())
            // The full energy cost ignores the available energy. It is the value compared against
            // maxFeeLimit and the base for the fee limit.
            val fullEnergyCost = energyPrice.multiply(energyEstimate.toBigInteger())
            if (fullEnergyCost > maxFeeLimit) throw WalletException(WalletError.FeeTooHigh)
            // 1.5x the full energy cost, rounded, clamped to [minFeeLimit, maxFeeLimit].
            val automaticLimit = (fullEnergyCost * BigInteger.valueOf(3) + BigInteger.ONE).shiftRight(1)
            val feeLimit = automaticLimit.max(minFeeLimit).min(maxFeeLimit)
            Estimate(
                FeeParameters.Tron(
                    bandwidthBytes = bytes,
                    bandwidthFee = bandwidthFee,
                    energy = energyEstimate,
                    energyFee = energyFee,
                    activationFee = BigInteger.ZERO,
                    recipientActivated = true,
                    feeLimit = feeLimit,
                ),
                energyPrice = energyPrice,
                fullEnergyCost = fullEnergyCost,
            )
        }
    }

    /**
     * TRX estimates keep energyPrice and fullEnergyCost at zero, and only TRC-20 estimates fill
     * them.
     */
    private class Estimate(
        val parameters: FeeParameters.Tron,
        val energyPrice: BigInteger = BigInteger.ZERO,
        val fullEnergyCost: BigInteger = BigInteger.ZERO,
    ) {
        /**
         * The total is recomputed from parameters on each read, so it follows any fee limit set
         * through withFeeLimit.
         */
        val total: BigInteger get() = tronTotal(parameters)

        fun withFeeLimit(feeLimit: BigInteger) = Estimate(
            parameters.copy(feeLimit = feeLimit), energyPrice, fullEnergyCost,
        )
    }

    /**
     * An address that fails to decode is reported as InvalidResponse, not as a user input error.
     */
    private fun decode(address: String) = TronAddress.decode(address) ?: throw WalletException(WalletError.InvalidResponse)

    // Addresses may arrive as hex; convert to base58, keeping the input when conversion fails.
    private fun String.toBase58(): String = when {
        startsWith("T") -> this
        else -> runCatching { TronAddress.encode(Hex.decode(this)!!) }.getOrDefault(this)
    }

    /**
     * A null or foreign sender counts as IN, even when the recipient is not the owner.
     */
    private fun direction(owner: String, from: String?, to: String?) = when {
        // A transfer to oneself is reported once, as SELF.
        from == owner && to == owner -> TxDirection.SELF
        from == owner -> TxDirection.OUT
        else -> TxDirection.IN
    }

    companion object {
        /**
         * ETA_SECONDS fills the summary's etaSeconds. PAGE_SIZE bounds both the transfer feed and
         * the address-history reads.
         */
        const val ETA_SECONDS = 60L
        const val PAGE_SIZE = 50
        const val BALANCE_CONCURRENCY = 2
        /**
         * These defaults apply only when the network sets no tronFeeLimitMin or tronFeeLimitMax.
         */
        val DEFAULT_FEE_LIMIT: BigInteger = BigInteger.valueOf(50_000_000L)
        val MAX_FEE_LIMIT: BigInteger = BigInteger.valueOf(150_000_000L)
        /**
         * These defaults stand in for chain parameters that the node does not report.
         */
        const val DEFAULT_TRANSACTION_FEE = 1_000L
        const val DEFAULT_ENERGY_FEE = 100L
        const val DEFAULT_NEW_ACCOUNT_FEE = 1_000_000L
        const val DEFAULT_CREATE_ACCOUNT_FEE = 100_000L
        /**
         * These byte sizes feed the bandwidth check and the bandwidth fee in estimate.
         */
        const val TRX_TRANSFER_BYTES = 270L
        const val TRC20_TRANSFER_BYTES = 350L
        const val FALLBACK_TRC20_ENERGY = 131_000L
    }
}
