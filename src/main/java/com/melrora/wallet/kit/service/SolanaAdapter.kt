/*
 * Implements the wallet's chain adapter for Solana. It reads native and token balances, probes
 * sender and recipient accounts, detects and looks up tokens, quotes fees, prepares, signs and
 * broadcasts transfers, and builds transaction history. Most reads run through `client.read`,
 * which gives each lambda an endpoint url, and every public entry point converts
 * `NetworkException` into `WalletException`. A send runs `feeQuote` or `prepare`, which call
 * `quote`/`quoteAt` to gather balances, rent, recipient state, priority-fee tiers and a simulation
 * into a `Quote`; `evaluate` then checks one tier. After `prepare`, `beforeSign` must attach a
 * blockhash before `sign` and `broadcast`. Concurrent maps cache rent amounts, mint programs and
 * finalized history entries across calls.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.CustomToken
import com.melrora.wallet.kit.assets.DetectedToken
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.assets.TokenMetadataRules
import com.melrora.wallet.kit.assets.TokenRejection
import com.melrora.wallet.kit.assets.TokenVerdict
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.SolanaFeePolicy
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.Base58
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaAccountInfo
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.net.SolanaSimulation
import com.melrora.wallet.kit.solana.AccountMeta
import com.melrora.wallet.kit.solana.MintParse
import com.melrora.wallet.kit.solana.ProgramAddress
import com.melrora.wallet.kit.solana.SignedSolanaTransaction
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.solana.SolanaFees
import com.melrora.wallet.kit.solana.SolanaInstruction
import com.melrora.wallet.kit.solana.SolanaInstructions
import com.melrora.wallet.kit.solana.SolanaMessage
import com.melrora.wallet.kit.solana.SolanaMints
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * Solana chain adapter: a [ChainAdapter] backed by a [SolanaRpcClient].
 */
