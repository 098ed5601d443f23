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
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.TokenDetectionKind
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.Abi
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toFixedBytes
import com.melrora.wallet.kit.ethereum.Eip1559Transaction
import com.melrora.wallet.kit.ethereum.Erc20
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.ethereum.LegacyTransaction
import com.melrora.wallet.kit.ethereum.Multicall3
import com.melrora.wallet.kit.ethereum.SignedEthereumTransaction
import com.melrora.wallet.kit.net.BlockscoutClient
import com.melrora.wallet.kit.net.BlockscoutTokenTransfer
import com.melrora.wallet.kit.net.BlockscoutTransaction
import com.melrora.wallet.kit.net.EthereumReceipt
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger
import java.time.Instant

/**
 * EVM adapter: history comes from a Blockscout indexer when one is configured.
 * Builds, signs, and broadcasts EVM value and ERC-20 transfers.
 */
internal class EvmAdapter(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {

    /**
     * Throws ClassCastException when the network's endpoints are not the EVM kind.
     */
    private val endpoints = network.endpoints as NetworkEndpoints.Evm
    private val rpc = EthereumRpcClient(http, endpoints)

    @Volatile private var chainVerified = false

    // Null on networks without Blockscout.
    private val blockscout = endpoints.blockscoutUrl?.let { BlockscoutClient(http, it) }

    // Indexer for token detection; only set when the network detects tokens
    // through Blockscout and has a detection URL.
    private val detectionIndexer = network.tokenDetectionUrl
        ?.takeIf { network.tokenDetection == TokenDetectionKind.BLOCKSCOUT }
        ?.let { BlockscoutClient(http, it) }

    private val nativeAsset = Assets.nativeOf(network)
    // Fee tiers and L1 data fee mode of this chain.
    private val policy = network.evmFees

    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> =
        try {
            readBalances(account, assets, individualFallback = true)
        } catch (error: NetworkException) {
            // Only NetworkException is wrapped; any other exception passes through unchanged.
            throw WalletException(error.toWalletError(), error)
        }

    /**
     * Reads balances through the network's Multicall3 when it has one and more
     * than one asset is asked for. Without a multicall, for a single asset, or
     * when the multicall fails and [individualFallback] is set, each asset is
     * read on its own. When the multicall result lacks the native asset, it is
     * read with one extra `getBalance` call; a failure there is ignored.
     */
    private suspend fun readBalances(
        account: Account,
        assets: List<Asset>,
        individualFallback: Boolean,
    ): Map<Asset, BigInteger> {
        val multicall = network.multicall3
        if (multicall != null && assets.size > 1) {
            val decoded = try {
                multicallBalances(multicall, account.address, assets)
            } catch (error: NetworkException) {
                // With the fallback off, the multicall error goes to the caller; otherwise a null
                // here sends every asset through the per-asset loop below.
                if (!individualFallback) throw error
                null
            }
            if (decoded != null) {
                // Assets whose multicall value came back null are dropped, so the result can hold
                // fewer keys than were asked for.
                val result = decoded.entries
                    .mapNotNull { (asset, value) -> value?.let { asset to it } }
                    .toMap(LinkedHashMap())
                val nativeRequested = assets.firstOrNull { !it.isToken }
                // A multicall result may leave out the native asset; if the extra read fails, the
                // partial map is still returned, not an error.
                if (nativeRequested != null && nativeRequested !in result) {
                    try {
                        result[nativeRequested] = rpc.getBalance(account.address)
                    } catch (error: NetworkException) {
                        return result
                    }
                }
                return result
            }
        }
        // One read per asset; the last error is thrown only when no asset could be read.
        val result = mutableMapOf<Asset, BigInteger>()
        var lastError: NetworkException? = null
        for (asset in assets) {
            try {
                result[asset] = balanceOf(asset, account.address)
            } catch (error: NetworkException) {
                lastError = error
            }
        }
        // Partial results win over errors, so callers must expect missing assets; an empty asset
        // list yields an empty map without any call.
        if (result.isEmpty() && lastError != null) throw lastError
        return result
    }

    private suspend fun balanceOf(asset: Asset, address: String): BigInteger =
        if (asset.isToken) {
            val word = rpc.call(to = asset.contract!!, data = Erc20.balanceOfData(address))
            // A reply shorter than one 32-byte ABI word cannot hold a uint256, so it is rejected
            // instead of being read as a smaller number.
            if (word.size < 32) throw NetworkException.InvalidResponse("balanceOf")
            // Signum 1 reads the word as unsigned, so a set top bit never yields a negative
            // balance.
            BigInteger(1, word.copyOfRange(0, 32))
        } else {
            rpc.getBalance(address)
        }

    /** Reads the balances of [assets] through Multicall3 `aggregate3` calls, 100 assets per call. */
    private suspend fun multicallBalances(
        multicallAddress: String,
        owner: String,
        assets: List<Asset>,
    ): Map<Asset, BigInteger?> {
        val ownerBytes = EthereumAddress.toBytes(owner)
        val mc3 = EthereumAddress.toBytes(multicallAddress)
        // Insertion order follows the order of assets.
        val out = LinkedHashMap<Asset, BigInteger?>()
        // Each chunk is one RPC call, so 250 assets make three calls of 100, 100 and 50.
        for (chunk in assets.chunked(100)) {
            val calls = chunk.map { asset ->
                if (asset.isToken) {
                    Multicall3.Call(
                        target = EthereumAddress.toBytes(asset.contract!!),
                        callData = Abi.balanceOfCall(ownerBytes),
                    )
                } else {
                    // The native balance is read through the multicall contract's own
                    // getEthBalance, so it shares the batch with token calls.
                    Multicall3.Call(target = mc3, callData = Multicall3.getEthBalanceData(ownerBytes))
                }
            }
            val decoded = rpc.callDecoded(multicallAddress, Multicall3.encodeAggregate3(calls)) { reply ->
                Multicall3.decodeAggregate3(reply, calls.size)
            }
            // Results pair with assets by position, so decoded order must match the order of
            // calls.
            for ((asset, result) in chunk.zip(decoded)) {
                // An unreadable sub-call result is stored as null.
                out[asset] = result.uint256OrNull()
            }
        }
        return out
    }

    @Throws(WalletException::class)
    override suspend fun detectTokens(account: Account): DetectionPart {
        try {
            // Read native + every catalog token without a per-contract fallback; only
            // positive readings become detected tokens.
            val candidates = listOf(nativeAsset) + Assets.tokensOn(network)
            val readings = readBalances(account, candidates, individualFallback = false)
            val catalog = candidates.mapNotNull { asset ->
                val balance = readings[asset]
                // Zero and unreadable balances are both left out.
                if (balance != null && balance.signum() > 0) {
                    DetectedToken(network = network, contract = asset.contract, balance = balance, asset = asset)
                } else null
            }.toMutableList()

            // Long-tail discovery via the per-chain Blockscout indexer: every ERC-20 the
            // account holds with a positive balance that is not already in the catalog.
            // If the chain has no indexer, the catalog-only result is returned as exact.
            val indexer = detectionIndexer ?: return DetectionPart(catalog, complete = true)
            val discovered = mutableListOf<DetectedToken>()
            // Bounded pagination: read at most four pages, then stop.
            var pageKey: Map<String, String>? = null
            var pagesRead = 0
            try {
                do {
                    val (page, nextKey) = indexer.tokenBalancesPage(account.address, pageKey)
                    for (tb in page) {
                        val token = tb.token ?: continue
                        val contract = token.contract ?: continue
                        // A token with no type is still accepted. Only a known type other than
                        // ERC-20 is skipped.
                        if (token.type != null && token.type != "ERC-20") continue
                        if (tb.value.signum() <= 0) continue
                        val address = (AddressValidator.validate(network, contract) as? AddressValidation.Valid)
                            ?.address ?: continue
                        // Skip anything already in the catalog.
                        if (Assets.catalogToken(network, address) != null) continue
                        discovered += DetectedToken(
                            network = network,
                            contract = address,
                            balance = tb.value,
                            // Discovered tokens have no catalog asset.
                            asset = null,
                        )
                    }
                    pageKey = nextKey
                    pagesRead++
                } while (pageKey != null && pagesRead < MAX_DETECTION_PAGES)
            } catch (e: NetworkException) {
                // The indexer failed: return the catalog-only result marked inexact.
                return DetectionPart(found = catalog, complete = false)
            }
            // Catalog tokens stay first, ahead of discovered ones.
            catalog.addAll(discovered)
            return DetectionPart(found = catalog, complete = true)
        } catch (e: NetworkException) {
            // Indexer failures are handled inside, so only catalog reads reach this wrapper.
            throw WalletException(e.toWalletError(), e)
        }
    }

    /**
     * Network failures from getCode or the metadata calls are rethrown as WalletException. Any
     * other throwable is rethrown unchanged.
     */
    override suspend fun lookupToken(contract: String, account: Account): TokenLookup = runCatching {
        requireChain()
        val code = rpc.getCode(contract)
        // Empty code means no contract at this address. A delegation stub is also reported as
        // NotContract, before any metadata call.
        if (code.isEmpty() || isDelegation(code)) return TokenLookup.NotContract
        // Fetch name, symbol and decimals; a definitive rejection is returned as is.
        val name = TokenMetadataRules.evmOutcome(rpc.callResponse(contract, TokenMetadataRules.NAME_SELECTOR))
        val symbol = TokenMetadataRules.evmOutcome(rpc.callResponse(contract, TokenMetadataRules.SYMBOL_SELECTOR))
        val decimals = TokenMetadataRules.evmOutcome(rpc.callResponse(contract, TokenMetadataRules.DECIMALS_SELECTOR))
        val verdict = when (val v = TokenMetadataRules.verdict(name, symbol, decimals)) {
            is TokenVerdict.Rejected -> return TokenLookup.Rejected(v)
            is TokenVerdict.Ok -> v
        }
        // Balance is best-effort: a network failure leaves it null without discarding
        // the valid metadata.
        val balance = try {
            val res = rpc.call(contract, Erc20.balanceOfData(account.address))
            // balanceOf returns a 32-byte big-endian word. Signum 1 reads it as unsigned, so a set
            // top bit still gives a positive balance. A shorter reply yields null.
            if (res.size >= 32) BigInteger(1, res.copyOfRange(0, 32)) else null
        } catch (e: NetworkException) {
            null
        }
        // The contract is returned checksummed, whatever casing the caller passed.
        TokenLookup.Found(network, EthereumAddress.checksum(EthereumAddress.toBytes(contract)), verdict, balance)
    }.getOrElse { if (it is NetworkException) throw WalletException(it.toWalletError(), it) else throw it }

    /**
     * True for a delegation stub (`0xef0100` followed by a 20-byte address, 23 bytes in all).
     * Such an address is not treated as a token contract.
     */
    private fun isDelegation(code: ByteArray): Boolean =
        code.size == 23 && code[0] == 0xef.toByte() && code[1] == 0x01.toByte() && code[2] == 0x00.toByte()

    /**
     * Without an indexer, only local records are returned, on the first call only, with no next
     * cursor. Network failures surface as WalletException; other exceptions pass through
     * unchanged.
     */
    override suspend fun historyPage(asset: Asset, account: Account, cursor: HistoryCursor?): HistoryPage {
        try {
            val a = account.address
            val bs = blockscout ?: run {
                val locals = if (cursor == null) localRecords(asset, a, emptyList()) else emptyList()
                return HistoryPage(locals, null)
            }
            // A null cursor requests the first page, so no paging params are sent.
            val page = cursor?.let { HistoryCursors.params(it) }
            val (indexed, next) = if (!asset.isToken) {
                val (txs, next) = bs.transactionsPage(a, page)
                // Zero-value transactions are kept only when this account sent them.
                val records = txs
                    .filter { it.value.signum() > 0 || sameAddress(it.from?.hash, a) }
                    .map { nativeRecord(asset, a, it) }
                records to next
            } else {
                // Token assets must carry a contract address; a null one throws here.
                val (transfers, next) = bs.tokenTransfersPage(a, asset.contract!!, page)
                val records = transfers.mapNotNull { tokenRecord(asset, a, it) }
                records to next
            }
            // Local records are only added to the first page.
            val locals = if (cursor == null) localRecords(asset, a, indexed) else emptyList()
            return HistoryPage(indexed + locals, HistoryCursors.ofParams(next))
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
    }

    private fun tokenRecord(asset: Asset, address: String, t: BlockscoutTokenTransfer): TxRecord? {
        // Transfers without a hash, or with a missing or non-positive total, are dropped rather
        // than recorded.
        val hash = t.hash ?: return null
        val value = t.total?.value ?: BigInteger.ZERO
        if (value.signum() <= 0) return null
        val from = t.from?.hash
        val to = t.to?.hash
        val dir = direction(address, from, to)
        return TxRecord(
            asset = asset, hash = hash, direction = dir, amount = value, fee = null, feeAsset = nativeAsset,
            counterparty = if (dir == TxDirection.IN) from else to,
            timestampMillis = t.timestamp?.let { parseTime(it) },
            status = if (t.blockNumber == null) TxStatus.PENDING else TxStatus.CONFIRMED,
            confirmations = null,
            explorerUrl = network.explorer.transaction(hash),
            logIndex = t.logIndex,
        )
    }

    private fun nativeRecord(asset: Asset, address: String, tx: BlockscoutTransaction): TxRecord {
        val dir = direction(address, tx.from?.hash, tx.to?.hash)
        val value = tx.value
        // The fee is only set for transactions that are not incoming.
        val fee = if (dir != TxDirection.IN) tx.fee?.value else null
        // For incoming transactions the counterparty is the sender; otherwise it is the recipient.
        return TxRecord(
            asset = asset, hash = tx.hash, direction = dir, amount = value, fee = fee, feeAsset = nativeAsset,
            counterparty = if (dir == TxDirection.IN) tx.from?.hash else tx.to?.hash,
            timestampMillis = tx.timestamp?.let { parseTime(it) },
            status = when (tx.status) { "ok" -> TxStatus.CONFIRMED; "error" -> TxStatus.FAILED; else -> TxStatus.PENDING },
            confirmations = tx.confirmations,
            explorerUrl = network.explorer.transaction(tx.hash),
        )
    }

    // Sent transactions from the local log that the indexer does not list yet.
    // Pending ones are checked against the node, at most ten per call.
    private suspend fun localRecords(
        asset: Asset,
        own: String,
        indexed: List<TxRecord>,
    ): List<TxRecord> {
        val log = sentLog ?: return emptyList()
        // Hashes compare lowercased so hex case differences don't list one transaction twice.
        val indexedHashes = indexed.map { it.hash.lowercase() }.toSet()
        val local = log.forAsset(asset.id).filter {
            it.networkId == network.id &&
                it.hash.lowercase() !in indexedHashes &&
                sameAddress(it.from, own)
        }
        var nodePolls = 0
        // Read once, so every entry is aged against the same instant; the cutoff is 1800000 ms.
        val nowMs = context.clock.nowMillis()
        return local.map { entry ->
            var status = TxStatus.valueOf(entry.status)
            var fee = entry.fee.toBigIntegerOrNull()
            var notFound = false
            var receipt: EthereumReceipt? = null
            if (status == TxStatus.PENDING && nodePolls < MAX_RECEIPT_POLLS) {
                // The poll is counted before the call, so failed requests still use up the ten
                // allowed.
                nodePolls++
                receipt = try {
                    rpc.getTransactionReceipt(entry.hash)
                } catch (e: NetworkException) {
                    null
                }
                // A receipt without a block number counts as still pending, so the log is left
                // unsettled.
                if (receipt?.blockNumber != null) {
                    status = if (receipt.success) TxStatus.CONFIRMED else TxStatus.FAILED
                    // Fee in wei is gas used times effective gas price, e.g. 21000 × 2000000000 =
                    // 42000000000000. Without a price the logged fee stays.
                    fee = receipt.effectiveGasPrice?.let { receipt.gasUsed.multiply(it) } ?: fee
                    log.settle(
                        hash = entry.hash,
                        status = status,
                        fee = fee,
                    )
                } else if (receipt == null && nowMs - entry.createdAtMillis >= StatusPolling.NOT_FOUND_AFTER_MILLIS) {
                    // An old pending transaction the node no longer knows about.
                    notFound = try {
                        rpc.getTransactionByHash(entry.hash) == null
                    } catch (e: NetworkException) {
                        // A network error never marks the entry not found; only a definite null
                        // answer from the node does.
                        false
                    }
                }
            }
            val self = sameAddress(entry.to, own)
            TxRecord(
                asset = asset,
                hash = entry.hash,
                direction = if (self) TxDirection.SELF else TxDirection.OUT,
                amount = entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO,
                fee = fee,
                feeAsset = nativeAsset,
                counterparty = entry.to,
                timestampMillis = if (status == TxStatus.PENDING) null else entry.settledAtMillis ?: entry.createdAtMillis,
                status = status,
                confirmations = null,
                explorerUrl = network.explorer.transaction(entry.hash),
                broadcastAtMillis = entry.createdAtMillis,
                notFound = notFound,
            )
        }
    }

    // A transaction is final once its receipt's block is at or below the chain's finalized block;
    // without a mined receipt it is still finalizing.
    override suspend fun finality(record: TxRecord, account: Account): TxFinality = try {
        val receipt = rpc.getTransactionReceipt(record.hash)
        // A missing receipt or block number returns early, so the finalized block is never
        // requested.
        val block = receipt?.blockNumber ?: return TxFinality.Finalizing(network.finalitySeconds)
        val finalized = rpc.finalizedBlockNumber()
        if (block <= finalized) TxFinality.Final() else TxFinality.Finalizing(network.finalitySeconds)
    } catch (e: NetworkException) {
        // Network failures from either RPC call surface as WalletException, keeping the original
        // exception as cause.
        throw WalletException(e.toWalletError(), e)
    }

    // Fee quote for an EVM send: it resolves the recipient, reads balances, builds the gas plan and the
    // L1 data-fee estimate, and assembles the fee options.
    /**
     * Only NetworkException is mapped to a WalletException carrying its converted error; any other
     * exception propagates unchanged.
     */
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote = try {
        requireChain()
        // A recipient that fails validation becomes null, the same as an empty recipient, so the
        // quote still goes ahead without a destination address.
        val recipient = draft.recipient?.let { recipientText ->
            (AddressValidator.validate(network, recipientText) as? AddressValidation.Valid)?.address
        }
        // One gas plan per quote: every tier shares the limit, so a row's fee is its price times this limit.
        val asset = draft.asset
        // Read only for token assets. For a native asset it stays null, so the amount is exactly
        // the draft's and may be null.
        val tokenBalance = if (asset.isToken) balanceOf(asset, account.address) else null
        // The native balance is always read, even for a token send, because gas is paid in the
        // native asset.
        val balance = rpc.getBalance(account.address)
        // With no amount set, the estimate falls back to the token balance.
        val amount = draft.amount ?: tokenBalance
        val plan = gasPlan(asset, account.address, recipient, amount, forQuote = true)
        // On an OP-stack rollup the fee has an L1 data part; estimate it once for the whole call. None off OP.
        val l1 = if (policy.l1DataFee !is L1DataFee.OpStack) {
            L1Estimate.NONE
        } else {
            // The "pending" tag counts transactions not yet mined, so the preview uses the nonce
            // this send would take.
            val nonce = rpc.getTransactionCount(account.address, "pending")
            // A native send-max previews the whole balance; the estimate uses the top tier's fees.
            val previewValue = if (draft.sendMax && !asset.isToken) balance else amount
            val (to, value, data) = callShape(asset, account.address, recipient, previewValue)
            // All tiers reuse this one fee and reserve. They are not recomputed at each tier's own
            // price.
            l1Estimate(tierFees(policy.tiers.last().tier, plan), nonce, to, value, data)
        }
        // One option per policy tier, in policy order, before equal fees are merged.
        val options = policy.tiers
            .map { tierOption(it.tier, plan, draft, balance, tokenBalance, l1) }
            // Tiers that come out at the same fee collapse into one option.
            .let { collapseEqualTiers(it) }
        FeeQuote(
            asset = draft.asset,
            feeAsset = nativeAsset,
            options = options,
            fetchedAtMillis = context.clock.nowMillis(),
            market = market(plan, balance, tokenBalance, l1),
        )
    } catch (e: NetworkException) { throw WalletException(e.toWalletError(), e) }

    /** The materialized fee for one tier, including the [l1] estimate the adapter computed for the whole send. */
    private fun tierOption(
        tier: FeeTier,
        plan: GasPlan,
        draft: SendDraft,
        balance: BigInteger,
        tokenBalance: BigInteger?,
        l1: L1Estimate,
    ): FeeOption = feesOption(tier, tierFees(tier, plan), plan.baseFee, draft, balance, tokenBalance, customFee = null, l1 = l1)

    /** Fee option for a concrete price [fees] (a tier's estimate, or a user customization), against [balance]. */
    private fun feesOption(
        tier: FeeTier,
        fees: GasFees,
        baseFee: BigInteger,
        draft: SendDraft,
        balance: BigInteger,
        tokenBalance: BigInteger?,
        customFee: CustomFee?,
        l1: L1Estimate = L1Estimate.NONE,
    ): FeeOption = when (fees) {
        // Legacy: a single gas price.
        is GasFees.Legacy -> evmLegacyOption(tier, fees.gasLimit, fees.gasPrice, draft, nativeAsset, balance, tokenBalance, customFee)
        // EIP-1559: base fee, priority tip and max fee, plus the L1 data fee and reserve.
        is GasFees.Eip1559 -> evm1559Option(
            tier,
            fees.gasLimit,
            baseFee,
            fees.priority,
            fees.maxFeePerGas,
            draft,
            nativeAsset,
            balance,
            tokenBalance,
            customFee,
            l1.fee,
            l1.reserve,
        )
    }

    /** The plan's gas data, together with the balances and the L1 estimate. */
    private fun market(plan: GasPlan, balance: BigInteger, tokenBalance: BigInteger?, l1: L1Estimate): FeeMarket.Evm = FeeMarket.Evm(
        transactionType = if (plan.legacyGasPrice != null) EvmTransactionType.LEGACY else EvmTransactionType.EIP1559,
        baseFeePerGas = plan.baseFee,
        suggestedPriorityFeePerGas = plan.basePriority,
        minPriorityFeePerGas = policy.customMinPriorityFeePerGas,
        gasPrice = plan.legacyGasPrice,
        minGasPrice = policy.minGasPrice,
        gasLimit = plan.gasLimit,
        minimumGasLimit = plan.minimumGasLimit,
        nativeBalance = balance,
        tokenBalance = tokenBalance,
        l1Fee = l1.fee,
        l1FeeReserve = l1.reserve,
    )

    /** One tier's fees from one gas plan: the single gas price for a legacy chain, the tip-plus-ceiling for EIP-1559. */
    private fun tierFees(tier: FeeTier, plan: GasPlan): GasFees {
        // A plan with a legacy gas price is always priced as legacy. Base fee and tip are ignored,
        // matching the transaction type reported by market.
        plan.legacyGasPrice?.let { return GasFees.Legacy(plan.gasLimit, evmTierValue(tier, it, policy)) }
        // Only the tip scales with the tier. The ceiling comes from the shared base fee through
        // maxFeeFor.
        val priority = evmTierValue(tier, plan.basePriority, policy)
        return GasFees.Eip1559(plan.gasLimit, maxFeeFor(plan.baseFee, priority), priority)
    }

    // Max fee per gas: base fee scaled by the policy multiplier, plus the priority fee.
    private fun maxFeeFor(baseFee: BigInteger, priority: BigInteger): BigInteger =
        baseFee * policy.maxFeeBaseFeeMultiplier.toBigInteger() + priority

    // Validates a user-supplied fee against the market's transaction type and returns
    // the gas fees, the matching tier and the warnings that remain after validation.
    private fun customFees(custom: CustomFee, market: FeeMarket.Evm): Triple<GasFees, FeeTier, List<CustomFeeIssue>> = when {
        // A custom fee is accepted only when its variant matches the market's transaction type.
        // Any other pairing reaches the else branch and throws InvalidCustomFee with
        // NotApplicable.
        custom is CustomFee.Eip1559 && market.transactionType == EvmTransactionType.EIP1559 -> {
            val issues = CustomFees.evm1559Issues(custom, market)
            val warnings = requireCustomFee(issues)
            Triple(
                GasFees.Eip1559(custom.gasLimit, custom.maxFeePerGas, custom.maxPriorityFeePerGas),
                CustomFees.evmTierFor(custom.maxPriorityFeePerGas, market.suggestedPriorityFeePerGas),
                warnings,
            )
        }
        custom is CustomFee.Legacy && market.transactionType == EvmTransactionType.LEGACY -> {
            val issues = CustomFees.evmLegacyIssues(custom, market)
            val warnings = requireCustomFee(issues)
            // When the market has no gas price, the tier is computed by comparing the custom price
            // against itself.
            Triple(
                GasFees.Legacy(custom.gasLimit, custom.gasPrice),
                CustomFees.evmTierFor(custom.gasPrice, market.gasPrice ?: custom.gasPrice),
                warnings,
            )
        }
        else -> throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.NotApplicable)))
    }

    override suspend fun prepare(request: SendRequest, accounts: WalletAccounts, prices: PriceTable?):
        PreparedTransaction {
        val address = accounts.get(network).address
        val recipient = requireRecipient(network, request.recipient).address
        val asset = request.asset
        // Network failures below are reported as wallet errors.
        return try {
            requireChain()

            // nativeBalance is fetched even for a token send; it is needed below to check the gas balance.
            val nativeBalance = rpc.getBalance(address)
            val tokenBalance = if (asset.isToken) balanceOf(asset, address) else null
            // A max send counts as such here only for a token; a native max send leaves
            // requestedAmount null and takes its amount from the balance left after the fee.
            val sendMax = request.sendMax && tokenBalance != null
            val requestedAmount = if (sendMax) tokenBalance
                else if (request.sendMax) null else request.amount

            // An empty token balance on a max send reads as insufficient funds, not as a zero
            // amount.
            if (requestedAmount != null && requestedAmount.signum() <= 0) {
                throw WalletException(if (request.sendMax) WalletError.InsufficientFunds(asset) else WalletError.AmountZero)
            }
            // Both a max send and an explicit amount must fit within the token balance.
            if (tokenBalance != null && requestedAmount!! > tokenBalance) {
                throw WalletException(WalletError.InsufficientFunds(asset))
            }
            // A native amount is first checked without the fee; the fee is added to the check
            // further down.
            if (tokenBalance == null && requestedAmount != null && requestedAmount > nativeBalance) {
                throw WalletException(WalletError.InsufficientFunds(asset))
            }

            // A provisional fee is sized with the requested amount, or with the native balance
            // for a max send, where no amount is known yet.
            val plan = gasPlan(asset, address, recipient, requestedAmount ?: BigInteger.ZERO, forQuote = false)
            // The pending nonce also counts transactions not yet mined, so a second send made
            // before the first is mined gets the next nonce.
            val nonce = rpc.getTransactionCount(address, "pending")
            // For a native max send the whole balance stands in for the amount; this shape only
            // feeds the L1 estimate.
            val (to, callValue, callData) = callShape(asset, address, recipient, requestedAmount ?: nativeBalance)
            // The L1 estimate needs provisional fees: a custom fee is first checked against a market
            // without any L1 cost, then again once the L1 estimate is known.
            val custom = request.customFee
            val customGasFees = custom?.let { customFees(it, market(plan, nativeBalance, tokenBalance, L1Estimate.NONE)).first }
            val gasFees = customGasFees ?: tierFees(request.tier, plan)
            val l1 = l1Estimate(gasFees, nonce, to, callValue, callData)
            val (fees, tier, customIssues) = if (custom != null) {
                customFees(custom, market(plan, nativeBalance, tokenBalance, l1))
            } else {
                Triple(gasFees, request.tier, emptyList())
            }
            val reserve = l1.reserve

            // The worst-case fee, including the L1 reserve, is checked against the balance
            // before the payload is built.
            val maxFee = fees.maxFee + reserve
            val fee = fees.expectedFee(plan.baseFee) + l1.fee
            // A native max send gets the balance less the worst-case fee: a balance of 1000 with
            // maxFee 300 sends 700; a maxFee of 1000 or more fails.
            val amount = requestedAmount ?: (nativeBalance - maxFee).takeUnless { it.signum() <= 0 }
                ?: throw WalletException(WalletError.BalanceBelowFee)

            if (asset.isToken && nativeBalance < maxFee) {
                // On a token send only the native token can cover the fee.
                throw WalletException(WalletError.InsufficientFeeBalance(nativeAsset))
            }
            // A max send passes exactly here, since amount plus maxFee equals the balance.
            if (!asset.isToken && amount + maxFee > nativeBalance) {
                throw WalletException(WalletError.InsufficientFundsWithFee)
            }

            // The call is rebuilt with the final amount, which for a max send is known only now.
            val (sendTo, sendValue, sendData) = callShape(asset, address, recipient, amount)
            val payload = transactionPayload(fees, nonce, sendTo, sendValue, sendData)
            // Compares the expected fee with the sent amount.
            val (high, percent) = feeRatio(asset, amount, nativeAsset, fee, prices)
            val summary = ReviewSummary(
                asset = asset,
                network = network,
                from = address,
                to = recipient,
                amount = amount,
                // The total outflow is only given for a native send; a token send leaves it null.
                total = if (asset.isToken) null else amount + fee,
                fee = fee,
                maxFee = maxFee,
                feeAsset = nativeAsset,
                tier = tier,
                etaSeconds = evmEtaSeconds(tier, network),
                warnings = warningsFor(network, recipient, accounts, high, asset),
                feePercentOfAmount = percent,
                customFee = custom,
                customFeeWarnings = customIssues,
                // The L1 data fee is shown separately only on OP Stack chains.
                l1Fee = l1.fee.takeIf { policy.l1DataFee is L1DataFee.OpStack },
            )
            // The prepared request carries the resolved recipient, the final amount and the tier.
            context.newPrepared(request.copy(recipient = recipient, amount = amount, tier = tier), summary, payload)
        } catch (e: NetworkException) {
            // Only network failures are converted; a WalletException thrown above passes through
            // unchanged.
            throw WalletException(e.toWalletError(), e)
        }
    }

    /**
     * Tokens are sent to the contract with zero value and transfer calldata; native sends carry
     * the amount and empty data. A null recipient falls back to the sender, a null amount to zero,
     * and a token without a contract throws.
     */
    private fun callShape(
        asset: Asset,
        from: String,
        recipient: String?,
        amount: BigInteger?,
    ): Triple<ByteArray, BigInteger, ByteArray> {
        val to = EthereumAddress.toBytes(
            when {
                asset.isToken -> asset.contract!!
                recipient == null -> from
                else -> recipient
            },
        )
        val value = if (asset.isToken || amount == null) BigInteger.ZERO else amount
        val data = if (asset.isToken) {
            Erc20.transferData(recipient ?: from, amount ?: BigInteger.ZERO)
        } else {
            ByteArray(0)
        }
        return Triple(to, value, data)
    }

    /** Estimates and reserves the L1 fee on OP Stack with EIP-1559 fees; NONE otherwise. */
    private suspend fun l1Estimate(
        fees: GasFees,
        nonce: BigInteger,
        to: ByteArray,
        value: BigInteger,
        data: ByteArray,
    ): L1Estimate {
        // Any other L1 fee policy, or legacy gas fees, means no L1 fee is estimated or reserved.
        val oracle = (policy.l1DataFee as? L1DataFee.OpStack) ?: return L1Estimate.NONE
        val fees1559 = fees as? GasFees.Eip1559 ?: return L1Estimate.NONE

        // The oracle prices the EIP-2718 encoding of the unsigned transaction.
        val unsigned = Eip1559Transaction(
            chainId = network.chainId!!,
            nonce = nonce,
            maxPriorityFeePerGas = fees1559.priority.min(fees1559.maxFeePerGas),
            maxFeePerGas = fees1559.maxFeePerGas,
            gasLimit = fees1559.gasLimit,
            to = to,
            value = value,
            data = data,
        ).unsignedPayload()
        // ABI-encoded `bytes` argument: offset, length, then the data zero-padded to 32 bytes.
        val padded = unsigned + ByteArray((32 - unsigned.size % 32) % 32)
        // Call layout is the 4-byte selector, the offset 32, the length, then padded data; a
        // 150-byte payload gets 10 zero bytes to reach 160.
        val call =
            Hex.decode(oracle.selectorHex) +
                BigInteger.valueOf(32).toFixedBytes(32) +
                BigInteger.valueOf(unsigned.size.toLong()).toFixedBytes(32) +
                padded

        val result = rpc.call(oracle.gasPriceOracle, call)
        // A reply shorter than one ABI word cannot hold a fee.
        if (result.size < 32) throw NetworkException.InvalidResponse("getL1Fee")
        // Only the first 32 bytes are read, as an unsigned big-endian word; trailing bytes are
        // ignored.
        val fee = BigInteger(1, result.copyOfRange(0, 32))
        return L1Estimate(
            fee = fee,
            // ceil(fee × mult/100)
            reserve = ceilDiv(
                fee * BigInteger.valueOf(oracle.reserveMultiplierPercent.toLong()),
                BigInteger.valueOf(100),
            ),
        )
    }

    /**
     * The fee kind picks the transaction type; the chain id must be set or this throws.
     */
    private fun transactionPayload(
        fees: GasFees,
        nonce: BigInteger,
        to: ByteArray,
        value: BigInteger,
        data: ByteArray,
    ): PreparedPayload =
        when (fees) {
            is GasFees.Eip1559 -> PreparedPayload.Evm(
                Eip1559Transaction(
                    chainId = network.chainId!!,
                    nonce = nonce,
                    maxPriorityFeePerGas = fees.priority,
                    maxFeePerGas = fees.maxFeePerGas,
                    gasLimit = fees.gasLimit,
                    to = to,
                    value = value,
                    data = data,
                ),
            )

            is GasFees.Legacy -> PreparedPayload.EvmLegacy(
                LegacyTransaction(
                    chainId = network.chainId!!,
                    nonce = nonce,
                    gasPrice = fees.gasPrice,
                    gasLimit = fees.gasLimit,
                    to = to,
                    value = value,
                    data = data,
                ),
            )
        }

    /**
     * Derives the key, refuses to sign for any address other than the prepared sender, and always
     * clears the key.
     */
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        val payload = prepared.payload

        val path = network.derivationPath
        val seed = mnemonic.seed()
        // SLIP-10 for Ed25519 families; BIP-32 otherwise.
        val privateKey = if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            // The seed is cleared as soon as the master key exists, and the master once the child
            // exists.
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            child.privateKey.also { child.wipe() }
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            child.privateKey.also { child.wipe() }
        }

        // Once the key exists, every exit path must clear it — which is what `finally` below does,
        // including the check failures that throw.
        val signed: SignedEthereumTransaction = try {
            // A failed check throws IllegalStateException, and the finally below still clears the
            // key.
            check(
                if (network.family.usesEd25519) {
                    privateKey.size == 32
                } else {
                    Secp256k1.isValidPrivateKey(privateKey)
                },
            )

            // Block any cross-account spend before the key touches an ECDSA signer.
            val signer = EthereumAddress.fromPublicKey(Secp256k1.publicKey(privateKey))
            if (signer != prepared.summary.from) throw WalletException(WalletError.SigningFailed)

            // Only EIP-1559 and legacy payloads can be signed here.
            when (payload) {
                is PreparedPayload.Evm -> payload.tx.sign(privateKey)
                is PreparedPayload.EvmLegacy -> payload.tx.sign(privateKey)
                else -> throw WalletException(WalletError.SigningFailed)
            }
        } finally {
            privateKey.fill(0)
        }

        return SignedTransaction(
            prepared = prepared,
            hash = signed.hash,
            explorerUrl = network.explorer.transaction(signed.hash),
            payload = SignedPayload.Evm(signed),
        )
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        // The cast sits outside the try, so a non-EVM payload throws ClassCastException instead of
        // becoming a broadcast failure.
        val raw = (signed.payload as SignedPayload.Evm).signed
        return try {
            rpc.sendRawTransaction(raw.rawHex)
            BroadcastResult.Sent(signed.hash, signed.explorerUrl)
        } catch (e: NetworkException) {
            broadcastFailure(e, signed)
        }
    }

    override suspend fun replacementQuote(
        record: TxRecord, kind: ReplacementKind, account: Account,
    ): ReplacementQuote = try {
        requireChain()
        val state = replacementState(record, kind, account)
        val options = policy.tiers.map { t ->
            feesOption(t.tier, replacementTierFees(state, t.tier), state.baseFee,
                state.draft, state.nativeBalance, state.tokenBalance, null, state.l1)
        }
        // The lowest fees that still replace the original are shown as a separate option under the
        // slow tier.
        val minimum = feesOption(FeeTier.SLOW, replacementMinimumFees(state), state.baseFee,
            state.draft, state.nativeBalance, state.tokenBalance, null, state.l1)
        ReplacementQuote(
            original = record,
            kind = kind,
            asset = state.draft.asset,
            feeAsset = nativeAsset,
            amount = state.draft.amount ?: BigInteger.ZERO,
            originalFee = state.originalFee,
            originalMaxFee = state.originalMaxFee,
            originalParameters = state.originalParameters,
            options = options,
            minimum = minimum,
            market = state.market,
            fetchedAtMillis = context.clock.nowMillis(),
            plan = ReplacementPlan.Evm(state.original, state.gasLimit, account.address),
        )
    } catch (e: NetworkException) {
        // Network failures surface as wallet errors and keep the original exception as the cause.
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun prepareReplacement(
        request: ReplacementRequest, accounts: WalletAccounts, prices: PriceTable?,
    ): PreparedTransaction {
        val account = accounts.get(network)
        return try {
            requireChain()
            val state = replacementState(request.original, request.kind, account)
            val original = state.original

            // A custom fee must pass the replacement checks; its remaining warnings are carried
            // into the summary. Without one, the requested tier's fees are used.
            val (fees, tier, customWarnings) = request.customFee?.let { custom ->
                val issues = replacementCustomIssues(custom, state.original, state.market)
                val warnings = requireCustomFee(issues)
                val f = when (custom) {
                    is CustomFee.Eip1559 -> GasFees.Eip1559(custom.gasLimit, custom.maxFeePerGas, custom.maxPriorityFeePerGas)
                    is CustomFee.Legacy -> GasFees.Legacy(custom.gasLimit, custom.gasPrice)
                    else -> throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.NotApplicable)))
                }
                // With no gas price in the state, a legacy custom fee is compared with itself when
                // picking the tier.
                val tr = when (custom) {
                    is CustomFee.Eip1559 -> CustomFees.evmTierFor(custom.maxPriorityFeePerGas, state.basePriority)
                    is CustomFee.Legacy -> CustomFees.evmTierFor(custom.gasPrice, state.gasPrice ?: custom.gasPrice)
                    else -> FeeTier.NORMAL
                }
                Triple(f, tr, warnings)
            } ?: Triple(replacementTierFees(state, request.tier), request.tier, emptyList())

            // The cap adds the L1 reserve and the estimate adds the L1 fee, so both figures cover
            // the execution gas plus the L1 data cost.
            val maxFee = fees.maxFee.add(state.l1.reserve)
            val expectedFee = fees.expectedFee(state.baseFee).add(state.l1.fee)
            val option = feesOption(tier, fees, state.baseFee, state.draft, state.nativeBalance,
                state.tokenBalance, request.customFee, state.l1)
            // An option error, for example from the balance check, stops preparation before any
            // payload is built.
            option.error?.let { throw WalletException(it) }

            // A cancel reuses the nonce to send nothing to the own address.
            val transactionPayload = if (request.kind == ReplacementKind.CANCEL)
                transactionPayload(fees, original.nonce, EthereumAddress.toBytes(account.address), BigInteger.ZERO, ByteArray(0))
            else transactionPayload(fees, original.nonce, original.to, original.value, original.data)

            // A cancel moves no value, so the fee ratio is skipped and no high-fee warning is
            // raised.
            val (high, percent) = if (request.kind == ReplacementKind.CANCEL)
                false to null
            else feeRatio(state.draft.asset, state.draft.amount ?: BigInteger.ZERO, nativeAsset, expectedFee, prices)
            val summary = ReviewSummary(
                asset = state.draft.asset,
                network = network,
                from = account.address,
                to = state.draft.recipient ?: account.address,
                amount = state.draft.amount ?: BigInteger.ZERO,
                fee = expectedFee,
                maxFee = maxFee,
                feeAsset = nativeAsset,
                total = if (state.draft.asset.isToken) null else (state.draft.amount ?: BigInteger.ZERO).add(expectedFee),
                tier = tier, etaSeconds = evmEtaSeconds(tier, network),
                warnings = if (high) mutableSetOf(SendWarning.HIGH_FEE) else mutableSetOf(),
                feePercentOfAmount = percent, customFee = request.customFee,
                replacement = ReplacementSummary(request.kind, original.hash, state.originalFee, state.originalMaxFee, request.original),
                customFeeWarnings = customWarnings,
                l1Fee = (policy.l1DataFee as? L1DataFee.OpStack)?.let { state.l1.fee },
            )
            // This uses summary.to, which falls back to the own address when the draft has no
            // recipient.
            val sendRequest = SendRequest(state.draft.asset, summary.to, state.draft.amount ?: BigInteger.ZERO,
                tier = tier, customFee = request.customFee)
            context.newPrepared(sendRequest, summary, transactionPayload)
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
    }

    // ===== RBF / cancel ======================================================

    // Builds the replacement state for a pending outgoing transaction: checks the chain's view of the
    // transaction, rebuilds the original fee and amount, and sizes the fees that a replacement needs.
    private suspend fun replacementState(record: TxRecord, kind: ReplacementKind, account: Account): ReplacementState {
        if (record.direction == TxDirection.IN) throw replacementUnavailable(ReplacementUnavailableReason.NOT_OUTGOING)
        if (record.status != TxStatus.PENDING) throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        val own = account.address
        val info = rpc.getTransactionByHash(record.hash)
            ?: throw replacementUnavailable(ReplacementUnavailableReason.NOT_FOUND)
        if (!info.isPending) throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        // Addresses may differ only in checksum casing.
        if (!info.from.equals(own, ignoreCase = true)) throw replacementUnavailable(ReplacementUnavailableReason.NOT_OURS)
        // A missing chain id is accepted; only a conflicting one is refused.
        if (info.chainId != null && info.chainId != network.chainId) throw replacementUnavailable(ReplacementUnavailableReason.UNSUPPORTED_TRANSACTION)
        // A latest nonce past the original's means the original has already been mined.
        if (rpc.getTransactionCount(own, "latest") > info.nonce)
            throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        // Contract creations and malformed recipients can't be replaced.
        val to = info.to?.takeIf { it.length == 42 }
            ?: throw replacementUnavailable(ReplacementUnavailableReason.UNSUPPORTED_TRANSACTION)
        // Only legacy (0x0) and EIP-1559 (0x2) pending transactions can be replaced.
        val original = when (info.type) {
            0x02 -> EvmOriginal(
                info.hash, info.nonce, EthereumAddress.toBytes(to.lowercase()), info.value, info.input, info.gas,
                EvmTransactionType.EIP1559,
                info.maxFeePerGas ?: throw NetworkException.InvalidResponse("maxFeePerGas"),
                info.maxPriorityFeePerGas ?: throw NetworkException.InvalidResponse("maxPriorityFeePerGas"),
            )
            0x00 -> {
                val gp = info.gasPrice ?: throw NetworkException.InvalidResponse("gasPrice")
                // A legacy transaction has one gas price, stored as both max fee and priority fee
                // so the later fee math can treat both types alike.
                EvmOriginal(
                    info.hash, info.nonce, EthereumAddress.toBytes(to.lowercase()), info.value, info.input, info.gas,
                    EvmTransactionType.LEGACY, gp, gp,
                )
            }
            else -> throw replacementUnavailable(ReplacementUnavailableReason.UNSUPPORTED_TRANSACTION)
        }
        val legacy = original.type == EvmTransactionType.LEGACY
        // The network gas price is never allowed below the policy minimum.
        val gasPrice = if (legacy) rpc.gasPrice().max(policy.minGasPrice) else null
        val baseFee = if (legacy) BigInteger.ZERO else rpc.latestBaseFee()
        val basePriority = if (legacy) BigInteger.ZERO else suggestedPriority()
        val nativeBalance = rpc.getBalance(own)
        // A cancel carries no call data, so it gets its own gas limit, while a speed-up keeps the
        // original limit so the same call still fits.
        val gasLimit = if (kind != ReplacementKind.CANCEL) original.gasLimit else cancelGasLimit(own)
        // The original is shown as a token transfer only when the record's token is on this
        // network and the transaction was sent to that token's contract with decodable transfer
        // data; otherwise it is shown as a native send.
        val token = record.asset.takeIf { it.isToken && it.network.id == network.id }
        val decoded = token
            ?.let { if (EthereumAddress.toBytes(it.contract!!.lowercase()).contentEquals(original.to)) Abi.decodeTransferCall(original.data) else null }
        val draft = when {
            // A cancel is a zero-value send to our own address at the original nonce.
            kind == ReplacementKind.CANCEL -> SendDraft(nativeAsset, own, BigInteger.ZERO)
            token != null && decoded != null -> SendDraft(token, EthereumAddress.checksum(decoded.first), decoded.second)
            else -> SendDraft(nativeAsset, EthereumAddress.checksum(original.to), original.value)
        }
        val tokenBalance = if (draft.asset.isToken) balanceOf(draft.asset, own) else null
        val originalMaxFee = original.gasLimit.multiply(original.maxFeePerGas)
        // A legacy fee is fixed by its gas price, so the paid fee equals the max fee; an EIP-1559
        // fee is priced at the current base fee.
        val originalFee = if (legacy) originalMaxFee
            else original.gasLimit.multiply(evmEffectiveGasPrice(baseFee, original.maxPriorityFeePerGas, original.maxFeePerGas))
        val fees = if (legacy) FeeParameters.EvmLegacy(original.gasLimit, original.maxFeePerGas)
            else FeeParameters.Evm(original.gasLimit, baseFee, original.maxPriorityFeePerGas, original.maxFeePerGas)
        // On OP-stack chains the L1 data fee is estimated for an EIP-1559 replacement at the bumped fee floor.
        val l1 = if (legacy || policy.l1DataFee !is L1DataFee.OpStack) L1Estimate.NONE else {
            val c = kind == ReplacementKind.CANCEL
            // The max fee floor is the larger of the bumped original max fee and a fresh max fee
            // at the current base fee.
            val floorFees = GasFees.Eip1559(
                gasLimit,
                EvmReplacementRules.tierBump(original.maxFeePerGas).max(maxFeeFor(baseFee, basePriority)),
                EvmReplacementRules.tierBump(original.maxPriorityFeePerGas),
            )
            // A cancel is estimated as an empty zero-value self-send, matching the cancel draft.
            l1Estimate(floorFees, original.nonce, if (c) EthereumAddress.toBytes(own) else original.to, if (c) BigInteger.ZERO else original.value, if (c) ByteArray(0) else original.data)
        }
        val market = FeeMarket.Evm(original.type, baseFee, basePriority, policy.customMinPriorityFeePerGas,
            gasPrice, policy.minGasPrice, gasLimit, gasLimit, nativeBalance, tokenBalance, l1.fee, l1.reserve)
        return ReplacementState(original, gasLimit, baseFee, basePriority, gasPrice, nativeBalance,
            tokenBalance, draft, originalFee, originalMaxFee, fees, market, l1)
    }

    private fun replacementTierFees(state: ReplacementState, tier: FeeTier): GasFees {
        val original = state.original
        return if (original.type == EvmTransactionType.LEGACY) {
            // Legacy transactions keep their gas price in maxFeePerGas. The new price is the
            // larger of the tier bump and the tier value, so a replacement never goes below the
            // bump.
            val gasPrice = EvmReplacementRules.tierBump(original.maxFeePerGas).max(
                evmTierValue(tier, state.gasPrice ?: original.maxFeePerGas, policy),
            )
            GasFees.Legacy(gasLimit = state.gasLimit, gasPrice = gasPrice)
        } else {
            val priority = EvmReplacementRules.tierBump(original.maxPriorityFeePerGas)
                .max(evmTierValue(tier, state.basePriority, policy))
            val maxFee = EvmReplacementRules.tierBump(original.maxFeePerGas)
                .max(maxFeeFor(state.baseFee, priority))
            GasFees.Eip1559(gasLimit = state.gasLimit, maxFeePerGas = maxFee, priority = priority)
        }
    }

    private fun replacementMinimumFees(state: ReplacementState): GasFees {
        val original = state.original
        return if (original.type == EvmTransactionType.LEGACY) {
            GasFees.Legacy(gasLimit = state.gasLimit, gasPrice = EvmReplacementRules.minimumBump(original.maxFeePerGas))
        } else {
            val priority = EvmReplacementRules.minimumBump(original.maxPriorityFeePerGas)
            GasFees.Eip1559(
                gasLimit = state.gasLimit,
                maxFeePerGas = EvmReplacementRules.minimumBump(original.maxFeePerGas).max(priority),
                priority = priority,
            )
        }
    }
    
    // Estimates a self-transfer of zero value; falls back to the policy's fixed limit when estimation fails.
    private suspend fun cancelGasLimit(own: String): BigInteger {
        val fixedGas = policy.nativeTransferGasLimit
        val estimated = try {
            rpc.estimateGas(own, own, BigInteger.ZERO, ByteArray(0))
        } catch (e: NetworkException.Rpc) {
            // With no fixed limit in the policy, the RPC error is thrown to the caller.
            fixedGas ?: throw e
            return fixedGas
        }
        // An estimate at or under the fixed limit uses the fixed limit. Only a larger estimate
        // gets the margin.
        return if (fixedGas != null && estimated <= fixedGas) fixedGas else withMargin(estimated)
    }
    
    private suspend fun requireChain() {
        if (chainVerified) return
        val actual = rpc.chainId()
        if (actual != network.chainId) throw WalletException(WalletError.WrongChain)
        // Set only after a match, so a wrong chain is checked again on every call.
        chainVerified = true
    }
    
    private suspend fun suggestedPriority(): BigInteger {
        val fixed = policy.fixedPriorityFeePerGas
        if (fixed != null) return fixed
        val suggested = try {
            rpc.maxPriorityFeePerGas()
        } catch (_: NetworkException.Rpc) {
            // A failed suggestion counts as zero and then rises to the policy floors.
            BigInteger.ZERO
        }
        return suggested
            .max(policy.tierMinPriorityFeePerGas)
            .max(policy.minPriorityFeePerGas)
    }

    /**
     * Gas limit, minimum gas and fee inputs for a transfer. Legacy chains use the node gas price (floored by the
     * policy minimum) and leave the EIP-1559 fields at zero. With [forQuote], estimate failures fall back to
     * rougher figures instead of propagating.
     */
    @Throws(NetworkException.InvalidResponse::class, NetworkException.Rpc::class)
    private suspend fun gasPlan(
        asset: Asset,
        from: String,
        recipient: String?,
        amount: BigInteger?,
        forQuote: Boolean,
    ): GasPlan {
        val legacyGasPrice = if (policy.transactionType == EvmTransactionType.LEGACY) {
            rpc.gasPrice().max(policy.minGasPrice)
        } else {
            null
        }
        val baseFee = if (legacyGasPrice != null) BigInteger.ZERO else rpc.latestBaseFee()
        val basePriority = if (legacyGasPrice != null) BigInteger.ZERO else suggestedPriority()

        val fixed = policy.nativeTransferGasLimit
        val (gasLimit, minimum) = if (asset.isToken) {
            // Without a recipient or amount, the sender and zero stand in, so a quote can still be
            // estimated.
            val data = Erc20.transferData(recipient ?: from, amount ?: BigInteger.ZERO)
            try {
                val estimate = rpc.estimateGas(from, asset.contract!!, BigInteger.ZERO, data)
                withMargin(estimate) to estimate
            } catch (e: NetworkException.Rpc) {
                if (!forQuote) throw e
                // For a quote, a failed token estimate is not thrown. The limit becomes
                // FALLBACK_TOKEN_GAS, and the minimum becomes the native transfer limit.
                FALLBACK_TOKEN_GAS to (fixed ?: EVM_NATIVE_TRANSFER_GAS)
            }
        } else if (fixed != null && (recipient == null || rpc.getCode(recipient).isEmpty())) {
            // Plain transfer to an externally owned account: the fixed limit is exact.
            fixed to fixed
        } else {
            val estimate = try {
                rpc.estimateGas(from, recipient ?: from, amount ?: BigInteger.ZERO, ByteArray(0))
            } catch (e: NetworkException.Rpc) {
                if (!forQuote) throw e
                // A quote may exceed the balance; estimate again without value.
                rpc.estimateGas(from, recipient ?: from, BigInteger.ZERO, ByteArray(0))
            }
            // The limit carries the margin, but the minimum stays the raw estimate.
            withMargin(estimate) to estimate
        }
        return GasPlan(gasLimit, minimum, baseFee, basePriority, legacyGasPrice)
    }

    /**
     * Rounds up. With multiplier 120, an estimate of 21001 gives 25201.2, which becomes 25202.
     */
    private fun withMargin(gas: BigInteger): BigInteger =
        ceilDiv(gas.multiply(BigInteger.valueOf(policy.estimateMultiplierPercent.toLong())), BigInteger.valueOf(100L))

    private fun direction(own: String, from: String?, to: String?): TxDirection {
        val out = sameAddress(from, own)
        val incoming = sameAddress(to, own)
        // An address matching neither side counts as IN, as does a null from.
        return if (out && incoming) TxDirection.SELF else if (out) TxDirection.OUT else TxDirection.IN
    }

    /**
     * Hex case can differ between sources, so the match ignores case. A null first address never
     * matches.
     */
    private fun sameAddress(a: String?, b: String?): Boolean =
        a != null && a.equals(b, ignoreCase = true)

    /** Parses an ISO-8601 instant into epoch milliseconds, or null if it cannot be parsed. */
    private fun parseTime(raw: String): Long? =
        runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()

    companion object {
        const val MAX_DETECTION_PAGES = 4
        const val MAX_RECEIPT_POLLS = 10

        // These two alias shared constants, so this adapter reads the same values as other code
        // that uses them.
        val NATIVE_TRANSFER_GAS: BigInteger = EVM_NATIVE_TRANSFER_GAS
        val MIN_PRIORITY_FEE: BigInteger = EVM_MIN_TIER_PRIORITY_FEE
        /** Fallback gas limit for a token transfer. */
        val FALLBACK_TOKEN_GAS: BigInteger = BigInteger.valueOf(100000L)
    }

    private class GasPlan(
        val gasLimit: BigInteger,
        val minimumGasLimit: BigInteger,
        val baseFee: BigInteger,
        val basePriority: BigInteger,
        val legacyGasPrice: BigInteger?,
    )

    private class L1Estimate(val fee: BigInteger, val reserve: BigInteger) {
        companion object {
            /**
             * One shared instance with zero fee and zero reserve. BigInteger is immutable, so
             * reusing it across calls cannot carry changes between them.
             */
            val NONE = L1Estimate(BigInteger.ZERO, BigInteger.ZERO)
        }
    }

    private class ReplacementState(
        val original: EvmOriginal,
        val gasLimit: BigInteger,
        val baseFee: BigInteger,
        val basePriority: BigInteger,
        val gasPrice: BigInteger?,
        val nativeBalance: BigInteger,
        val tokenBalance: BigInteger?,
        val draft: SendDraft,
        val originalFee: BigInteger,
        val originalMaxFee: BigInteger,
        val originalParameters: FeeParameters,
        val market: FeeMarket.Evm,
        val l1: L1Estimate,
    )
}
