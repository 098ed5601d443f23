package com.melrora.wallet.kit.service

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
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.chains.TonFeePolicy
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonAccountStatus
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.net.TonJettonWallet
import com.melrora.wallet.kit.net.TonStackItem
import com.melrora.wallet.kit.net.TonWalletState
import com.melrora.wallet.kit.ton.Cell
import com.melrora.wallet.kit.ton.JettonContentException
import com.melrora.wallet.kit.ton.JettonContents
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.ton.TonMessages
import com.melrora.wallet.kit.ton.TonOutMessage
import com.melrora.wallet.kit.ton.TonSigner
import com.melrora.wallet.kit.ton.TonWalletVersion
import com.melrora.wallet.kit.ton.TonWallets
import java.math.BigInteger
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Chain adapter for TON.
 *
 * - **Balance:** native balance via [TonClient.walletState]; jetton balances via
 *   [TonClient.jettonWallets] (one call discovers every master the account holds).
 */
class TonAdapter internal constructor(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {

    private val client = TonClient(http, network.endpoints as NetworkEndpoints.Ton)
    /**
     * Construction fails with IllegalArgumentException on a network without TON fees.
     */
    private val policy: TonFeePolicy = requireNotNull(network.tonFees) { "not a TON network" }
    private val native: Asset = Assets.nativeOf(network)
    /**
     * Falls back to 123 bytes when the network's memo is not a comment.
     */
    private val maxCommentBytes: Int =
        ((network.memo as? NetworkMemo.Comment)?.maxBytes ?: 123)

    /** Cache of jetton-wallet addresses. */
    private val jettonWallets = ConcurrentHashMap<Pair<String, String>, TonAddress>()

    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> = try {
        val out = LinkedHashMap<Asset, BigInteger>()
        // Native balance is stored under this network's native asset, not the requested one, and
        // only when some requested asset is not a token.
        if (assets.any { !it.isToken }) out[native] = client.walletState(account.address).balance
        // Tokens without a contract are dropped here, so they never appear in the result map.
        val tokens = assets.filter { it.isToken && it.contract != null }
        if (tokens.isEmpty()) return out
        // One call learns every jetton wallet the account holds; fall back to the per-master
        // endpoint only when the account holds more jettons than a full first page.
        val all = client.jettonWallets(account.address)
        // If two entries share a master, the later balance wins.
        val byMaster = all.associate { it.master to it.balance }
        tokens.forEach { asset ->
            val master = master(asset)
            // A master missing from a page shorter than JETTON_PAGE means a zero balance; only a
            // full page leaves room for unlisted jettons.
            val balance = byMaster[master] ?: if (all.size >= JETTON_PAGE) {
                // A full first page can hide further jettons — ask the dedicated endpoint
                // before concluding a zero.
                val viaEndpoint = client.jettonWallets(account.address, master).firstOrNull()
                viaEndpoint?.balance ?: BigInteger.ZERO
            } else {
                BigInteger.ZERO
            }
            out[asset] = balance
        }
        out
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun accountState(account: Account): AccountState = try {
        val w = client.walletState(account.address)
        // Any status other than ACTIVE or FROZEN reports both flags false.
        AccountState.Ton(
            balance = w.balance,
            deployed = w.status == TonAccountStatus.ACTIVE,
            frozen = w.status == TonAccountStatus.FROZEN,
        )
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Clamps to at least one second, so zero or negative finality still yields a positive
     * estimate.
     */
    private fun etaSeconds(): Long = maxOf(1L, network.finalitySeconds)

    /**
     * An unparsable stored address falls back to the V4R2 wallet derived from the public key.
     */
    private fun own(account: Account): TonAddress =
        TonAddress.parseOrNull(account.address)
            ?: TonWallets.address(TonWalletVersion.V4R2, account.publicKey)

    private fun master(asset: Asset): TonAddress =
        asset.contract?.let(TonAddress::parseOrNull) ?: throw WalletException(WalletError.InvalidResponse)

    /** Policy violation → the typed [WalletError.SendRuleViolation]. */
    private fun rule(rule: SendRule, required: BigInteger? = null) =
        WalletException(WalletError.SendRuleViolation(rule, required))

    override suspend fun recipientState(
        asset: Asset,
        recipient: String,
        accounts: WalletAccounts,
    ): RecipientState {

        // An unparseable recipient, or one that is not valid for TON, yields None rather than an
        // error.
        val address = when (val validation = AddressValidator.validate(network, recipient)) {
            is AddressValidation.Valid -> validation.ton
            else -> null
        } ?: return RecipientState.None

        return try {
            // Only the account status is read, and the lookup always uses the bounceable form,
            // whichever form the recipient was typed in.
            val (state) = client.accountState(address.address.bounceable)
            // bounce holds only for an active account whose recipient was entered in
            // bounceable form.
            RecipientState.Ton(
                active = state == TonAccountStatus.ACTIVE,
                frozen = state == TonAccountStatus.FROZEN,
                bounce = state == TonAccountStatus.ACTIVE && address.bounceable,
            )
        } catch (t: NetworkException) {
            // Network failures surface as WalletException and keep the cause.
            throw WalletException(t.toWalletError(), t)
        }
    }

    override suspend fun detectTokens(account: Account): DetectionPart {
        val wallets = try {
            client.jettonWallets(account.address)
        } catch (t: NetworkException) {
            throw WalletException(t.toWalletError(), t)
        }
        // Zero-balance wallets are dropped; if two wallets share a master, the first one listed
        // wins.
        return DetectionPart(
            found = wallets
                .filter { it.balance.signum() > 0 }
                .map { wallet ->
                    val master = wallet.master.bounceable
                    DetectedToken(network, master, wallet.balance, Assets.catalogToken(network, master))
                }
                .distinctBy { it.contract },
            complete = true,
        )
    }

    // Token lookup that reads a jetton master, its metadata and its wallet, and builds the
    // resulting verdict.
    /** Looks up a jetton master, merging on-chain and off-chain metadata, and checks its wallet. */
    override suspend fun lookupToken(contract: String, account: Account): TokenLookup {
        try {
            val addr = TonAddress.parseOrNull(contract)
                ?: return TokenLookup.NotContract
            if (!client.hasCode(addr.bounceable)) return TokenLookup.NotContract
            val result = client.runGetMethod(addr.bounceable, "get_jetton_data")
            // Only exit codes 0 and 1 count as success, and the stack needs at least five entries
            // before index 3 is read.
            if (result.exitCode !in 0..1 || result.stack.size < 5) return TokenLookup.NotContract

            // The content cell is the fourth entry of the get_jetton_data stack.
            val content = (result.stack[3] as? TonStackItem.CellValue)?.cell
                ?: return TokenLookup.NotContract

            val parsed = try {
                JettonContents.parse(content)
            } catch (e: JettonContentException) {
                return TokenLookup.Rejected(TokenVerdict.Rejected(
                    TokenRejection.INVALID_SYMBOL, "malformed"))
            }

            // A copy, so that merging off-chain fields never writes into the parsed contents.
            val fields = HashMap(parsed.values)
            val uri = parsed.uri
            // Off-chain metadata is fetched only when one of the three fields is missing on-chain.
            if (uri != null && listOf("name", "symbol", "decimals").any { it !in fields }) {
                // Unreachable off-chain metadata leaves only the on-chain fields.
                val off: JsonObject? = try {
                    client.offChainMetadata(uri)
                } catch (e: NetworkException) {
                    null
                }
                for (key in listOf("name", "symbol", "decimals")) {
                    if (key in fields) continue
                    val element = (off?.get(key) as? JsonPrimitive) ?: continue
                    // On-chain values take precedence; decimals are accepted as a JSON number or
                    // string, but name and symbol only as strings.
                    if (key == "decimals" || element.isString) fields[key] = element.content
                }
            }

            val decimalsText = fields["decimals"]
            // A missing decimals field defaults to 9; an unparseable one becomes -1, so the check
            // below rejects it.
            val decimalsResult = if (decimalsText == null) DEFAULT_JETTON_DECIMALS
                else JettonContents.parseDecimals(decimalsText)?.toInt() ?: -1
            if (decimalsResult < 0) {
                return TokenLookup.Rejected(TokenVerdict.Rejected(
                    TokenRejection.INVALID_DECIMALS, "malformed"))
            }
            val text = TokenMetadataRules.textVerdict(
                fields["name"], fields["symbol"], decimalsResult)
            if (text is TokenVerdict.Rejected) return TokenLookup.Rejected(text)

            // Resolve the account's jetton wallet and read its balance; a wallet failure rejects the token.
            val owner = own(account)
            val canonical = try {
                jettonWalletOf(owner, addr, account.address)
            } catch (e: WalletException) {
                return TokenLookup.Rejected(
                    TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS,
                        "wallet_verification_failed"))
            }
            val onChain = try {
                walletData(canonical)
            } catch (e: WalletException) {
                return TokenLookup.Rejected(
                    TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS,
                        "wallet_verification_failed"))
            }

            // Rejected text verdicts have already returned, so the cast relies on any other
            // verdict being Ok.
            return TokenLookup.Found(network, addr.bounceable, text as TokenVerdict.Ok,
                onChain?.first ?: BigInteger.ZERO)
        } catch (e: NetworkException) {
            // Network failures not caught above, including those while resolving the wallet,
            // surface as a WalletException.
            throw WalletException(e.toWalletError(), e)
        }
    }

    /**
     * Resolves the jetton wallet of [owner] for [master]. The indexed wallet (or the client's index when
     * none is given) is tried first; without an address there, the master's `get_wallet_address(owner)`
     * is used. A wallet whose `get_wallet_data()` answers is accepted only if its owner and master match,
     * and is then cached.
     */
    private suspend fun jettonWalletOf(
        owner: TonAddress,
        master: TonAddress,
        senderText: String,
        fromIndex: TonJettonWallet? = null,
    ): TonAddress {
        // Raw forms of both addresses key the cache, with the owner first, so the same owner and
        // master always share one entry.
        val cacheKey = owner.raw to master.raw
        // A cached address skips every on-chain check; only addresses that passed the owner and
        // master check are ever stored.
        jettonWallets[cacheKey]?.let { return it }
        // Only the first index entry is used; a given [fromIndex] replaces the index query
        // entirely.
        val indexed: TonAddress? = (fromIndex ?: client.jettonWallets(senderText, master).firstOrNull())?.address
        val candidate: TonAddress = indexed ?: walletAddressFromMaster(owner, master)
        // Owner and master check of the resolved wallet via its on-chain get_wallet_data(). A wallet
        // without readable data (non-zero exit code, short stack or HTTP 4xx) is not cached; an indexed
        // one is then returned only if the master's get_wallet_address(owner) yields the same address.
        val wallet = walletData(candidate)
        if (wallet != null) {
            val (_, ownerOnChain, masterOnChain) = wallet
            // A mismatch throws rather than falling back to the master's answer.
            if (ownerOnChain != owner || masterOnChain != master) {
                throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
            }
            jettonWallets[cacheKey] = candidate
        } else if (indexed != null && walletAddressFromMaster(owner, master) != candidate) {
            throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
        }
        return candidate
    }

    /** On-chain resolution through the master's own get_wallet_address(owner). */
    private suspend fun walletAddressFromMaster(owner: TonAddress, master: TonAddress): TonAddress {
        val stack = client.runGetMethod(master.bounceable, "get_wallet_address", owner)
        // A non-zero exit code fails the send instead of returning an unverified address.
        if (stack.exitCode != 0) throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
        return ((stack.stack.firstOrNull() as? TonStackItem.CellValue)?.cell
            ?.let { runCatching { it.beginParse().address() }.getOrNull() })
            ?: throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
    }

    /**
     * `get_wallet_data()` of a jetton wallet: `(balance, owner, jetton)`, or null when the getter ends
     * with a non-zero exit code, returns fewer than three stack items, or fails with an HTTP 4xx error.
     * A successful response with an unreadable balance or address throws.
     */
    private suspend fun walletData(wallet: TonAddress): Triple<BigInteger, TonAddress, TonAddress>? {
        return try {
            val stack = client.runGetMethod(wallet.bounceable, "get_wallet_data")
            if (stack.exitCode != 0 || stack.stack.size < 3) {
                null
            } else {
                val balance = (stack.stack[0] as? TonStackItem.Num)?.value
                    ?: throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
                Triple(balance, walletDataAddress(stack.stack[1]), walletDataAddress(stack.stack[2]))
            }
        } catch (e: NetworkException.Http) {
            // Only 4xx errors mean no readable data; other HTTP errors propagate, so they are not
            // treated as a missing wallet.
            if (e.code in 400..499) null else throw e
        }
    }

    /** An address slot of a `get_wallet_data()` response; a non-cell item or an unreadable address throws. */
    private fun walletDataAddress(item: TonStackItem): TonAddress =
        (item as? TonStackItem.CellValue)?.cell?.let { cell -> runCatching { cell.beginParse().address() }.getOrNull() }
            ?: throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)

    /**
     * Whether [recipient] answers `get_wallet_data()` with exit code 0 and at least three stack items.
     * An HTTP 4xx error counts as no; other HTTP errors are rethrown.
     */
    private suspend fun isJettonWallet(recipient: TonAddress): Boolean =
        try {
            val stack = client.runGetMethod(recipient.bounceable, "get_wallet_data")
            stack.exitCode == 0 && stack.stack.size >= 3
        } catch (e: NetworkException.Http) {
            if (e.code in 400..499) false else throw e
        }

    /**
     * A null comment always fits. Size is counted in UTF-8 bytes, not chars: ten "é" take 20
     * bytes.
     */
    private fun commentFits(comment: String?): Boolean =
        comment == null || comment.toByteArray(Charsets.UTF_8).size <= maxCommentBytes

  // region planning

  /**
   * Plans a send: builds the outgoing message (native or jetton transfer) and estimates its fee
   * on an unsigned message. Falls back to a fixed reserve when the estimate fails.
   */
  private suspend fun plan(
    asset: Asset,
    account: Account,
    recipient: TonAddress,
    bounce: Boolean,
    amount: BigInteger?,
    sendMax: Boolean,
    comment: String?,
    state: TonWalletState,
  ): Plan {
    val owner = own(account)
    // Any status other than ACTIVE is treated as needing deployment, so the fee estimate carries
    // the wallet's init code and data.
    val deploy = state.status != TonAccountStatus.ACTIVE
    val body = comment?.let { TonMessages.commentCell(it) } ?: Cell.EMPTY

    val message: TonOutMessage
    val jettonBalance: BigInteger?
    if (!asset.isToken) {
      // Under the TON send modes, 130 carries the whole remaining balance and ignores errors, so a
      // zero value suffices; 3 pays fees separately and ignores errors. When sendMax is false,
      // amount must be non-null or this throws.
      message = TonOutMessage(
        destination = recipient,
        bounce = bounce,
        value = (if (sendMax) BigInteger.ZERO else amount)!!,
        mode = if (sendMax) TonMessages.MODE_SEND_ALL else TonMessages.MODE_TRANSFER,
        body = body,
      )
      jettonBalance = null
    } else {
      val master = master(asset)
      val ownerText = account.address
      // The indexed jetton wallet gives the balance; without it the balance is read from the wallet.
      val indexed = client.jettonWallets(ownerText, master).firstOrNull()
      val wallet = jettonWalletOf(owner, master, ownerText, indexed)
      // Both the index and the on-chain read may come back empty; the balance is then zero, so a
      // max send is blocked in judge.
      val balance = indexed?.balance ?: walletData(wallet)?.first ?: BigInteger.ZERO
      jettonBalance = balance
      val transferAmount = (if (sendMax) balance else amount)!!
      // The owner is the response destination, so excess TON from the jetton wallet returns to the
      // sender.
      val jettonBody = TonMessages.jettonTransferBody(
        queryId = BigInteger.ZERO,
        amount = transferAmount,
        destination = recipient,
        responseDestination = owner,
        forwardTonAmount = policy.jettonForwardTon,
        comment = comment,
      )
      message = TonOutMessage(
        destination = wallet,
        bounce = true,
        value = policy.jettonTransferTon,
        mode = TonMessages.MODE_TRANSFER,
        body = jettonBody,
      )
    }

    // An undeployed wallet always signs with seqno 0, even if the state reports another value; a
    // null seqno also becomes 0.
    val seqno = if (deploy) 0L else state.seqno ?: 0L
    val validUntil = if (seqno == 0L) {
      // First send: no deadline.
      TonMessages.DEPLOY_VALID_UNTIL
    } else {
      // Seconds since the epoch plus the validity window, e.g. 1_000_000 ms now and 60 s valid
      // gives 1060.
      context.clock.nowMillis() / 1000 + policy.validForSeconds
    }
    val feeMessage = TonSigner.unsignedForFee(
      version = TonWalletVersion.V4R2,
      publicKey = account.publicKey,
      seqno = seqno,
      validUntil = validUntil,
      messages = listOf(message),
    )

    val (expected, estimated) = try {
      // The fee is estimated against the sender's own wallet, because that is where the external
      // message lands.
      val estimate = client.estimateFee(
        address = owner.bounceable,
        body = feeMessage,
        initCode = if (deploy) TonWallets.V4R2_CODE else null,
        initData = if (deploy) TonWallets.dataCell(TonWalletVersion.V4R2, account.publicKey) else null,
      )
      // The forward fee reserve is added as a margin on top of the estimate.
      estimate.total.add(policy.forwardFeeReserve) to true
    } catch (e: NetworkException) {
      // Estimation failed: fall back to ten times the forward fee reserve, marked as not estimated.
      policy.forwardFeeReserve.multiply(BigInteger.TEN) to false
    }

    return Plan(state, listOf(message), expected, estimated, jettonBalance, deploy)
  }

  private fun judge(asset: Asset, plan: Plan, amount: BigInteger?, sendMax: Boolean): FeeOption {
    val balance = plan.state.balance
    val expected = plan.expected

    if (!asset.isToken) {
      val spendable = balance.subtract(expected).orZeroIfNegative()
      val error = when {
        plan.state.status == TonAccountStatus.FROZEN ->
          WalletError.SendRuleViolation(SendRule.TON_ACCOUNT_FROZEN)
        sendMax && spendable.signum() <= 0 -> WalletError.BalanceBelowFee
        // The amount alone is checked before amount plus fee, so a plain shortfall reports
        // InsufficientFunds rather than the fee error.
        !sendMax && amount != null && amount > balance -> WalletError.InsufficientFunds(asset)
        !sendMax && amount != null && amount + expected > balance -> WalletError.InsufficientFundsWithFee
        else -> null
      }
      return FeeOption(
        tier = FeeTier.NORMAL,
        fee = expected,
        maxFee = expected,
        etaSeconds = etaSeconds(),
        parameters = FeeParameters.Ton(
          expectedFee = expected,
          attached = BigInteger.ZERO,
          deploysWallet = plan.deploy,
          estimated = plan.estimated,
        ),
        maxSendable = spendable,
        error = error,
      )
    }

    // Jetton: the spendable amount is the sender's jetton balance; the TON balance must cover
    // the attached transfer value plus the fee.
    val spendable = plan.jettonBalance ?: BigInteger.ZERO
    // A jetton send draws on the TON balance for the attached value and the fee, not on the jetton
    // balance.
    val reserve = policy.jettonTransferTon + expected
    val error = when {
      plan.state.status == TonAccountStatus.FROZEN ->
        WalletError.SendRuleViolation(SendRule.TON_ACCOUNT_FROZEN)
      sendMax && spendable.signum() <= 0 -> WalletError.InsufficientFunds(asset)
      !sendMax && amount != null && amount > spendable -> WalletError.InsufficientFunds(asset)
      // This check runs after the jetton amount checks, so jetton shortfalls are reported first.
      balance.compareTo(reserve) < 0 ->
        WalletError.SendRuleViolation(SendRule.TON_JETTON_FEE, policy.jettonTransferTon)
      else -> null
    }

    return FeeOption(
      tier = FeeTier.NORMAL,
      fee = expected + policy.forwardFeeReserve,
      maxFee = reserve,
      etaSeconds = etaSeconds(),
      parameters = FeeParameters.Ton(
        expectedFee = expected,
        attached = policy.jettonTransferTon,
        deploysWallet = plan.deploy,
        estimated = plan.estimated,
      ),
      maxSendable = spendable,
      error = error,
    )
  }

  // endregion

    // Resolves the recipient, reads the wallet state, plans the send and judges its fee,
    // falling back to a reserve-based fee when planning fails.
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote {
        // An address that fails validation becomes null rather than throwing.
        val recipient = draft.recipient?.let {
            (AddressValidator.validate(network, it) as? AddressValidation.Valid)?.ton
        }
        val fee = try {
            val state = client.walletState(account.address)
            // Without a valid recipient, the plan targets the account's own address, so a fee can
            // still be quoted.
            val target = recipient?.address ?: own(account)
            try {
                val plan = plan(
                    asset = draft.asset,
                    account = account,
                    recipient = target,
                    bounce = recipient?.bounceable ?: false,
                    amount = draft.amount ?: BigInteger.ZERO,
                    sendMax = draft.sendMax,
                    comment = null,
                    state = state,
                )
                judge(draft.asset, plan, draft.amount, draft.sendMax)
            } catch (e: WalletException) {
                // A planning error doesn't fail the quote: a fee of ten times forwardFeeReserve is
                // offered instead (a reserve of 5 gives 50), and the error is carried as the
                // option's error.
                val fallback = policy.forwardFeeReserve.multiply(BigInteger.TEN)
                FeeOption(
                    tier = FeeTier.NORMAL,
                    fee = fallback,
                    maxFee = fallback,
                    etaSeconds = etaSeconds(),
                    parameters = FeeParameters.Ton(fallback, BigInteger.ZERO, deploysWallet = false, estimated = false),
                    maxSendable = BigInteger.ZERO,
                    error = e.error,
                )
            }
        } catch (e: NetworkException) {
            // A NetworkException reaching here is rethrown as a WalletException, keeping the
            // original as its cause.
            throw WalletException(e.toWalletError(), e)
        }
        return FeeQuote(draft.asset, native, listOf(fee), context.clock.nowMillis(), null, null)
    }

    @Throws(WalletException::class)
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        val payload = prepared.payload as PreparedPayload.Ton
        // A wallet that is not deployed yet (seqno 0) gets the largest possible expiry.
        val validUntil = if (payload.seqno == 0L) {
            // This is 2^32 - 1, the largest unsigned 32-bit value.
            TonMessages.DEPLOY_VALID_UNTIL
        } else {
            // Milliseconds become whole seconds: 5_000_999 ms with validForSeconds 60 gives 5_060.
            context.clock.nowMillis() / 1000 + policy.validForSeconds
        }
        val accountNetwork = network
        val path = accountNetwork.derivationPath
        val seed = mnemonic.seed()
        val privateKey: ByteArray
        if (accountNetwork.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            // The seed is zeroed as soon as the master key exists.
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        }
        // The derived key is wiped on every path out of signing.
        val signed = try {
            // A wrong-size or out-of-range key fails here with IllegalStateException, not
            // WalletException.
            check(
                if (accountNetwork.family.usesEd25519) {
                    privateKey.size == 32
                } else {
                    Secp256k1.isValidPrivateKey(privateKey)
                }
            )
            // The key derived from this mnemonic and path must match the public key captured when
            // the transaction was prepared, so a different mnemonic fails instead of signing for
            // another wallet.
            if (!Ed25519.publicKey(privateKey).contentEquals(payload.publicKey)) {
                throw WalletException(WalletError.SigningFailed)
            }
            TonSigner.sign(
                TonWalletVersion.V4R2, privateKey, payload.seqno, validUntil,
                payload.messages, includeStateInit = payload.seqno == 0L,
            )
        } finally {
            privateKey.fill(0)
        }
        return SignedTransaction(
            prepared = prepared,
            hash = signed.normalizedHash.toHex(),
            explorerUrl = network.explorer.address(prepared.summary.from),
            payload = SignedPayload.Ton(signed, payload.apiIndex, payload.jettonMaster),
        )
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val ton = signed.payload as SignedPayload.Ton
        return try {
            client.sendMessage(ton.apiIndex, ton.signed.bocBase64)
            BroadcastResult.Sent(signed.hash, signed.explorerUrl)
        } catch (failure: NetworkException) {
            // Only NetworkException becomes a result; other exceptions propagate.
            broadcastFailure(failure, signed)
        }
    }

    // Builds one page of transaction history for an account and asset: the indexed TON or jetton
    // records, plus local records on the first page.
    override suspend fun historyPage(
        asset: Asset,
        account: Account,
        cursor: HistoryCursor?,
    ): HistoryPage = try {
        val own = own(account)
        // A cursor token must be a non-negative logical time.
        val before = cursor?.token?.also {
            // A missing or non-numeric token counts as -1, so it is rejected the same way as a
            // negative one; zero passes.
            if ((it.toBigIntegerOrNull()?.signum() ?: -1) < 0) throw HistoryCursors.invalid()
        }
        if (!asset.isToken) {
            val transactions = client.transactions(account.address, limit = PAGE_SIZE, endLt = before)
            val indexed = transactions.flatMap { tonRecords(it, own) }
            // Local records are added only on the first page so later pages never repeat them.
            // Hashes already indexed are passed along so the same transaction is not listed twice.
            val local = if (cursor == null) {
                val seen = indexed.map { it.hash }.toSet()
                localRecords(
                    asset = asset,
                    account = account,
                    owner = own,
                    transactions = transactions,
                    transfers = emptyList(),
                    indexedHashes = seen,
                )
            } else {
                emptyList()
            }
            HistoryPage(indexed + local, nextPage(transactions, "lt"))
        } else {
            // Fee data comes from the newest TON transactions on the first page; on later pages it
            // comes from the TON transactions before the newest transfer of this page.
            val newest = if (cursor == null) {
                client.transactions(account.address, limit = PAGE_SIZE)
            } else {
                null
            }
            val jettonMaster = master(asset)
            val transfers = client.jettonTransfers(
                owner = account.address,
                master = jettonMaster,
                limit = PAGE_SIZE,
                endLt = before,
            )
            // On later pages, transfers without a numeric transaction_lt are ignored, and if none
            // has one, no fee data is loaded.
            val labels =
                newest ?: transfers
                    .mapNotNull { it.text("transaction_lt")?.toBigIntegerOrNull() }
                    .maxOrNull()
                    ?.let {
                        client.transactions(account.address, limit = PAGE_SIZE, endLt = it.toString())
                    } ?: emptyList()
            val fees = jettonFees(labels)
            val indexed = transfers.mapNotNull { item ->
                jettonRecord(item, asset, own, fees)
            }
            val local = if (cursor == null) {
                val seen = indexed.map { it.hash }.toSet()
                localRecords(
                    asset = asset,
                    account = account,
                    owner = own,
                    transactions = labels,
                    transfers = transfers,
                    indexedHashes = seen,
                )
            } else {
                emptyList()
            }
            // The next cursor comes from this page's transfers, matching the transaction_lt
            // ordering used for endLt.
            HistoryPage(indexed + local, nextPage(transfers, "transaction_lt"))
        }
    } catch (e: NetworkException) {
        // The original network error is kept as the cause.
        throw WalletException(e.toWalletError(), e)
    }

    // Parses TON transactions and jetton transfers into wallet history records and works out per-trace jetton fees.
    /**
     * A page shorter than 25 items is taken as the last one, so no cursor is returned.
     */
    private fun nextPage(items: List<JsonObject>, ltKey: String): HistoryCursor? {
        if (items.size < PAGE_SIZE) return null
        val lt = items.last().text(ltKey)?.toBigIntegerOrNull() ?: return null
        // The cursor is one below the last item's lt, so that item is not fetched again; for
        // example, lt 1000 gives cursor 999. A negative result ends paging.
        val next = lt - BigInteger.ONE
        return if (next >= BigInteger.ZERO) HistoryCursor(next.toString()) else null
    }

    /**
     * A JSON null is also a JsonPrimitive, so it is filtered out here to give null rather than its
     * text.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

    /**
     * Input that is not valid Base64 gives null instead of throwing.
     */
    private fun hexHash(base64: String?): String? =
        base64?.let { runCatching { Base64.getDecoder().decode(it).toHex() }.getOrNull() }

    /** Parses the hex `opcode` field, with or without a 0x prefix. */
    private fun opcode(message: JsonObject): Long? =
        message.text("opcode")?.removePrefix("0x")?.toLongOrNull(16)

    private fun comment(message: JsonObject?): String? {
        val decoded = message?.obj("message_content")?.obj("decoded") ?: return null
        val text = decoded.text("comment") ?: return null
        // Only text comments are shown.
        return if (decoded.text("type") == "text_comment" || decoded.text("@type") == "text_comment") text else null
    }

    // User-friendly form of a raw address, or the raw text when it doesn't parse.
    private fun display(raw: String?, bounceable: Boolean = false): String? =
        raw?.let { TonAddress.parseOrNull(it)?.userFriendly(bounceable) ?: it }

    /**
     * A missing description or phase counts as success; only an explicit abort or a false success
     * flag marks failure.
     */
    private fun failed(tx: JsonObject): Boolean {
        val d = tx.obj("description") ?: return false
        if ((d["aborted"] as? JsonPrimitive)?.booleanOrNull == true) return true
        if ((d.obj("compute_ph")?.get("success") as? JsonPrimitive)?.booleanOrNull == false) return true
        if ((d.obj("action")?.get("success") as? JsonPrimitive)?.booleanOrNull == false) return true
        return false
    }

    /**
     * One or more history rows for a native TON transaction.
     */
    private fun tonRecords(tx: JsonObject, owner: TonAddress): List<TxRecord> {
        val hash = hexHash(tx.text("hash")) ?: return emptyList()
        // The "now" value is in seconds and is turned into milliseconds, so 5 becomes 5000.
        val time = (tx["now"] as? JsonPrimitive)?.longOrNull?.times(1000)
        val fee = tx.text("total_fees")?.toBigIntegerOrNull()
        val isFailed = failed(tx)

        val inMessage = tx.obj("in_msg")
        // An inbound message with a source makes this an incoming transfer; otherwise the outgoing
        // messages are read.
        if (inMessage?.text("source") != null) {
            // Failed incoming transactions produce no rows at all.
            if (isFailed) return emptyList()
            // These operations are not plain TON transfers.
            val op = opcode(inMessage)
            // Incoming messages with the first opcode are counted by jettonFees as returned excess
            // instead.
            if (op == TonMessages.OP_EXCESSES || op == TonMessages.OP_TRANSFER_NOTIFICATION) return emptyList()
            val value = inMessage.text("value")?.toBigIntegerOrNull() ?: return emptyList()
            // Incoming value below the minimum is dropped.
            if (value < MIN_INCOMING_NANOTON) return emptyList()
            // A bounced inbound message is shown as returned.
            val bounced = (inMessage["bounced"] as? JsonPrimitive)?.booleanOrNull == true
            return listOf(txRecord(hash, time, isFailed, TxDirection.IN, value, display(inMessage.text("source")), null, comment(inMessage), 0, TxKind.TRANSFER, bounced))
        }

        val outMessages = (tx["out_msgs"] as? kotlinx.serialization.json.JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
        val records = ArrayList<TxRecord>()
        // The index is the position in out_msgs, so skipped messages leave gaps in logIndex.
        outMessages.forEachIndexed { index, out ->
            // Only messages without an operation code are TON transfers.
            val op = opcode(out)
            // An opcode of zero is still treated as a plain transfer.
            if (op != null && op != 0L) return@forEachIndexed
            val value = out.text("value")?.toBigIntegerOrNull() ?: return@forEachIndexed
            // The bounce flag picks the address form shown for the destination.
            val bounce = (out["bounce"] as? JsonPrimitive)?.booleanOrNull ?: false
            // The network fee is one number for the whole transaction, so only the first row carries it.
            records += txRecord(hash, time, isFailed, TxDirection.OUT, value, display(out.text("destination"), bounce),
                fee.takeIf { records.isEmpty() }, comment(out), index)
        }
        val jettonOut = outMessages.any { opcode(it) == 0x0F8A7EA5L }
        // A transaction without transfers still shows its fee, unless it sends jettons.
        if (records.isEmpty() && !jettonOut) {
            records += txRecord(hash, time, isFailed, TxDirection.OUT, BigInteger.ZERO, null, fee, null, 0, TxKind.NETWORK_OPERATION)
        }
        return records
    }

    private fun txRecord(
        hash: String, time: Long?, failed: Boolean, direction: TxDirection, amount: BigInteger,
        counterparty: String?, feePaid: BigInteger?, comment: String?, index: Int,
        kind: TxKind = TxKind.TRANSFER, returned: Boolean = false,
    ) = TxRecord(
        asset = native,
        hash = hash,
        direction = direction,
        amount = amount,
        fee = feePaid,
        feeAsset = native,
        counterparty = counterparty,
        timestampMillis = time,
        status = if (failed) TxStatus.FAILED else TxStatus.CONFIRMED,
        confirmations = null,
        explorerUrl = network.explorer.transaction(hash),
        logIndex = index,
        kind = kind,
        comment = comment,
        returned = returned,
    )

    // Per trace: TON sent along with jetton transfers plus fees, minus the excesses returned.
    private fun jettonFees(transactions: List<JsonObject>): Map<String, BigInteger> {
        val excess = HashMap<String, BigInteger>()
        val sent = HashMap<String, BigInteger>()
        for (tx in transactions) {
            val trace = tx.text("trace_id") ?: continue
            val inMessage = tx.obj("in_msg")
            if (inMessage?.text("source") != null) {
                if (opcode(inMessage) != TonMessages.OP_EXCESSES) continue
                // A missing value counts as zero excess.
                val value = inMessage.text("value")?.toBigIntegerOrNull() ?: BigInteger.ZERO
                excess.merge(trace, value, BigInteger::add)
                continue
            }
            val outMessages = (tx["out_msgs"] as? JsonArray).orEmpty()
                .filterIsInstance<JsonObject>()
            val jettonValue = outMessages.filter { opcode(it) == 0x0F8A7EA5L }
                .sumOf { it.text("value")?.toBigIntegerOrNull() ?: BigInteger.ZERO }
            if (!outMessages.none { opcode(it) == 0x0F8A7EA5L }) {
                // Each sending transaction in a trace sets the amount for that trace, replacing
                // any earlier value.
                sent[trace] = jettonValue + (tx.text("total_fees")?.toBigIntegerOrNull() ?: BigInteger.ZERO)
            }
        }
        // Traces with excess but no sending transaction are left out. For example, 50000000 sent
        // plus 10000000 in fees minus 30000000 of excess gives 30000000, and a negative result is
        // clamped to zero.
        return sent.mapValues { (trace, value) -> (value - (excess[trace] ?: BigInteger.ZERO)).orZeroIfNegative() }
    }

    private fun jettonRecord(
        item: JsonObject, asset: Asset, owner: TonAddress,
        fees: Map<String, BigInteger>,
    ): TxRecord? {
        val source = item.text("source")?.let { TonAddress.parseOrNull(it) }
        val destination = item.text("destination")?.let { TonAddress.parseOrNull(it) }
        // An address that does not parse never matches the owner. Rows where the owner is neither
        // side are skipped.
        val direction = when {
            owner == source -> if (destination == owner) TxDirection.SELF else TxDirection.OUT
            owner == destination -> TxDirection.IN
            else -> return null
        }
        val hash = hexHash(item.text("transaction_hash")) ?: return null
        val amount = item.text("amount")?.toBigIntegerOrNull() ?: return null
        val comment = item.obj("decoded_forward_payload")?.text("comment")
        val aborted = (item["transaction_aborted"] as? JsonPrimitive)?.booleanOrNull == true
        // Only outgoing transfers carry the fee of their trace.
        val fee = if (direction != TxDirection.IN) item.text("trace_id")?.let { fees[it] } else null
        return TxRecord(
            asset = asset,
            hash = hash,
            direction = direction,
            amount = amount,
            fee = fee,
            feeAsset = native,
            counterparty = (if (direction == TxDirection.IN) source else destination)?.nonBounceable,
            timestampMillis = (item["transaction_now"] as? JsonPrimitive)?.longOrNull?.times(1000),
            status = if (aborted) TxStatus.FAILED else TxStatus.CONFIRMED,
            confirmations = null,
            explorerUrl = network.explorer.transaction(hash),
            comment = comment,
        )
    }

    /**
     * Checks a TON send, plans its messages and fee, and builds the prepared transaction with
     * its review summary.
     */
    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction {
        val account = accounts.get(network)
        val asset = request.asset
        // An empty comment counts as no comment, so the length check, the summary and the copied
        // request all see null instead of "".
        val memoOrComment = request.comment?.takeIf { it.isNotEmpty() }

        // Local checks before any network call.
        if (!commentFits(memoOrComment)) throw rule(SendRule.MEMO_TOO_LONG)
        // A send-max request skips this check because its amount is only resolved after the fee
        // verdict.
        if (!request.sendMax && request.amount.signum() <= 0) {
            throw WalletException(WalletError.AmountZero)
        }
        // A recipient that validates but has no TON form is reported as InvalidResponse, not as a
        // bad address.
        val valid = requireRecipient(network, request.recipient)
        val recipient = valid.ton
            ?: throw WalletException(WalletError.InvalidResponse)

        // Network failures while reading state and planning become wallet errors.
        val (effective, recipientActive) = try {
            // Own wallet state; a frozen account cannot send.
            val walletState = client.walletState(account.address)
            // Checked before the recipient lookup, so a frozen wallet fails with one network call.
            if (walletState.status == TonAccountStatus.FROZEN) {
                throw rule(SendRule.TON_ACCOUNT_FROZEN)
            }

            // Recipient's on-chain state.
            val recipientStatus =
                client.accountState(recipient.address.bounceable).first
            if (recipientStatus == TonAccountStatus.FROZEN) {
                throw rule(SendRule.TON_RECIPIENT_FROZEN)
            }
            // Any status other than ACTIVE counts as inactive, which turns off bounce and adds the
            // not-activated warning.
            val recipientActive = recipientStatus == TonAccountStatus.ACTIVE

            // A token sent to a jetton-wallet address is rejected; only checked for an active
            // recipient.
            if (asset.isToken && recipientActive && isJettonWallet(recipient.address)) {
                throw rule(SendRule.TON_RECIPIENT_JETTON_WALLET)
            }

            // Bounce only into an active account, and only when the address asks for it.
            val bounce = recipientActive && recipient.bounceable

            // Plan the messages for the send.
            plan(
                asset = asset,
                account = account,
                recipient = recipient.address,
                bounce = bounce,
                amount = request.amount,
                sendMax = request.sendMax,
                comment = memoOrComment,
                state = walletState,
            ) to recipientActive
        } catch (e: NetworkException) {
            // Only NetworkException is mapped here; the rule errors thrown above pass through
            // unchanged.
            throw WalletException(e.toWalletError(), e)
        }

        // Judge the fee and resolve the amount to send.
        val verdict = judge(
            asset,
            effective,
            if (request.sendMax) null else request.amount,
            request.sendMax,
        )
        // A fee verdict error wins before any amount is resolved.
        verdict.error?.let { throw WalletException(it) }
        // For send-max, a token sends the whole jetton balance, and a native send takes
        // maxSendable, which is the balance left after the fee.
        val amount = when {
            !request.sendMax -> request.amount
            // An unknown jetton balance becomes zero, which the check below rejects.
            asset.isToken -> effective.jettonBalance ?: BigInteger.ZERO
            else -> verdict.maxSendable
        }
        // After resolving, a zero send-max amount means the balance could not cover the fee, so it
        // is reported as BalanceBelowFee.
        if (amount.signum() <= 0) {
            throw WalletException(
                if (request.sendMax) WalletError.BalanceBelowFee else WalletError.AmountZero,
            )
        }

        // Soft warnings.
        var warnings = warningsFor(
            network = network,
            recipient = valid.address,
            accounts = accounts,
            highFee = false,
            asset = asset,
        )
        if (!recipientActive) warnings += SendWarning.RECIPIENT_NOT_ACTIVATED
        // Warn when the fee is high relative to the amount.
        val (highFee, feePercent) = feeRatio(
            asset,
            amount,
            native,
            verdict.fee,
            prices,
        )
        if (highFee) warnings += SendWarning.HIGH_FEE

        val summary = ReviewSummary(
            asset = asset,
            network = network,
            from = account.address,
            to = valid.address,
            amount = amount,
            fee = verdict.fee,
            maxFee = verdict.maxFee,
            feeAsset = native,
            // Total taken from the native balance; absent for a jetton send.
            total = if (asset.isToken) null else amount + verdict.fee,
            tier = FeeTier.NORMAL,
            etaSeconds = etaSeconds(),
            warnings = warnings,
            feePercentOfAmount = feePercent,
            comment = memoOrComment,
            // TON attached to a jetton transfer.
            attachedAmount = if (asset.isToken) policy.jettonTransferTon else null,
            // Whether the send deploys the wallet.
            deploysWallet = effective.deploy,
        )

        // A missing seqno also falls back to zero.
        val payload = PreparedPayload.Ton(
            messages = effective.messages,
            // Seqno read at prepare; zero when this send deploys the wallet.
            seqno = if (effective.deploy) 0L else effective.state.seqno ?: 0L,
            deploy = effective.deploy,
            publicKey = account.publicKey,
            apiIndex = effective.state.apiIndex,
            // Jetton master address, only for a token send.
            jettonMaster = if (asset.isToken) master(asset).bounceable else null,
        )

        // The prepared request carries the resolved recipient and amount.
        return context.newPrepared(
            request.copy(
                recipient = valid.address,
                amount = amount,
                tier = FeeTier.NORMAL,
                comment = memoOrComment,
            ),
            summary,
            payload,
        )
    }

    private suspend fun localRecords(
        asset: Asset,
        account: Account,
        owner: TonAddress,
        transactions: List<JsonObject>,
        transfers: List<JsonObject>,
        indexedHashes: Set<String>,
    ): List<TxRecord> {
        val log = sentLog ?: return emptyList()
        val entries = log.forAsset(asset.id)
            .filter { it.networkId == network.id && TonAddress.sameAccount(it.from, account.address) }
            .filter { it.indexedHash == null || it.indexedHash !in indexedHashes }
        if (entries.isEmpty()) return emptyList()
        val out = ArrayList<TxRecord>(entries.size)
        var liveChecks = 0
        var currentSeqno: Long? = null
        val now = context.clock.nowMillis() / 1000
        for (entry in entries) {
            var status = TxStatus.valueOf(entry.status)
            var fee = entry.fee.toBigIntegerOrNull()
            // An unknown failure reason becomes null instead of throwing. The status, by contrast,
            // must be a valid TxStatus name.
            var reason = entry.failureReason?.let { raw ->
                runCatching { TxFailureReason.valueOf(raw) }.getOrNull()
            }
            var bounced = false
            var deploySent = false
            // The explorer link points at the account until a transaction hash is known.
            var explorerUrl = network.explorer.address(account.address)
            entry.indexedHash?.let { explorerUrl = network.explorer.transaction(it) }

            // At most two pending entries per call are checked against the network, which bounds
            // the requests made for one listing; later pending entries stay as logged.
            if (status == TxStatus.PENDING && liveChecks < MAX_STATUS_POLLS) {
                liveChecks++
                val live = try {
                    client.transactionsByMessage(entry.hash).firstOrNull()
                } catch (e: NetworkException) {
                    // A network failure is treated like "not found yet", so the entry falls
                    // through to the expiry and seqno checks.
                    null
                }
                when {
                    live != null -> {
                        val txHash = hexHash(live.text("hash"))
                        val traceId = live.text("trace_id")
                        // If the live transaction has no parseable total_fees, the fee stays as
                        // logged.
                        fee = live.text("total_fees")?.toBigIntegerOrNull() ?: fee
                        status = if (failed(live)) TxStatus.FAILED else TxStatus.CONFIRMED
                        if (status == TxStatus.CONFIRMED && entry.jettonMaster != null &&
                            traceId != null
                        ) {
                            // An aborted jetton transfer in the same trace fails the send.
                            val transfer = transfers.firstOrNull { it.text("trace_id") == traceId }
                            if ((transfer?.get("transaction_aborted") as? JsonPrimitive)
                                    ?.booleanOrNull == true
                            ) {
                                status = TxStatus.FAILED
                                reason = TxFailureReason.TOKEN_TRANSFER_FAILED
                            }
                        }
                        if (status == TxStatus.CONFIRMED && entry.jettonMaster == null &&
                            traceId != null
                        ) {
                            // A bounced incoming message in the same trace marks the send as returned.
                            bounced = transactions.any {
                                it.text("trace_id") == traceId &&
                                    (it.obj("in_msg")?.get("bounced") as? JsonPrimitive)
                                        ?.booleanOrNull == true
                            }
                        }
                        log.settle(entry.hash, status, fee, reason.takeIf { status == TxStatus.FAILED }, txHash)
                        txHash?.let { explorerUrl = network.explorer.transaction(it) }
                    }
                    else -> {
                        val validUntil = entry.validUntil
                        val age = context.clock.nowMillis() - entry.createdAtMillis
                        // `now` is in seconds and `age` in milliseconds. A message with
                        // valid_until 1000 counts as expired only once now reaches 1061, 60
                        // seconds after its deadline.
                        val bySeqno = validUntil != null && validUntil != TonMessages.DEPLOY_VALID_UNTIL &&
                            now > validUntil + EXPIRY_GRACE_SECONDS
                        if (bySeqno) {
                            status = TxStatus.FAILED
                            fee = BigInteger.ZERO
                            reason = TxFailureReason.EXPIRED
                            log.settle(entry.hash, status, fee, reason)
                        } else {
                            // valid_until 0xFFFFFFFF sets no time limit; such an entry turns
                            // stale after ten minutes.
                            deploySent = validUntil != null && validUntil == TonMessages.DEPLOY_VALID_UNTIL &&
                                age > DEPLOY_NOT_FOUND_MILLIS
                            // The seqno check waits until the entry is over a minute old, giving
                            // the message time to land before it is judged unsent.
                            if (deploySent || age > SEQNO_CHECK_AFTER_MILLIS) {
                                // A wallet seqno past the entry's own means the message was never sent.
                                val ourSeqno = entry.seqno
                                if (ourSeqno != null) {
                                    // The wallet seqno is fetched at most once per call and shared
                                    // across entries. A failed fetch is not cached, so the next
                                    // entry retries it.
                                    val nowSeqno = currentSeqno
                                        ?: runCatching { client.walletState(account.address).seqno }
                                            .getOrNull()
                                            ?.also { currentSeqno = it }
                                    // The comparison is strict: a wallet seqno equal to the
                                    // entry's own leaves the entry pending.
                                    if (nowSeqno != null && nowSeqno > ourSeqno) {
                                        status = TxStatus.FAILED
                                        fee = BigInteger.ZERO
                                        reason = TxFailureReason.NOT_SENT
                                        log.settle(entry.hash, status, fee, reason)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The record is keyed by the indexed hash when one exists. It carries no timestamp
            // while still pending.
            out += TxRecord(
                asset,
                entry.indexedHash ?: entry.hash,
                TxDirection.OUT,
                entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO,
                fee,
                native,
                entry.to,
                status.takeIf { it != TxStatus.PENDING }
                    ?.let { entry.settledAtMillis ?: entry.createdAtMillis },
                status,
                null,
                explorerUrl,
                failureReason = reason.takeIf { status == TxStatus.FAILED },
                comment = entry.comment,
                returned = bounced,
                broadcastAtMillis = entry.createdAtMillis,
                notFound = deploySent && status == TxStatus.PENDING,
            )
        }
        // This drops records whose message hash already appears among the indexed hashes, not only
        // the entries already excluded by indexedHash.
        return out.filter { it.hash !in indexedHashes }
    }

    private class Plan(
        val state: TonWalletState,
        val messages: List<TonOutMessage>,
        val expected: BigInteger,
        val estimated: Boolean,
        val jettonBalance: BigInteger?,
        val deploy: Boolean,
    )

    private companion object {
        const val SEQNO_CHECK_AFTER_MILLIS = 60_000L
        const val DEPLOY_NOT_FOUND_MILLIS = 600_000L
        const val MAX_STATUS_POLLS = 2
        const val EXPIRY_GRACE_SECONDS = 60L
        const val PAGE_SIZE = 25
        /** Page width of the jetton-wallet discovery call — a full page triggers the
         *  per-master endpoint before an absent master is believed missing. */
        const val JETTON_PAGE = 50
        const val DEFAULT_JETTON_DECIMALS = 9
        val MIN_INCOMING_NANOTON: BigInteger = BigInteger.valueOf(1_000_000)
    }
}