class SolanaAdapter internal constructor(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {
    /**
     * A null record marks a transaction that was fetched but produced nothing to show. Caching it
     * by signature still spares a second fetch of that signature.
     */
    private class CachedTx(val signature: String, val record: TxRecord?)

    /**
     * The `as` cast throws `ClassCastException` when the network's endpoints are not the Solana
     * kind, so the adapter can only be built for a Solana network.
     */
    private val client: SolanaRpcClient =
        SolanaRpcClient(http, network.endpoints as NetworkEndpoints.Solana)
    /**
     * `requireNotNull` throws `IllegalArgumentException` with the given message when the network
     * has no Solana fee policy.
     */
    private val policy: SolanaFeePolicy =
        requireNotNull(network.solanaFees) { "not a Solana network" }
    /**
     * The native asset keys the native balance and is the fee asset in every quote, summary and
     * history record.
     */
    private val native: Asset = Assets.nativeOf(network)

    /** Cached rent amounts. */
    private val rentCache = ConcurrentHashMap<Pair<String, Long>, BigInteger>()

    /** The owning program of each mint, cached. */
    private val mintPrograms = ConcurrentHashMap<String, String>()

    /**
     * Cache of finalized transactions already fetched from RPC, keyed by asset id and account
     * address. A finalized transaction does not change, so a repeat history load takes it from
     * here instead of fetching it again. Each entry keeps at most the last 500 transactions.
     */
    private val finalized = ConcurrentHashMap<String, List<CachedTx>>()

    /**
     * Built on `balanceReadings`; any asset whose reading has a null amount is dropped rather than
     * mapped to zero.
     */
    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> =
        balanceReadings(account, assets).mapNotNull { (asset, reading) ->
            reading.amount?.let { asset to it }
        }.toMap()

    /**
     * Returns at most one native entry, keyed by `native`, however many non-token assets were
     * requested. Token assets without a contract are skipped and get no entry. Any network
     * failure, including one inside `tokenBalances`, surfaces as `WalletException`.
     */
    override suspend fun balanceReadings(
        account: Account,
        assets: List<Asset>,
    ): Map<Asset, BalanceReading> {
        // A linked map keeps insertion order: the native reading first, then tokens in request
        // order.
        val out = linkedMapOf<Asset, BalanceReading>()
        try {
            if (assets.any { !it.isToken }) {
                // Native balance is read once, only when at least one requested asset is not a
                // token.
                val amount = client.read { client.balanceAt(it, account.address) }
                out[native] = BalanceReading(amount)
            }
            // Token assets with a null contract cannot yield an associated account address, so
            // they are filtered out here.
            val tokens = assets.filter { it.isToken && it.contract != null }
            if (tokens.isNotEmpty()) out += tokenBalances(account.address, tokens)
        } catch (exception: NetworkException) {
            // Keeps the original `NetworkException` as the cause while exposing the mapped wallet
            // error.
            throw WalletException(exception.toWalletError(), exception)
        }
        return out
    }

    /**
     * Derives each token's associated account first, which may itself hit the network through
     * `programOf`. It then lists all of the owner's token accounts once per distinct program and
     * matches them by address. If listing fails, it reads the associated accounts directly.
     */
    private suspend fun tokenBalances(owner: String, tokens: List<Asset>): Map<Asset, BalanceReading> {
        // Each value is a pair of (associated account address, token program id).
        val atas = tokens.associateWith { ata(owner, it) }
        return try {
            // The set removes duplicate programs: three tokens under one program cost one
            // `tokenAccountsByOwner` call, not three.
            val programs = atas.values.map { it.second }.toSet()
            val all = programs.flatMap { programId -> client.tokenAccountsByOwner(owner, programId) }
                .associateBy { it.address }
            // An associated account missing from the listing reads as zero and not frozen, because
            // `readTokenBalances` gets null.
            atas.mapValues { (_, pair) ->
                readTokenBalances(all[pair.first]?.account)
            }
        } catch (e: NetworkException) {
            // Listing token accounts failed: read the associated token accounts directly.
            val keys = atas.values.map { pair -> pair.first }
            // `multipleAccountsAt` is given keys in `atas` order, and the zip below relies on the
            // results coming back in that same order.
            val accounts = client.read { client.multipleAccountsAt(it, keys) }
            // Zip pairs each token with the account read for its key; a null account info yields a
            // zero, unfrozen reading.
            atas.keys.zip(accounts).associate { (token, info) ->
                token to readTokenBalances(info)
            }
        }
    }

    // ---- Balances ----

    private fun readTokenBalances(info: SolanaAccountInfo?): BalanceReading {
        // A missing account or an unparsable amount reads as zero.
        val amount = info?.let { tokenAmount(it) } ?: BigInteger.ZERO
        // Frozen only when the parsed state is exactly "frozen"; a null info compares null to the
        // string and gives false.
        val frozen = info?.let { tokenState(it) } == "frozen"
        return BalanceReading(amount, frozen)
    }

    /** Derives an SPL associated token account and its token program for [asset]. */
    private suspend fun ata(owner: String, asset: Asset): Pair<String, String> {
        // `programOf` may fetch the mint, so this suspends and can throw `WalletException` or
        // `NetworkException`.
        val program = programOf(asset)
        // The `!!` relies on callers passing only assets with a contract; `balanceReadings` and
        // `historyPage` reach here with token assets.
        val address = SolanaAddress.associatedTokenAddress(owner, asset.contract!!, program)
        // Returns the base58 address paired with the program id used to derive it.
        return address.base58 to program
    }

    /**
     * Resolves the token program for [asset], one of [SolanaAddress.TOKEN_PROGRAMS],
     * caching the mint's owner program.
     */
    private suspend fun programOf(asset: Asset): String {
        // A program stored on the asset is used only if it is one of the known token programs; any
        // other value falls through to an on-chain lookup.
        asset.tokenProgram?.let { if (it in SolanaAddress.TOKEN_PROGRAMS) return it }
        // A token with no mint address cannot be resolved, so it is reported as an invalid
        // response.
        val mint = asset.contract ?: throw WalletException(WalletError.InvalidResponse)
        // A cache hit skips the RPC read; `lookupToken` also fills this cache.
        mintPrograms[mint]?.let { return it }
        // The mint is read as raw base64 data; only its owner field is used here.
        val info = client.read { client.accountInfoAt(it, mint, "base64") }
        val owner = info?.owner
        // A missing mint, or one owned by any program outside the token programs, fails with
        // `InvalidResponse`, and nothing is cached.
        if (owner == null || owner !in SolanaAddress.TOKEN_PROGRAMS) {
            throw WalletException(WalletError.InvalidResponse)
        }
        // Only a validated owner is cached, so later lookups for the same mint skip the network.
        mintPrograms[mint] = owner
        return owner
    }

    /**
     * Reads `tokenAmount.amount` from the parsed account data as a base-unit integer string. It
     * returns null when the data is not parsed, the field is absent, or the text is not an
     * integer.
     */
    private fun tokenAmount(info: SolanaAccountInfo): BigInteger? {
        val tokenAmount = info.parsedInfo?.get("tokenAmount") as? JsonObject
        val amount = tokenAmount?.get("amount") as? JsonPrimitive
        return amount?.content?.toBigIntegerOrNull()
    }

    /**
     * Returns the parsed `state` text, such as "frozen" or "initialized", as the callers compare
     * it; null when absent.
     */
    private fun tokenState(info: SolanaAccountInfo): String? {
        val state = info.parsedInfo?.get("state") as? JsonPrimitive
        return state?.content
    }

    /**
     * Reads the account's lamports, the rent-exempt minimum, whether it is missing or a
     * plain system account, and its frozen token mints.
     */
    override suspend fun accountState(account: Account): AccountState =
        try {
            // A single endpoint serves the account read, the size-0 rent lookup and the
            // frozen-token listing.
            client.read { url ->
                val info = client.accountInfoAt(url, account.address)
                // A missing account reports zero lamports.
                AccountState.Solana(
                    balance = info?.lamports ?: BigInteger.ZERO,
                    rentExemptMinimum = rent(url, size = 0),
                    // True when the account does not exist or is owned by the system program.
                    regularWalletAccount = info == null || info.owner == "11111111111111111111111111111111",
                    frozenTokens = frozenTokens(account.address),
                )
            }
        } catch (e: NetworkException) {
            // `frozenTokens` swallows its own network errors, so only the account and rent reads
            // can fail this call.
            throw WalletException(e.toWalletError(), e)
        }


    /**
     * Asset ids of the frozen token accounts held by [owner] across all token programs. Only
     * the owner's associated token account for each mint counts. A network failure yields an
     * empty set.
     */
    private suspend fun frozenTokens(owner: String): Set<String> = try {
        // For each known token program, lists the owner's token accounts and keeps the frozen
        // ones. Each is mapped to an asset id only when it is the canonical associated account for
        // its mint.
        SolanaAddress.TOKEN_PROGRAMS.flatMap { program ->
            client.tokenAccountsByOwner(owner, program)
                .filter { tokenState(it.account) == "frozen" }
                .mapNotNull { entry ->
                    val mint = (entry.account.parsedInfo?.get("mint") as? JsonPrimitive)?.content
                    // Recomputes the associated address from owner, mint and program; a frozen
                    // non-canonical account of the same mint is ignored.
                    if (mint != null &&
                        SolanaAddress.associatedTokenAddress(owner, mint, program).base58 == entry.address
                    ) {
                        // Prefers the catalog asset id for a known mint, otherwise the id a custom
                        // token for that mint would have, so ids line up with the wallet's asset
                        // list.
                        Assets.catalogToken(network, mint)?.id ?: CustomToken.assetIdFor(network, mint)
                    } else {
                        // Frozen accounts without a readable mint, or at a non-canonical address,
                        // are left out.
                        null
                    }
                }
        }.toSet()
    } catch (e: NetworkException) {
        // A listing failure gives an empty set, so `accountState` reports no frozen tokens instead
        // of failing.
        emptySet()
    }

    /** Probes the recipient state: existence, curve, owner program, executability and rent. */
    override suspend fun recipientState(
        asset: Asset,
        recipient: String,
        accounts: WalletAccounts,
    ): RecipientState {
        // An address that fails validation returns `None` without any RPC call.
        val valid = AddressValidator.validate(network, recipient) as? AddressValidation.Valid
            ?: return RecipientState.None
        // A valid result without Solana-specific details also gives `None`.
        val sol = valid.solana ?: return RecipientState.None
        // `onCurve` comes from local validation, while existence, owner and executability come
        // from the chain.
        return try {
            client.read { url ->
                val info = client.accountInfoAt(url, valid.address)
                // `tokenAccount` and `program` are false for a missing account, since
                // `info?.owner` is null and `info?.executable` is not true.
                RecipientState.Solana(
                    exists = info != null,
                    onCurve = sol.onCurve,
                    tokenAccount = info?.owner in SolanaAddress.TOKEN_PROGRAMS,
                    program = info?.executable == true,
                    // Rent minimum only matters for native transfers to accounts that don't exist yet
                    minimumAmount = if (info == null && !asset.isToken) rent(url, size = 0) else null,
                )
            }
        } catch (e: NetworkException) {
            // Only network failures are mapped; a `WalletException` raised inside the read
            // propagates unchanged.
            throw WalletException(e.toWalletError(), e)
        }
    }

    /**
     * Lists owned SPL / Token-2022 accounts with a positive balance, keeping only entries that
     * are the canonical associated token account for (owner, mint).
     */
    override suspend fun detectTokens(account: Account): DetectionPart {
        // Filled across both programs; duplicates by mint are removed at the end.
        val detected = ArrayList<DetectedToken>()
        try {
            // These two program ids are queried in this order; the program id is also needed to
            // derive the canonical address.
            for (program in listOf(
                "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA",
                "ToluujTaKYuMpO6EJrdrFE2WTAKK2MJpXrMRQdGtcTn",
            )) {
                // Each entry carries the token account address and its parsed account info.
                for (entry in client.tokenAccountsByOwner(account.address, program)) {
                    // Entries without parsed data, mint, or amount are skipped silently rather
                    // than failing detection.
                    val parsed = entry.account.parsedInfo ?: continue
                    val mint = (parsed["mint"] as? JsonPrimitive)?.content ?: continue
                    val amount = tokenAmount(entry.account) ?: continue
                    // Zero-balance accounts are not reported.
                    if (amount.signum() <= 0) continue
                    // A mint string that does not decode as a Solana key is skipped before address
                    // derivation.
                    if (SolanaAddress.decode(mint) == null) continue
                    val ata = SolanaAddress.associatedTokenAddress(account.address, mint, program)
                    // Only the canonical associated account counts; tokens held in other accounts
                    // of the same mint are not detected.
                    if (ata.base58 != entry.address) continue
                    detected += DetectedToken(network, mint, amount, Assets.catalogToken(network, mint))
                }
            }
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
        // `distinctBy` keeps the first entry per mint, so a mint seen under both programs is
        // reported once, from the first program listed.
        return DetectionPart(detected.distinctBy { it.contract }, true)
    }

    /**
     * Validates that the contract is a mint, rejects it on a mint policy violation or bad metadata
     * text, and caches the owning program. On success it returns the owner's balance.
     */
    override suspend fun lookupToken(contract: String, account: Account): TokenLookup = try {
        // This `return` leaves `lookupToken` directly, before any RPC, when the text is not a
        // Solana key.
        val mint = SolanaAddress.decode(contract) ?: return TokenLookup.NotContract
        client.read { url ->
            val info = client.accountInfoAt(url, contract, "base64", "finalized") ?: return@read TokenLookup.NotContract
            val data = info.bytes ?: return@read TokenLookup.NotContract
            // Any parse result other than `MintParse.Ok`, such as a non-mint or unknown owner, is
            // treated as not a contract.
            val parsed = when (val parse = SolanaMints.parse(info.owner, data)) {
                is MintParse.Ok -> parse.mint
                else -> return@read TokenLookup.NotContract
            }
            // A parsed mint carrying a policy violation is rejected with reason `INVALID_DECIMALS`
            // and detail "unsupported_extension", before metadata is read.
            if (parsed.policyViolation != null) {
                return@read TokenLookup.Rejected(TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS, "unsupported_extension"))
            }

            // `runCatching` turns any exception from embedded-metadata parsing into null, which
            // triggers the fallback below.
            val embedded = runCatching { SolanaMints.embeddedMetadata(mint, parsed) }.getOrNull()
            // Without embedded metadata, fall back to the Metaplex metadata account if the mint's pointer allows it.
            val metadata = embedded ?: run metaplex@{
                // The metadata account address is derived from the mint; `.address` is used for
                // the pointer check and `.base58` for the RPC read.
                val pda = SolanaAddress.metaplexMetadataAddress(contract)
                // When the mint's pointer does not allow that metadata account, metadata stays
                // null and `textVerdict` receives null name and symbol.
                if (!SolanaMints.pointerAllowsMetaplex(mint, parsed, pda.address)) return@metaplex null
                val metadataInfo = client.accountInfoAt(url, pda.base58, "base64", "finalized")
                val metadataData = metadataInfo?.bytes
                // Metadata is parsed only when both the account and its data exist; otherwise
                // null.
                if (metadataInfo == null || metadataData == null) null else SolanaMints.metaplexMetadata(mint, metadataInfo.owner, metadataData)
            }
            // `textVerdict` judges name, symbol and decimals together; a rejection ends the lookup
            // before anything is cached.
            val verdict = when (val textVerdict = TokenMetadataRules.textVerdict(metadata?.name, metadata?.symbol, parsed.decimals)) {
                is TokenVerdict.Rejected -> return@read TokenLookup.Rejected(textVerdict)
                is TokenVerdict.Ok -> textVerdict
            }

            // Caches the owner program keyed by the contract text, so a later `programOf` for this
            // mint skips its RPC read.
            mintPrograms[contract] = info.owner
            // The owner's associated account uses the mint's actual owner program.
            val ata = SolanaAddress.associatedTokenAddress(account.address, contract, info.owner).base58
            // `runCatching` turns any failure of the balance read into a null balance instead of
            // failing the lookup; a missing account counts as zero.
            val balance = runCatching { client.accountInfoAt(url, ata)?.let(::tokenAmount) ?: BigInteger.ZERO }.getOrNull()
            // The owner program is returned with the result.
            TokenLookup.Found(network, contract, verdict, balance, info.owner)
        }
    } catch (e: NetworkException) {
        // Network failures from the mint or metadata reads become `WalletException`; balance
        // failures were already absorbed above.
        throw WalletException(e.toWalletError(), e)
    }

    // chooses which derivation path is in use: the default one unless it has no signatures while the
    // first account found on an alternate path has some. RPC failures are rethrown as WalletException.
    suspend fun discoverPath(accounts: WalletAccounts): DerivationPath = try {
        // Uses the account on the default path, or the network's account from `get` when none is
        // stored at that path.
        val primary = accounts.at(network, network.derivationPath) ?: accounts.get(network)
        // With no account on any alternate path, the default path is returned without any RPC
        // call.
        val legacy = network.alternateDerivationPaths.firstNotNullOfOrNull { accounts.at(network, it) }
            ?: return network.derivationPath
        when {
            // The primary address is checked first, so it wins whenever it has any signature, even
            // if the legacy address also has history.
            client.signaturesForAddress(primary.address, limit = 1).isNotEmpty() -> network.derivationPath
            // Only one signature per address is requested, which is enough to tell used from
            // unused.
            client.signaturesForAddress(legacy.address, limit = 1).isNotEmpty() -> legacy.derivationPath
            else -> network.derivationPath
        }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Builds but does not throw the exception; callers write `throw rule(...)`.
     */
    private fun rule(rule: SendRule, amount: BigInteger? = null, detail: String? = null) =
        WalletException(WalletError.SendRuleViolation(rule, amount, detail = detail))

    /**
     * Cached per (endpoint url, data size). Two concurrent misses both fetch, and each stores its
     * own result.
     */
    private suspend fun rent(url: String, size: Long): BigInteger {
        rentCache[url to size]?.let { return it }
        return client.minimumBalanceForRentExemptionAt(url, size).also { rentCache[url to size] = it }
    }

    /**
     * Runs `quoteAt` against one endpoint picked by `client.read`. Rule violations thrown as
     * `WalletException` inside it pass through untouched, and only `NetworkException` is mapped.
     */
    private suspend fun quote(
        asset: Asset, account: Account, recipientInput: String?, amount: BigInteger?, sendMax: Boolean,
        references: List<ByteArray>,
    ): Quote = try {
        // Every reference key is forwarded so the built instructions carry it.
        client.read { url -> quoteAt(url, asset, account, recipientInput, amount, sendMax, references) }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Gathers everything a send needs from one endpoint. It checks sender and recipient accounts,
     * builds a `build` lambda for the instructions, and reads priority fees into tiers. It then
     * simulates once to get compute units, account-creation cost and a failure to report. Rule
     * violations are thrown; simulation failures are returned in the `Quote` as `problem`.
     */
    private suspend fun quoteAt(
        url: String,
        asset: Asset,
        account: Account,
        recipientInput: String?,
        amount: BigInteger?,
        sendMax: Boolean,
        references: List<ByteArray>,
    ): Quote {
        // The sender's public key is the fee payer and the signing owner in every instruction
        // built below.
        val from = account.publicKey
        // Despite its name, `owner` holds the sender's account info; null means the account does
        // not exist yet, which reads as zero lamports.
        val owner = client.accountInfoAt(url, account.address)
        // Only accounts owned by the system program can pay for a send.
        if (owner != null && owner.owner != "11111111111111111111111111111111") {
            // The check runs before any recipient or fee work, so a non-wallet sender fails fast.
            throw rule(SendRule.SOLANA_NOT_WALLET_ACCOUNT)
        }
        // Lamports the sender holds now; all native limits and fee reserves are measured against
        // this.
        val lamports = owner?.lamports ?: BigInteger.ZERO
        // Rent-exempt minimum for a zero-data account. It is the floor for the sender's remainder
        // and for a newly created native recipient.
        val rent0 = rent(url, 0)
        // Set only on the token path, when the destination associated account is missing.
        var createAccount = false

        // Null when `feeQuote` dropped an invalid recipient; `requireRecipient` throws for a bad
        // address.
        val validatedRecipient = recipientInput?.let { requireRecipient(network, it) }
        // With no recipient, quoting runs as a transfer to the sender's own address.
        val destination = validatedRecipient?.address ?: account.address
        // `requireKey` turns the base58 destination into key bytes used in the instructions.
        val to = SolanaAddress.requireKey(destination)
        // Without a recipient the transfer goes back to the sender's own account.
        val recipient = if (validatedRecipient == null) owner else client.accountInfoAt(url, destination)
        // Token-account and program recipients are refused only when a recipient was given and
        // exists on chain.
        if (validatedRecipient != null && recipient != null) {
            if (recipient.owner in SolanaAddress.TOKEN_PROGRAMS) {
                throw rule(SendRule.SOLANA_RECIPIENT_TOKEN_ACCOUNT)
            }
            if (recipient.executable) throw rule(SendRule.SOLANA_RECIPIENT_PROGRAM)
        }
        // Rent floor of the recipient's existing account: null if it does not exist, `rent0` for
        // zero-space accounts, otherwise the rent for its data size, such as `rent(url, 165)` for
        // a 165-byte account.
        val recipientRent = when {
            // A missing recipient has no floor of its own; `evaluate` then applies `rent0`.
            recipient == null -> null
            // A space of zero or less reuses the cached size-0 rent.
            recipient.space <= 0L -> rent0
            else -> rent(url, recipient.space)
        }
        // Defaults to on-curve when there is no recipient or no Solana validation detail, so no
        // program-address warning is raised.
        val recipientOnCurve = validatedRecipient?.solana?.onCurve ?: true
        // Assigned exactly once in either branch below; it takes (micro-lamports per CU, CU limit,
        // amount).
        val build: (Long, Long, BigInteger) -> List<com.melrora.wallet.kit.solana.SolanaInstruction>

        // Only the token branch can set this, when the sender has no associated token account.
        var sourceMissing = false
        val tokenBalance: BigInteger?
        if (!asset.isToken) {
            // Native sends have no token balance; `evaluate` uses the lamports balance instead.
            tokenBalance = null
            // Native instruction list: compute-unit price, compute-unit limit, then a system
            // transfer with each reference appended as a read-only, non-signer account.
            val lastLamports: (Long, Long, BigInteger) -> List<com.melrora.wallet.kit.solana.SolanaInstruction> =
                { price, units, value ->
                    listOf(
                        SolanaInstructions.setComputeUnitPrice(price),
                        SolanaInstructions.setComputeUnitLimit(units),
                        SolanaInstructions.systemTransfer(from, to, value)
                            .withAccounts(references.map { AccountMeta(it, false, false) }),
                    )
                }
            // Native sends never create an account, so `createAccount` stays false.
            build = lastLamports
        } else {
            // A token asset without a mint address is treated as a bad response.
            val mintAddress = asset.contract ?: throw WalletException(WalletError.InvalidResponse)
            // Mint key bytes are needed for the create and transfer instructions.
            val mint = SolanaAddress.requireKey(mintAddress)
            // May read the mint on chain when the asset carries no known program.
            val program = programOf(asset)
            // For this program id, the mint is re-read and re-parsed at send time, so changed mint
            // rules or decimals stop the send.
            if (program == "ToluujTaKYuMpO6EJrdrFE2WTAKK2MJpXrMRQdGtcTn") {
                // A mint that no longer exists is also reported as a rules change.
                val mintAccount = client.accountInfoAt(url, mintAddress, "base64")
                    ?: throw rule(SendRule.TOKEN_RULES_CHANGED)
                // A missing data field or any parse result other than `Ok` becomes null here.
                val parsed = mintAccount.bytes?.let { SolanaMints.parse(mintAccount.owner, it) }
                    as? MintParse.Ok
                // A null mint means the mint could not be validated.
                val validated = parsed?.mint
                // Decimals must still match the asset's stored decimals, because `transferChecked`
                // sends `asset.decimals`.
                if (validated == null ||
                    validated.policyViolation != null ||
                    validated.decimals != asset.decimals
                ) {
                    // Any of the three conditions stops the quote with `TOKEN_RULES_CHANGED`.
                    throw rule(SendRule.TOKEN_RULES_CHANGED)
                }
            }
            // The sender's associated token account under the resolved program is the transfer
            // source.
            val source = SolanaAddress.associatedTokenAddress(account.address, mintAddress, program)
            // A null result means the sender has no account for this token.
            val sourceToken = client.accountInfoAt(url, source.base58)
            // A frozen source is refused before any balance or fee work.
            if (sourceToken != null && tokenState(sourceToken) == "frozen") {
                // Thrown as a rule violation, which `feeQuote` turns into a single rule-tagged
                // quote.
                throw rule(SendRule.TOKEN_FROZEN)
            }
            // A missing source reads as zero tokens.
            tokenBalance = sourceToken?.let(::tokenAmount) ?: BigInteger.ZERO
            // A missing source later skips the simulation and reports `InsufficientFunds` for the
            // asset.
            sourceMissing = sourceToken == null
            // The destination's associated account for the same mint and program.
            val destinationAccount =
                SolanaAddress.associatedTokenAddress(destination, mintAddress, program)
            // Sending to oneself reuses the source token account as the destination.
            val destinationToken = if (destinationAccount.base58 != source.base58) {
                // Fetched only when the destination differs from the source.
                client.accountInfoAt(url, destinationAccount.base58)
            } else {
                // A self-send reuses the source info, so no second read is made.
                sourceToken
            }
            // A missing destination is not an error: the built instructions create it
            // idempotently, and the sender pays its rent.
            if (destinationToken == null) {
                // Marks that the built instructions must include the create step.
                createAccount = true
            } else {
                // The parsed data is checked field by field below.
                val parsed = destinationToken.parsedInfo
                // An existing destination must be owned by the same token program, hold the same
                // mint, belong to the destination address, and be in the "initialized" state.
                val valid = destinationToken.owner == program &&
                    (parsed?.get("mint") as? JsonPrimitive)?.content == mintAddress &&
                    (parsed?.get("owner") as? JsonPrimitive)?.content == destination &&
                    tokenState(destinationToken) == "initialized"
                // Any mismatch stops the send with `RECIPIENT_TOKEN_ACCOUNT_INVALID`.
                if (!valid) throw rule(SendRule.RECIPIENT_TOKEN_ACCOUNT_INVALID)
            }
            // The program key bytes are passed to both the create and transfer instructions.
            val token = SolanaAddress.requireKey(program)
            // Copies the `var` into a `val` so the lambda captures its current value rather than
            // the variable.
            val createFlag = createAccount
            // Token instruction list: price, limit, an optional create of the destination account,
            // then the checked transfer.
            build = { price, units, value ->
                val instructions = buildList {
                    // Compute-budget instructions come first, as in the native list.
                    add(SolanaInstructions.setComputeUnitPrice(price))
                    // The limit is whatever the caller passes: the probe, simulation and final
                    // sends use different values.
                    add(SolanaInstructions.setComputeUnitLimit(units))
                    // The create instruction comes before the transfer so the destination exists
                    // when the transfer runs.
                    if (createFlag) add(
                        SolanaInstructions.createAssociatedTokenAccountIdempotent(
                            from,
                            destinationAccount.address,
                            to,
                            mint,
                            token,
                        ),
                    )
                    // The checked transfer carries the decimals and appends the references as
                    // read-only, non-signer accounts.
                    add(
                        SolanaInstructions.transferChecked(
                            source.address,
                            mint,
                            destinationAccount.address,
                            from,
                            value,
                            asset.decimals,
                            token,
                        ).withAccounts(references.map { AccountMeta(it, false, false) }),
                    )
                }
                instructions
            }
        }

        // The probe is compiled only to learn which keys are writable for the fee lookup. It uses
        // the minimum price, a 1_400_000 unit limit, a zero amount and `ZERO_HASH` as the
        // blockhash.
        val probe = SolanaMessage.compile(
            from,
            build(policy.minMicroLamportsPerCu, 1_400_000L, BigInteger.ZERO),
            ZERO_HASH,
        )
        // Recent fees are looked up for the probe's writable accounts.
        val fees = try {
            // Writable keys are base58-encoded for the RPC call.
            client.recentPrioritizationFeesAt(url, probe.writableKeys.map(SolanaAddress::encode))
        } catch (_: NetworkException) {
            // A failed fee lookup gives an empty list, so every tier falls back to the policy
            // minimum.
            emptyList()
        }
        // Tiers are taken in sorted key order. Each gets its percentile of recent fees, or the
        // minimum when no percentile is available, clamped by the policy.
        val ranges = policy.percentiles.entries.sortedBy { it.key }.associate { (tier, percentile) ->
            tier to policy.clamp(SolanaFees.percentile(fees, percentile) ?: policy.minMicroLamportsPerCu)
        }
        // Only the first tier per distinct price is kept. If two tiers share a price, only the one
        // earlier in sorted order appears as an option. `ranges` still maps every tier.
        val tiers = ranges.entries
            .map { it.toPair() }
            .distinctBy(Pair<FeeTier, Long>::second)
        // The lowest tier price decides whether the simulation can carry a priority fee.
        val price = tiers.minOf(Pair<FeeTier, Long>::second)
        // Simulate without a priority fee when the balance cannot cover the lowest one.
        val feeOnly = if (lamports >= SolanaFees.total(1, SolanaFees.SIMULATION_COMPUTE_UNIT_LIMIT, price)) {
            // The sender can afford the lowest tier at the simulation unit limit, so the
            // simulation uses that price.
            price
        } else {
            // A zero price lets an underfunded sender still simulate instead of failing only on
            // the fee.
            0L
        }
        // Fee reserve at the simulation limit and the chosen simulation price; it is subtracted
        // from lamports for native amounts and from the creation-cost estimate.
        val feeReserve = SolanaFees.total(1, SolanaFees.SIMULATION_COMPUTE_UNIT_LIMIT, feeOnly)
        // For tokens the simulated amount is capped at the balance, or is the whole balance on
        // sendMax; for example, amount 500 with balance 300 simulates 300.
        val simulationAmount = if (asset.isToken) {
            (amount ?: BigInteger.ZERO).min(tokenBalance ?: BigInteger.ZERO).let { value ->
                if (sendMax) tokenBalance ?: BigInteger.ZERO else value
            }
        } else {
            // With sendMax, the base is everything above the fee reserve.
            val base = when {
                // The result can be negative when the reserve exceeds the balance; it is floored
                // at zero below.
                sendMax -> lamports - feeReserve
                // With no amount yet, zero is simulated.
                amount == null -> BigInteger.ZERO
                else -> amount
            }
            // Caps the value at what remains after the fee reserve and never lets it go below
            // zero.
            var value = base.min(lamports - feeReserve).max(BigInteger.ZERO)
            // Keep the sender's remaining balance rent-exempt unless everything is sent.
            if (
                !sendMax &&
                (lamports - value - feeReserve).let { it.signum() > 0 && it < rent0 }
            ) {
                // Lowers the amount so the sender keeps exactly `rent0`. Example: lamports
                // 1_000_000, reserve 10_000, rent0 900_000, amount 500_000 leaves 490_000, so the
                // value drops by 410_000 to 90_000 and 900_000 remains.
                value = (value - (rent0 - (lamports - value - feeReserve))).max(BigInteger.ZERO)
            }
            // The adjusted lamport amount is what gets simulated.
            value
        }
        // Compiled at the simulation unit limit with `ZERO_HASH` and sent unsigned, so the
        // simulation measures units and lamport changes without a real blockhash.
        val simulationMessage = SolanaMessage.compile(
            from,
            build(feeOnly, SolanaFees.SIMULATION_COMPUTE_UNIT_LIMIT, simulationAmount),
            ZERO_HASH,
        )
        // Without a source token account there is nothing to simulate.
        val simulation = if (sourceMissing) {
            // An all-null simulation: no error, no units, no lamport figures.
            SolanaSimulation(null, null, null, null)
        } else {
            // The unsigned transaction goes out base64-encoded together with the sender's address.
            client.simulateAt(
                url,
                SignedSolanaTransaction.unsigned(simulationMessage).base64(),
                account.address,
            )
        }
        // The rent failure is detected by searching the error's text form.
        val rentFailure = simulation.error?.toString()?.contains("InsufficientFundsForRent") == true
        // A rent failure is not reported here; `evaluate` applies its own per-tier rent rules
        // instead. A missing source reports insufficient token funds.
        var simulationFailure: WalletError? = when {
            // Checked first, so a missing source wins over any other outcome.
            sourceMissing -> WalletError.InsufficientFunds(asset)
            rentFailure -> null
            else -> simulation.error?.let { error ->
                simulationError(error, asset, rent0, createAccount)
            }
        }
        // Uses the measured units only when the simulation succeeded and reported them. Otherwise
        // it uses `defaultUnits`, e.g. 14_000 for a token send that creates an account. The margin
        // percent is then applied.
        val computeLimit = SolanaFees.computeUnitLimit(
            if (simulation.error == null) simulation.unitsConsumed ?: defaultUnits(asset, createAccount) else defaultUnits(asset, createAccount),
            policy.computeUnitMarginPercent,
        )
        // `rentDelta` becomes the quote's `accountCost`: zero unless the recipient's token account
        // must be created.
        val rentDelta = if (!createAccount) {
            // No account is created, so no extra cost is charged.
            BigInteger.ZERO
        } else {
            // Without a reported starting balance, the current lamports stand in.
            val before = simulation.feePayerLamportsBefore ?: lamports
            // May be null when the simulation was skipped or gave no post-balance.
            val after = simulation.feePayerLamportsAfter
            // Creation cost is the fee payer's simulated drop minus the fee reserve; e.g.
            // 2_000_000 before and 1_950_000 after with a 10_000 reserve gives 40_000.
            val actual = after?.let { before - it - feeReserve }
            // Falls back to the rent of a 165-byte account when the simulation gives no usable figure.
            if (simulation.error != null || simulation.unitsConsumed == null || actual == null || actual.signum() < 0) {
                // A failed or incomplete simulation, or a negative figure, falls back to the rent
                // of a 165-byte account.
                rent(url, 165)
            } else {
                // The simulated cost is used only when every check above passed.
                actual
            }
        }
        // A token send from an account with zero lamports cannot pay the fee, and this is reported
        // when nothing else already failed.
        if (simulationFailure == null && asset.isToken && lamports.signum() == 0) {
            // Reported as a shortfall in the native asset, not in the token.
            simulationFailure = WalletError.InsufficientFeeBalance(native)
        }

        // Positional: `tiers` fills `prices`, `ranges` fills `tierPrices`, and `rentDelta` fills
        // `accountCost`.
        return Quote(
            url,
            lamports,
            rent0,
            tokenBalance,
            computeLimit,
            tiers,
            ranges,
            rentDelta,
            destination,
            recipient,
            recipientRent,
            recipientOnCurve,
            build,
            simulationFailure,
        )
    }

    // One evaluated fee tier: the amount to send, the network fee, the max sendable amount, and the problem
    // that keeps it from being sent (null when sendable).
    private class TierResult(
        val amount: BigInteger,
        val fee: BigInteger,
        val maxSendable: BigInteger,
        val error: WalletError?,
    )

    // Builds the token transfer instructions: compute-unit price and limit, an idempotent creation of the
    // recipient's token account when needed, and the checked transfer carrying the reference keys as
    // read-only accounts.
    private fun tokenTransferInstructions(
        create: Boolean, ownKey: ByteArray, destination: ProgramAddress, recipientKey: ByteArray, mint: ByteArray,
        programKey: ByteArray, source: ProgramAddress, asset: Asset, references: List<ByteArray>,
        price: Long, limit: Long, units: BigInteger,
    ): List<SolanaInstruction> {
        /**
         * Instruction order matches the token `build` lambda in `quoteAt`: price, limit, optional
         * create, transfer.
         */
        val instructions = mutableListOf<SolanaInstruction>()
        /**
         * Compute-unit price comes first, as in the lambda.
         */
        instructions.add(SolanaInstructions.setComputeUnitPrice(price))
        /**
         * The unit limit follows the price.
         */
        instructions.add(SolanaInstructions.setComputeUnitLimit(limit))
        /**
         * Named arguments make the sender the payer and the recipient key the owner of the new
         * account.
         */
        if (create) instructions.add(
            SolanaInstructions.createAssociatedTokenAccountIdempotent(
                payer = ownKey, associatedAccount = destination.address, owner = recipientKey, mint = mint,
                tokenProgram = programKey,
            ),
        )
        /**
         * `transferChecked` carries `asset.decimals`; the sender key signs as owner of the source
         * account.
         */
        val transfer = SolanaInstructions.transferChecked(
            source = source.address, mint = mint, destination = destination.address, owner = ownKey,
            amount = units, decimals = asset.decimals, tokenProgram = programKey,
        )
        /**
         * References become read-only, non-signer account metas.
         */
        val referenced = references.map { key -> AccountMeta(pubkey = key, isSigner = false, isWritable = false) }
        /**
         * References are attached to the transfer, not to the compute-budget or create
         * instructions.
         */
        instructions.add(transfer.withAccounts(referenced))
        /**
         * Returns the same shape of list the `build` lambda produces.
         */
        return instructions
    }

    /** Maps a simulation error to a typed wallet error; the raw message only as a last resort. */
    private fun simulationError(err: JsonElement, asset: Asset, rent0: BigInteger, createAccount: Boolean): WalletError {
        // All matching below works on the error's JSON text.
        val detail = err.toString()
        // InsufficientFundsForRent names the account_index that can't stay rent-exempt: index 0 is the sender.
        if (detail.contains("InsufficientFundsForRent")) {
            // The receiver is blamed when the account index is missing or is anything other than
            // 0, the sender.
            val onReceiver = run {
                // Reads `{"InsufficientFundsForRent":{"account_index":N}}`; for N = 1 the
                // shortfall is on the receiver.
                val idx = ((err as? JsonObject)?.get("InsufficientFundsForRent") as? JsonObject)
                    ?.get("account_index")?.let { (it as? JsonPrimitive)?.longOrNull }
                // An index of 0 points at the sender.
                idx == null || idx != 0L
            }
            // A token send always reports the remaining-rent rule; only a native send can leave the recipient
            // below rent.
            return if (onReceiver && !asset.isToken) {
                // Only native sends can leave the recipient below its rent floor, and the error
                // carries `rent0`.
                WalletError.SendRuleViolation(SendRule.SOLANA_RENT_RECIPIENT, rent0)
            } else {
                // Token sends, and sender-side shortfalls, report the remaining-balance rule with
                // `rent0`.
                WalletError.SendRuleViolation(SendRule.SOLANA_RENT_REMAINING, rent0)
            }
        }
        // The fee-payer account was not usable for fees.
        if (detail.contains("InvalidAccountForFee")) return WalletError.SendRuleViolation(SendRule.SOLANA_NOT_WALLET_ACCOUNT)
        // A funding shortfall: on a native send the balance is too small; on a token send the SOL side can't
        // cover the fee (and the token account, when one has to be created).
        if (detail.contains("InsufficientFunds") || detail.contains("AccountNotFound")) {
            // Checked after the rent case, because its text also contains "InsufficientFunds".
            return if (asset.isToken) {
                // When a token account had to be created, the shortfall covers both the fee and
                // that account.
                if (createAccount) WalletError.SendRuleViolation(SendRule.SOLANA_FEE_AND_TOKEN_ACCOUNT)
                else WalletError.InsufficientFeeBalance(native)
            } else {
                // A native shortfall is reported against the native asset.
                WalletError.InsufficientFunds(native)
            }
        }
        // Any other error is passed on as a generic rule violation with at most 200 characters of
        // detail.
        return WalletError.SendRuleViolation(SendRule.TRANSACTION_WOULD_FAIL, detail = detail.take(MAX_ERROR_DETAIL))
    }

    /** Default compute units for a native transfer, a token transfer, or a token transfer that creates an account. */
    private fun defaultUnits(asset: Asset, createAccount: Boolean): Long =
        if (!asset.isToken) 450L else if (createAccount) 14_000L else 485L

    /**
     * Evaluates one tier: the fee, the amount to send, the max sendable amount, and the first problem found
     * among the balance, fee, recipient-rent and remaining-rent checks.
     */
    private fun evaluate(
        q: Quote,
        asset: Asset,
        price: Long,
        amount: BigInteger?,
        sendMax: Boolean,
        recipientGiven: Boolean,
    ): TierResult {
        // Total fee for one signature at the quoted unit limit and this tier's price.
        val fee = SolanaFees.total(1, q.limit, price)
        // Native and token sends follow separate checks below.
        val isToken = asset.isToken
        // Stays null when every check passes.
        var error: WalletError? = null
        // The amount the tier would send.
        val spend: BigInteger
        // The largest amount this tier allows.
        val maxSendable: BigInteger
        // Native branch: the amount and the fee both come out of `q.balance`.
        if (!isToken) {
            // Max sendable is the balance minus this tier's fee, floored at zero; rent rules are
            // not subtracted here.
            maxSendable = (q.balance - fee).orZeroIfNegative()
            // On sendMax the spend can be negative when the fee exceeds the balance; the returned
            // amount is floored.
            spend = if (sendMax) q.balance - fee else amount ?: BigInteger.ZERO
            // The first matching condition wins, so a simulation problem hides every later check.
            error = when {
                // A problem recorded by the simulation in `quoteAt` comes first.
                q.problem != null -> q.problem
                // Sending everything when the fee consumes the whole balance.
                sendMax && spend.signum() <= 0 -> WalletError.BalanceBelowFee
                // An amount above the whole balance is reported as plain insufficient funds,
                // before the fee is considered.
                amount != null && !sendMax && amount > q.balance -> WalletError.InsufficientFunds(asset)
                (amount != null || sendMax) && spend + fee > q.balance -> WalletError.InsufficientFundsWithFee
                else -> {
                    // An unknown recipient must receive at least the rent-exempt minimum; a known but underfunded
                    // one must reach its own rent floor; the sender must not be left with a positive balance
                    // below rent.
                    val info = q.recipientInfo
                    // Null when the recipient does not exist.
                    val floor = q.recipientRent
                    // Recipient-rent checks come before the sender's remaining-rent check.
                    when {
                        // Example: with rent0 900_000, sending 500_000 to a recipient that does
                        // not exist fails, and the error carries 900_000.
                        recipientGiven && info == null && (amount != null || sendMax) && spend < q.rent0 ->
                            WalletError.SendRuleViolation(SendRule.SOLANA_RENT_RECIPIENT, q.rent0)
                        // An existing recipient already below its floor must end at or above it; a
                        // recipient already above its floor is never checked.
                        recipientGiven && info != null && floor != null &&
                            info.lamports < floor && (amount != null || sendMax) &&
                            info.lamports + spend < floor ->
                            WalletError.SendRuleViolation(SendRule.SOLANA_RENT_RECIPIENT, floor)
                        // sendMax is exempt because it leaves nothing behind. Example: balance
                        // 1_000_000, spend 90_000, fee 10_000 leaves 900_000, which is not below a
                        // 900_000 rent0.
                        !sendMax && amount != null && run {
                            val remaining = q.balance - spend - fee
                            remaining.signum() > 0 && remaining < q.rent0
                        } -> WalletError.SendRuleViolation(SendRule.SOLANA_RENT_REMAINING, q.rent0)
                        else -> null
                    }
                }
            }
            // The native branch returns here with spend floored at zero.
            return TierResult(spend.orZeroIfNegative(), fee, maxSendable, error)
        } else {
            // A token balance of null counts as zero.
            val tokenBalance = q.tokenBalance ?: BigInteger.ZERO
            // sendMax sends the whole token balance, since the fee is paid in the native asset.
            spend = if (sendMax) tokenBalance else amount ?: BigInteger.ZERO
            // Lamports needed: this tier's fee plus the cost of creating the recipient's token
            // account, if any.
            val required = fee + q.accountCost
            // Example: balance 2_000_000, fee 10_000 and account cost 40_000 leave 1_950_000.
            val remaining = q.balance - required
            // Token checks also stop at the first match.
            error = when {
                // A problem from `quoteAt` still takes precedence.
                q.problem != null -> q.problem
                // sendMax with no tokens to send.
                sendMax && tokenBalance.signum() <= 0 -> WalletError.InsufficientFunds(asset)
                // An explicit amount above the token balance.
                amount != null && !sendMax && amount > tokenBalance -> WalletError.InsufficientFunds(asset)
                // When lamports run out, the error names the combined requirement if an account
                // must be created, otherwise the fee alone.
                remaining.signum() < 0 -> if (q.accountCost.signum() > 0)
                    WalletError.SendRuleViolation(SendRule.SOLANA_FEE_AND_TOKEN_ACCOUNT, required)
                else WalletError.InsufficientFeeBalance(native)
                // The lamports left after fees must be zero or at least `rent0`.
                remaining.signum() > 0 && remaining < q.rent0 ->
                    WalletError.SendRuleViolation(SendRule.SOLANA_RENT_REMAINING, q.rent0)
                else -> null
            }
            // All tokens are sendable, because fees come out of lamports, not tokens.
            maxSendable = tokenBalance
        }
        return TierResult(spend, fee, maxSendable, error)
    }

    /**
     * Quotes the draft at every fee tier. A recipient is only used when it is a valid address; a rule violation
     * while quoting yields a single rule-tagged quote instead of a failure.
     */
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote {
        // An invalid recipient is dropped, so the quote runs as a transfer to the sender's own
        // address instead of failing.
        val recipient = draft.recipient?.takeIf { AddressValidator.validate(network, it) is AddressValidation.Valid }
        // Quoting may throw a rule violation; that case is handled below.
        val q = try {
            quote(
                draft.asset, account, recipientInput = recipient, amount = draft.amount, sendMax = draft.sendMax,
                references = emptyList(),
            )
        } catch (e: WalletException) {
            // Only rule violations are turned into a quote; every other error propagates.
            val rule = e.error
            if (rule is WalletError.SendRuleViolation) {
                // Returns a single rule-tagged option instead of throwing.
                return ruleQuote(draft, rule)
            }
            // Other wallet errors propagate unchanged.
            throw e
        }
        // One option per distinct tier price; `maxFee` adds the account-creation cost to the
        // network fee.
        val options = q.prices.map { (tier, price) ->
            val r = evaluate(q, draft.asset, price, draft.amount, draft.sendMax, recipientGiven = recipient != null)
            FeeOption(
                tier = tier, fee = r.fee, maxFee = r.fee + q.accountCost, etaSeconds = etaSeconds(),
                parameters = parameters(q, price, r.fee), maxSendable = r.maxSendable, error = r.error,
            )
        }
        // The quote is timestamped with the context clock.
        return FeeQuote(draft.asset, native, options, context.clock.nowMillis(), null, null)
    }

    /** A single rule-tagged quote at the minimum price; its only option carries the error. */
    private fun ruleQuote(draft: SendDraft, error: WalletError): FeeQuote {
        // A rule-tagged quote has no market data, so it prices at the policy minimum.
        val price = policy.minMicroLamportsPerCu
        // Units default to the non-creating figure for the asset.
        val limit = SolanaFees.computeUnitLimit(defaultUnits(draft.asset, false), policy.computeUnitMarginPercent)
        // Fee for one signature at that limit and price.
        val fee = SolanaFees.total(1, limit, price)
        // Priority fee is the total minus the base fee for one signature.
        val base = SolanaFees.baseFee(1)
        // Account cost and rent minimum are zero, and nothing is sendable.
        val option = FeeOption(
            tier = FeeTier.NORMAL, fee = fee, maxFee = fee, etaSeconds = etaSeconds(),
            parameters = FeeParameters.Solana(limit, price, base, fee - base, BigInteger.ZERO, BigInteger.ZERO),
            maxSendable = BigInteger.ZERO, error = error,
        )
        // The only option is `NORMAL` and carries the rule error.
        return FeeQuote(draft.asset, native, listOf(option), context.clock.nowMillis(), null, null)
    }

    /**
     * Validates the request and references, quotes with the references included, and checks the
     * chosen tier through `evaluate`. It builds the final instructions and asks the node for the
     * exact fee. The resulting payload has no blockhash; `beforeSign` adds one.
     */
    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction {
        // The account on this network signs and pays.
        val account = accounts.get(network)
        // The asset decides the native or token path throughout.
        val asset = request.asset
        // A non-positive amount is refused unless sendMax, which derives its own amount.
        if (!request.sendMax && request.amount.signum() <= 0) throw WalletException(WalletError.AmountZero)
        // More than five references are refused as a badly formatted address.
        if (request.references.size > MAX_REFERENCES) {
            throw WalletException(
                WalletError.InvalidAddress(
                    com.melrora.wallet.kit.chains.AddressError.FORMAT,
                    null,
                ),
            )
        }
        // Every reference must decode to a Solana public key.
        val referencePubkeys = request.references.map {
            // Each reference is trimmed and must decode as a Solana key, or the whole request
            // fails with a format error.
            com.melrora.wallet.kit.solana.SolanaAddress.decode(it.trim())
                ?: throw WalletException(
                    WalletError.InvalidAddress(
                        com.melrora.wallet.kit.chains.AddressError.FORMAT,
                        null,
                    ),
                )
        }
        // The recipient must be valid here; unlike `feeQuote`, an invalid one throws.
        val valid = requireRecipient(
            network,
            request.recipient,
        )
        // Quoting with the references makes the built instructions carry them as read-only
        // accounts.
        val q = quote(asset, account, valid.address, request.amount, request.sendMax, referencePubkeys)
        // Uses the requested tier's price. That tier stays selected even if `distinctBy` removed
        // it from the options, because `tierPrices` keeps every tier.
        val tierPrice = q.tierPrices[request.tier] ?: q.prices.first().second.toLong()
        // An unknown tier falls back to the first tier in `prices`.
        val tier = if (q.tierPrices.containsKey(request.tier)) request.tier else q.prices.first().first
        // The recipient is always given here, so the rent checks apply.
        val r = evaluate(q, asset, tierPrice, request.amount, request.sendMax, recipientGiven = true)
        // Any tier error aborts preparation.
        r.error?.let { throw WalletException(it) }
        // The final amount comes from `evaluate`.
        val amount = r.amount
        // An amount of zero or less after evaluation is refused, with the error chosen by sendMax.
        if (amount.signum() <= 0) {
            throw WalletException(if (request.sendMax) WalletError.BalanceBelowFee else WalletError.AmountZero)
        }
        // Final instructions at the chosen tier price and the quoted unit limit.
        val instructions = q.build(tierPrice, q.limit, amount)
        // Ask the node for the fee of the compiled message; fall back to the quoted fee on network errors.
        val fee = try {
            // This blockhash is used only to compile a message for the fee query and is not kept
            // in the payload.
            val bh = client.latestBlockhashAt(q.url)
            // Compiled with the sender as fee payer, like the signed message.
            val msg = com.melrora.wallet.kit.solana.SolanaMessage.compile(
                account.publicKey,
                instructions,
                com.melrora.wallet.kit.solana.SolanaAddress
                    .requireKey(bh.blockhash),
            )
            // The serialized message is base64-encoded for the fee query.
            val b64 = Base64.getEncoder().encodeToString(msg.serialize())
            // A null answer from the node falls back to the tier fee from `evaluate`.
            client.feeForMessageAt(q.url, b64) ?: r.fee
        } catch (e: NetworkException) {
            // A network failure also falls back to the quoted fee.
            r.fee
        }
        // Shared warnings for this recipient and asset.
        val warnings = warningsFor(network, valid.address, accounts, false, asset).toMutableSet()
        // An off-curve recipient gets a program-address warning.
        if (!q.onCurve) warnings.add(SendWarning.RECIPIENT_PROGRAM_ADDRESS)
        // The fee ratio counts the account cost along with the network fee.
        val (highFee, feePercent) =
            feeRatio(asset, amount, native, fee + q.accountCost, prices)
        // The high-fee flag comes from `feeRatio`, which counts the account cost too.
        if (highFee) warnings.add(SendWarning.HIGH_FEE)
        // Network fee plus account-creation cost.
        val total = fee + q.accountCost
        // Tokens get no total outflow figure because their fee is paid in the native asset. For
        // native sends, amount 1_000_000 with fee 5_000 gives 1_005_000.
        val maxSend = if (asset.isToken) null else amount + fee
        // Fee shows the network fee only; `maxFee` includes account creation, and
        // `recipientAccountCost` is set only when it is positive.
        val summary = ReviewSummary(
            asset = asset,
            network = network,
            from = account.address,
            to = valid.address,
            amount = amount,
            fee = fee,
            maxFee = total,
            feeAsset = native,
            total = maxSend,
            tier = tier,
            etaSeconds = etaSeconds(),
            warnings = warnings,
            feePercentOfAmount = feePercent,
            recipientAccountCost = if (q.accountCost.signum() > 0) q.accountCost else null,
        )
        // No blockhash yet; `beforeSign` supplies it.
        val payload = PreparedPayload.Solana(
            instructions = instructions,
            feePayer = account.publicKey,
            path = account.derivationPath,
            endpoint = q.url,
        )
        // The stored request keeps the validated recipient, the final amount and the resolved
        // tier.
        return context.newPrepared(
            request.copy(recipient = valid.address, amount = amount, tier = tier),
            summary,
            payload,
        )
    }

    /** Solana fee parameters for [q] at compute-unit [price] and total [fee]. */
    private fun parameters(q: Quote, price: Long, fee: BigInteger): FeeParameters.Solana {
        // Base fee for one signature.
        val base = SolanaFees.baseFee(signatures = 1)
        // Priority fee is the part of the total above the base fee.
        return FeeParameters.Solana(
            computeUnitLimit = q.limit,
            microLamportsPerComputeUnit = price,
            baseFee = base,
            priorityFee = fee - base,
            recipientAccountCost = q.accountCost,
            rentExemptMinimum = q.rent0,
        )
    }

    /**
     * Fetches a fresh blockhash at the prepared endpoint and returns a copy carrying it; `sign`
     * refuses a payload without one.
     */
    override suspend fun beforeSign(prepared: PreparedTransaction): PreparedTransaction {
        // The `as` cast throws `ClassCastException` for a payload from another chain.
        val p = prepared.payload as PreparedPayload.Solana
        // A blockhash read at the same endpoint the quote used.
        val blockhash = try {
            // Any earlier blockhash is replaced by the latest one.
            client.latestBlockhashAt(p.endpoint)
        } catch (e: NetworkException) {
            // Network failures surface as `WalletException`.
            throw WalletException(e.toWalletError(), e)
        }
        // Id, request, summary and creation time carry over; only the payload changes.
        return PreparedTransaction(
            id = prepared.id,
            request = prepared.request,
            summary = prepared.summary,
            createdAtMillis = prepared.createdAtMillis,
            payload = PreparedPayload.Solana(p.instructions, p.feePayer, p.path, p.endpoint, blockhash),
        )
    }

    /**
     * Compiles the message with the stored blockhash, derives the key from the mnemonic along the
     * stored path, and signs. It zeroes the seed and key material as the steps go.
     */
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        // Solana payload only; the cast throws for any other kind.
        val p = prepared.payload as PreparedPayload.Solana
        // A missing blockhash, meaning `beforeSign` was not run, is reported as an expired
        // preparation.
        val blockhash = p.blockhash
            ?: throw WalletException(WalletError.PreparedTransactionExpired)

        // The message is compiled with the blockhash attached by `beforeSign`.
        val message = SolanaMessage.compile(
            p.feePayer,
            p.instructions,
            SolanaAddress.requireKey(blockhash.blockhash),
        )

        // Ed25519 chains derive through SLIP-10, the others through BIP-32; seed and
        // intermediate keys are wiped as soon as they are no longer needed.
        val seed = mnemonic.seed()
        // Assigned in one of the two branches.
        val privateKey: ByteArray
        // The network family decides the derivation scheme.
        if (network.family.usesEd25519) {
            // SLIP-10 master key from the seed.
            val master = Slip10Key.fromSeed(seed)
            // The seed is zeroed right after the master key is built.
            seed.fill(0)
            // Derives along the stored path.
            val child = master.derive(p.path)
            // The master key is wiped after derivation.
            master.wipe()
            // The child's private key is taken before the child is wiped.
            privateKey = child.privateKey
            // The child key is wiped.
            child.wipe()
        } else {
            // BIP-32 master key from the seed.
            val master = ExtendedPrivateKey.fromSeed(seed)
            // The seed is zeroed here too.
            seed.fill(0)
            // Derives along the stored path.
            val child = master.derive(p.path)
            // The master key is wiped.
            master.wipe()
            // The private key is taken before the wipe.
            privateKey = child.privateKey
            // The child key is wiped.
            child.wipe()
        }
        // The `finally` block below runs on success and on every failure.
        val signed = try {
            // `check` throws `IllegalStateException` when the key has the wrong size or is invalid
            // for the curve.
            check(if (network.family.usesEd25519) privateKey.size == 32 else Secp256k1.isValidPrivateKey(privateKey))
            // The derived public key must equal the prepared fee payer, so a wrong mnemonic or
            // path fails with `SigningFailed` before anything is signed.
            if (!Ed25519.publicKey(privateKey).contentEquals(p.feePayer)) {
                throw WalletException(WalletError.SigningFailed)
            }
            // Signs the compiled message with the derived key.
            SignedSolanaTransaction.sign(message, privateKey)
        } finally {
            // The private key is zeroed whether signing succeeds or throws.
            privateKey.fill(0)
        }
        // The transaction id doubles as hash and explorer key; the payload keeps the blockhash's
        // last valid height alongside the endpoint.
        return SignedTransaction(
            prepared = prepared,
            hash = signed.id,
            explorerUrl = network.explorer.transaction(signed.id),
            payload = SignedPayload.Solana(signed, p.endpoint, blockhash.lastValidBlockHeight),
        )
    }

    /**
     * Sends to the endpoint the transaction was prepared against.
     */
    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        // Solana signed payload only.
        val p = signed.payload as SignedPayload.Solana
        return try {
            // Success assumes acceptance by the node; confirmation is tracked elsewhere.
            client.sendTransactionAt(p.endpoint, p.tx.base64())
            // The result reuses the hash and explorer link from signing.
            BroadcastResult.Sent(hash = signed.hash, explorerUrl = signed.explorerUrl)
        } catch (e: NetworkException) {
            // Network failures go to `broadcastFailure` instead of throwing here.
            broadcastFailure(e, signed)
        }
    }

    /**
     * Lists signatures for the address and reuses cached finalized records. It fetches at most ten
     * uncached transactions and, on the first page only, appends local sent-log records. The next
     * cursor points to where it stopped.
     */
    override suspend fun historyPage(
        asset: Asset,
        account: Account,
        cursor: HistoryCursor?,
    ): HistoryPage = try {
        // The owner's own address.
        val own = account.address
        // A cursor must decode as a 64-byte base58 signature, or the cursor is rejected.
        val beforeSig = cursor?.token?.also { if (Base58.decodeOrNull(it)?.size != SIGNATURE_BYTES) throw HistoryCursors.invalid() }
        // Token history queries the owner's associated token account, not the wallet address.
        val queriedAddress = if (asset.isToken) ata(own, asset).first else own
        // At most 25 signatures, older than the cursor when one is given.
        val sigs = client.signaturesForAddress(queriedAddress, PAGE_SIZE, beforeSig)
        // Cache entries are per asset and owner.
        val cacheKey = "${asset.id}:$own"
        // Cached finalized transactions, by signature.
        val known = finalized[cacheKey].orEmpty().associateBy { it.signature }
        // Counts RPC fetches in this page.
        var fetched = 0
        // Last signature handled, used as the cursor when the loop stops early.
        var lastRead: String? = null
        // True when the fetch limit was hit.
        var stoppedEarly = false
        // Records in signature order, hits and fetches mixed.
        val records = mutableListOf<CachedTx>()
        // Signatures are handled newest to oldest as the RPC returns them.
        for (sig in sigs) {
            // Cached hits do not count toward the fetch limit.
            val hit = known[sig.signature]
            // A cache hit is used as is, and processing continues.
            if (hit != null) { records += hit; lastRead = sig.signature; continue }
            // At most 10 transactions are fetched per page; the rest are left for the next page.
            if (fetched >= MAX_TRANSACTIONS_PER_REFRESH) { stoppedEarly = true; break }
            // This fetch counts toward the limit.
            fetched++
            val tx = client.transaction(sig.signature)
            // Advanced even when the transaction is missing, so a later page does not retry it.
            lastRead = sig.signature
            // A missing transaction gives no record and is not cached.
            if (tx != null) {
                // Token or native decoding depending on the asset.
                val rec = if (asset.isToken) tokenRecord(tx, sig.signature, asset, own) else solRecord(tx, sig.signature, own)
                // The signature is cached even when the record is null.
                val cached = CachedTx(sig.signature, rec)
                // Kept for this page.
                records += cached
                // Only finalized transactions are cached, because they no longer change.
                if (sig.confirmationStatus == "finalized")
                    // Merging keeps one entry per signature and only the last 500.
                    finalized.merge(cacheKey, listOf(cached)) { a, b ->
                        (a + b).distinctBy { it.signature }.takeLast(500)
                    }
            }
        }
        // Null records are dropped.
        val fromChain = records.mapNotNull { it.record }
        // First page only: add records from the local ledger, given the signatures the chain returned.
        val local = if (cursor == null) localRecords(asset, own, sigs.map { it.signature }.toSet())
                    else emptyList()
        // Example: 25 signatures, the first 3 cached, the next 10 fetched; the 14th stops the
        // loop, so the cursor is the 13th signature.
        val next = when {
            // Stopped at the fetch limit.
            stoppedEarly -> lastRead
            // A full page means older signatures may exist.
            sigs.size >= PAGE_SIZE -> sigs.last().signature
            else -> null
        }
        // Chain records come before local ones; a null next value ends paging.
        HistoryPage(fromChain + local, HistoryCursors.ofText(next))
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Reports final only on the "finalized" status; anything else, including an unknown signature,
     * is still finalizing.
     */
    override suspend fun finality(record: TxRecord, account: Account): TxFinality = try {
        // One status per hash; `firstOrNull` handles an empty reply.
        val status = client.read { client.signatureStatusesAt(it, listOf(record.hash)) }.firstOrNull()
        when (status?.confirmationStatus) {
            "finalized" -> TxFinality.Final()
            else -> TxFinality.Finalizing(network.finalitySeconds)
        }
    } catch (e: NetworkException) { throw WalletException(e.toWalletError(), e) }

    /** Collects the account keys of a transaction, including loaded address-table addresses when present. */
    private fun accountKeys(tx: JsonObject): List<String> {
        // A transaction without a message gives no keys.
        val message = ((tx["transaction"] as? JsonObject)?.get("message") as? JsonObject) ?: return emptyList()
        // Plain strings or objects with `pubkey`; anything else becomes an empty string so
        // positions stay aligned with the balance arrays.
        val keys = (message["accountKeys"] as? JsonArray).orEmpty().map {
            when (it) { is JsonPrimitive -> it.content; is JsonObject -> (it["pubkey"] as? JsonPrimitive)?.content.orEmpty(); else -> "" }
        }
        // Object entries mean the RPC already included loaded addresses in this list.
        val isJsonParsedWithSplit = (message["accountKeys"] as? JsonArray).orEmpty().any { it is JsonObject }
        // The list is already complete.
        if (isJsonParsedWithSplit) return keys
        // "json" encoding: loaded (address-table) addresses are appended after static keys.
        val loaded = (tx["meta"] as? JsonObject)?.get("loadedAddresses") as? JsonObject
        // Writable loaded addresses come first, then read-only ones, matching the index order of
        // the balance arrays.
        val writable = (loaded?.get("writable") as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        // Read-only loaded addresses are appended last.
        val readonly = (loaded?.get("readonly") as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        // Static keys, then loaded writable, then loaded read-only.
        return keys + writable + readonly
    }

    /**
     * Each entry is parsed through `BigDecimal` and cut to an integer; non-primitive entries count
     * as zero.
     */
    private fun lamportsList(meta: JsonObject, field: String): List<BigInteger> =
        (meta[field] as? JsonArray).orEmpty().map {
            (it as? JsonPrimitive)?.content?.let { text -> BigDecimal(text).toBigInteger() } ?: BigInteger.ZERO
        }

    /**
     * Turns one transaction into a native record from the owner's balance change. The fee payer's
     * changes are netted against the fee, and other accounts record incoming amounts only.
     */
    private fun solRecord(tx: JsonObject, signature: String, own: String): TxRecord? {
        // No meta means no balances to read.
        val meta = tx["meta"] as? JsonObject ?: return null
        // Account keys aligned with the balance arrays.
        val keys = accountKeys(tx)
        // A transaction that does not list the owner gives no record.
        val idx = keys.indexOf(own)
        // The owner is not in the key list.
        if (idx < 0) return null
        // Balances before the transaction.
        val pre = lamportsList(meta, "preBalances")
        // Balances after the transaction.
        val post = lamportsList(meta, "postBalances")
        // Balance arrays too short for the owner's index also give no record.
        if (idx >= pre.size || idx >= post.size) return null
        // Lamport change for the owner.
        val delta = post[idx] - pre[idx]
        // Failed when `err` is present and not JSON null.
        val failed = meta["err"] != null && meta["err"] !is JsonNull
        // A missing fee counts as zero.
        val fee = (meta["fee"] as? JsonPrimitive)?.content?.toBigIntegerOrNull() ?: BigInteger.ZERO
        // `blockTime` is in seconds and becomes milliseconds.
        val time = ((tx["blockTime"] as? JsonPrimitive)?.longOrNull)?.times(1000)
        // Parsed transfers help find the counterparty.
        val transfers = systemTransfers(tx)

        // Index 0 is the fee payer.
        if (idx == 0) {
            // Fee payer: net = delta + fee (delta is negative when value left).
            val net = delta + fee
            // Example: delta -1_005_000 and fee 5_000 give net -1_000_000, an outgoing 1_000_000
            // with fee 5_000. A failed transaction with delta -5_000 nets zero.
            return when {
                // Value left the payer beyond the fee.
                net < BigInteger.ZERO -> {
                    // Counterparty is the first transfer from the owner, else the account that
                    // gained the most.
                    val to = transfers.firstOrNull { it.first == own }?.second ?: largestChange(keys, pre, post, own, positive = true)
                    // The amount is the net outflow; the fee is recorded separately.
                    recordOf(signature, time, failed, TxDirection.OUT, net.negate(), to, fee)
                }
                // Value arrived beyond the fee.
                net > BigInteger.ZERO -> {
                    // Incoming amounts below the minimum are not recorded.
                    if (net < MIN_INCOMING_LAMPORTS) null
                    else {
                        // The first transfer into the owner gives the sender, or null.
                        val from = transfers.firstOrNull { it.second == own }?.first
                        // Incoming with the fee recorded.
                        recordOf(signature, time, failed, TxDirection.IN, net, from, fee)
                    }
                }
                // A failed transaction that only cost the fee is recorded as outgoing zero with
                // that fee.
                failed -> recordOf(signature, time, failed, TxDirection.OUT, BigInteger.ZERO, null, fee)
                else -> null
            }
        } else {
            // A non-payer records only successful incoming amounts of at least 10_000 lamports;
            // outflows are not recorded here.
            return if (delta > BigInteger.ZERO && delta >= MIN_INCOMING_LAMPORTS && !failed) {
                // Falls back to the first key, the fee payer, when no parsed transfer names the
                // sender.
                val from = transfers.firstOrNull { it.second == own }?.first ?: keys.firstOrNull()
                // No fee, since another account paid it.
                recordOf(signature, time, failed, TxDirection.IN, delta, from, null)
            } else null
        }
    }

    /**
     * Native record; fee and fee asset are native, with no confirmations count.
     */
    private fun recordOf(
        signature: String, time: Long?, failed: Boolean, direction: TxDirection, amount: BigInteger,
        counterparty: String?, feePaid: BigInteger?,
    ) = TxRecord(
        native, signature, direction, amount, feePaid,
        native, counterparty, time,
        if (failed) TxStatus.FAILED else TxStatus.CONFIRMED,
        null,
        network.explorer.transaction(signature),
    )

    // Source and destination of every parsed system transfer instruction.
    private fun systemTransfers(tx: JsonObject): List<Pair<String, String>> =
        (((tx["transaction"] as? JsonObject)?.get("message") as? JsonObject)
            ?.get("instructions") as? JsonArray).orEmpty().mapNotNull { ix ->
                val parsed = (ix as? JsonObject)?.get("parsed") as? JsonObject ?: return@mapNotNull null
                // Only parsed instructions with a `type` are considered.
                val type = (parsed["type"] as? JsonPrimitive)?.content
                // Only these two transfer types are kept.
                if (type != "transfer" && type != "transferWithSeed") return@mapNotNull null
                // The instruction must carry an `info` object.
                val info = parsed["info"] as? JsonObject ?: return@mapNotNull null
                // Source address.
                val src = (info["source"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                // Destination address.
                val dst = (info["destination"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                // Pair of (source, destination).
                src to dst
            }

    // Key of the other account whose balance moved most in the requested direction.
    private fun largestChange(
        keys: List<String>,
        pre: List<BigInteger>,
        post: List<BigInteger>,
        own: String,
        positive: Boolean,
    ): String? {
        // Other accounts only, limited to indices present in both balance arrays.
        val candidates =
            keys.indices.filter { it < pre.size && it < post.size && keys[it] != own }
        // Picks the largest gain, or with `positive` false, the largest loss.
        val best =
            candidates.maxByOrNull { i ->
                val d = post[i].subtract(pre[i])
                if (positive) d else d.negate()
            }
                ?: return null
        // The winner's signed change.
        val change = post[best].subtract(pre[best])
        // The winner must actually have moved in the requested direction; if every other balance
        // is unchanged, the result is null.
        if (change.signum() != (if (positive) 1 else -1)) return null
        // The winner's key.
        return keys[best]
    }

    /**
     * Sums the owner's changes for the mint across all their token accounts. It keeps records that
     * moved tokens, or failed ones the owner paid for, and picks a counterparty that moved the
     * opposite way.
     */
    private fun tokenRecord(
        tx: JsonObject,
        signature: String,
        asset: Asset,
        own: String,
    ): TxRecord? {
        // No meta means no token balances.
        val meta = tx["meta"] as? JsonObject ?: return null
        // A token asset without a mint gives no record.
        val mint = asset.contract ?: return null
        // Both maps are keyed by (owner, account index) for this mint only.
        val pre = tokenBalances(meta, mint, "preTokenBalances")
        // Post balances use the same keys.
        val post = tokenBalances(meta, mint, "postTokenBalances")
        // The union catches accounts that were created or closed in the transaction.
        val entries = pre.keys + post.keys
        // Example: an owner account with pre 100 and post 40 nets -60, an outgoing 60.
        val net =
            entries
                .filter { it.first == own }
                .fold(BigInteger.ZERO) { acc, key -> acc.add(tokenChange(post, pre, key)) }
        // Failed when `err` is present and not JSON null.
        val failed = meta["err"] != null && meta["err"] != JsonNull
        // Keys are needed only to find the payer.
        val keys = accountKeys(tx)
        // The first key is the fee payer.
        val payer = keys.firstOrNull() == own
        // Null when absent or not an integer.
        val fee = (meta["fee"] as? JsonPrimitive)?.content?.toBigIntegerOrNull()
        // A failed transaction without balance change is still kept for the fee payer.
        if (net.signum() == 0 && !(failed && payer)) return null
        // A gain is incoming; a loss or a failed zero-change transaction is outgoing.
        val direction =
            if (net.signum() >= 0 && !(net.signum() == 0 && failed)) TxDirection.IN else TxDirection.OUT
        // The first other owner whose change has the opposite sign: a gain for an outgoing send, a
        // loss for an incoming one.
        val counterparty =
            entries
                .filter { it.first != own }
                .firstOrNull { key ->
                    val c = tokenChange(post, pre, key)
                    if (direction == TxDirection.OUT) c.signum() > 0 else c.signum() < 0
                }?.first
        // The fee is shown only when the owner paid it on an outgoing record.
        return TxRecord(
            asset,
            signature,
            direction,
            net.abs(),
            if (payer && direction == TxDirection.OUT) fee else null,
            native,
            counterparty,
            // blockTime is in seconds.
            (tx["blockTime"] as? JsonPrimitive)?.longOrNull?.times(1000),
            if (failed) TxStatus.FAILED else TxStatus.CONFIRMED,
            null,
            network.explorer.transaction(signature),
        )
    }

    // Token balances of the given mint, keyed by owner and account index.
    private fun tokenBalances(
        meta: JsonObject,
        mint: String,
        key: String,
    ): Map<Pair<String, Int>, BigInteger> =
        (meta[key] as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            // Entries for other mints are skipped.
            if ((o["mint"] as? JsonPrimitive)?.content != mint) return@mapNotNull null
            // Entries without an owner are skipped.
            val owner = (o["owner"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            // Entries without an account index are skipped.
            val index =
                (o["accountIndex"] as? JsonPrimitive)?.longOrNull?.toInt()
                    ?: return@mapNotNull null
            // The raw base-unit amount; entries without it are skipped.
            val amount =
                ((o["uiTokenAmount"] as? JsonObject)?.get("amount") as? JsonPrimitive)
                    ?.content?.toBigIntegerOrNull() ?: return@mapNotNull null
            (owner to index) to amount
        }.toMap()

    /**
     * An account missing on either side counts as zero there, so creations and closes show their
     * full amount.
     */
    private fun tokenChange(
        post: Map<Pair<String, Int>, BigInteger>,
        pre: Map<Pair<String, Int>, BigInteger>,
        key: Pair<String, Int>,
    ): BigInteger = (post[key] ?: BigInteger.ZERO).subtract(pre[key] ?: BigInteger.ZERO)

    /** Locally recorded outgoing records, status reconciled against the network. */
    private suspend fun localRecords(asset: Asset, own: String, listed: Set<String>): List<TxRecord> {
        // With no sent log, there is nothing local to add.
        val log = sentLog ?: return emptyList()
        // This network's entries sent from the owner and not already listed by the chain.
        val entries = log.forAsset(asset.id)
            .filter { it.networkId == network.id && it.hash !in listed && it.from == own }
        // Nothing to reconcile.
        if (entries.isEmpty()) return emptyList()
        // At most ten pending entries are polled per call; the rest keep their stored status.
        val pending = entries.filter { it.status == "PENDING" }.take(MAX_STATUS_POLLS)
        // Statuses are paired with hashes by position; a network failure leaves every entry as
        // stored.
        val statuses = if (pending.isEmpty()) emptyMap() else try {
            val hashes = pending.map { it.hash }
            hashes.zip(client.read { endpoint -> client.signatureStatusesAt(endpoint, hashes) }).toMap()
        } catch (e: NetworkException) {
            emptyMap()
        }
        // The current block height is fetched lazily, only for pending entries the
        // network does not know yet, and reused once it is known.
        var height: Long? = null
        // Every matching entry becomes an outgoing record.
        return entries.map { entry ->
            var status = TxStatus.valueOf(entry.status)
            // An unparsable stored fee becomes null.
            var fee = entry.fee.toBigIntegerOrNull()
            // A stored reason name that matches no enum entry becomes null.
            var reason = entry.failureReason?.let { name -> TxFailureReason.entries.find { it.name == name } }
            // Only pending entries that were polled are reconciled.
            if (status == TxStatus.PENDING && entry.hash in statuses) {
                // A null status means the network does not know the signature.
                val signature = statuses[entry.hash]
                if (signature != null) {
                    // Any other status leaves the entry pending.
                    if (signature.confirmationStatus == "confirmed" || signature.confirmationStatus == "finalized") {
                        // The on-chain failure flag decides the final status.
                        status = if (signature.failed) TxStatus.FAILED else TxStatus.CONFIRMED
                        // The outcome is persisted to the log.
                        log.settle(entry.hash, status, fee)
                    }
                } else if (entry.lastValidBlockHeight != null) {
                    // The height is read at most until it succeeds; a failed read leaves it null,
                    // so a later entry tries again.
                    val now = height ?: runCatching { client.read { endpoint -> client.blockHeightAt(endpoint) } }.getOrNull().also { height = it }
                    // Past the blockhash's last valid height the transaction can no longer land:
                    // it is marked failed and expired with zero fee, and persisted.
                    if (now != null && now > entry.lastValidBlockHeight) {
                        // A failed expiry is recorded with a zero fee.
                        status = TxStatus.FAILED; fee = BigInteger.ZERO; reason = TxFailureReason.EXPIRED
                        // The expiry is persisted with its reason.
                        log.settle(entry.hash, status, fee, TxFailureReason.EXPIRED)
                    }
                }
            }
            // Pending records have no timestamp; settled ones prefer the settle time over the
            // creation time.
            TxRecord(
                asset = asset,
                hash = entry.hash,
                direction = TxDirection.OUT,
                amount = entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO,
                fee = fee,
                feeAsset = native,
                counterparty = entry.to,
                timestampMillis = if (status == TxStatus.PENDING) null else (entry.settledAtMillis ?: entry.createdAtMillis),
                status = status,
                confirmations = null,
                explorerUrl = network.explorer.transaction(entry.hash),
                failureReason = if (status == TxStatus.FAILED) reason else null,
                broadcastAtMillis = entry.createdAtMillis,
            )
        }
    }

    /**
     * Two block times rounded up to whole seconds, at least 1: 400 ms gives (800 + 999) / 1000 =
     * 1, and 600 ms gives 2.
     */
    private fun etaSeconds(): Long = max(1L, (network.blockTimeMillis * 2 + 999) / 1000)

    /**
     * Limits and fixed values used across quoting, preparation and history.
     */
    private companion object {
        // Uncached transaction fetches per history page.
        const val MAX_TRANSACTIONS_PER_REFRESH = 10
        // Pending sent-log entries polled per history load.
        const val MAX_STATUS_POLLS = 10
        // Most reference keys one send accepts.
        const val MAX_REFERENCES = 5
        // Characters of raw simulation error kept in a rule violation.
        const val MAX_ERROR_DETAIL = 200
        // Signatures requested per history page.
        const val PAGE_SIZE = 25
        // Decoded byte length a history cursor must have.
        const val SIGNATURE_BYTES = 64

        // 32-byte blockhash used only for the probe and simulation messages, which are never
        // signed.
        val ZERO_HASH = ByteArray(32)
        // Smallest positive lamport change recorded as incoming.
        val MIN_INCOMING_LAMPORTS: BigInteger = BigInteger.valueOf(10_000L)
    }

    /**
     * Inputs for a withdrawal, resolved before any signing: balances, the compute limit,
     * priority fee prices, the recipient's account state and its on-curve check.
     * [build] produces the instruction list for the given fee parameters.
     */
    private inner class Quote(
        val url: String,
        val balance: BigInteger,
        val rent0: BigInteger,
        val tokenBalance: BigInteger?,
        val limit: Long,
        val prices: List<Pair<FeeTier, Long>>,
        val tierPrices: Map<FeeTier, Long>,
        val accountCost: BigInteger,
        val recipient: String,
        val recipientInfo: SolanaAccountInfo?,
        val recipientRent: BigInteger?,
        val onCurve: Boolean,
        val build: (Long, Long, BigInteger) -> List<SolanaInstruction>,
        /** Why the withdrawal can't proceed, when it can't. */
        val problem: WalletError?,
    )
}
