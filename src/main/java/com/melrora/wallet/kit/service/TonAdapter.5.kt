package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.TonFeePolicy
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonAccountStatus
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.net.TonWalletState
import com.melrora.wallet.kit.ton.Cell
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.ton.TonMessages
import com.melrora.wallet.kit.ton.TonOutMessage
import com.melrora.wallet.kit.ton.TonSigner
import com.melrora.wallet.kit.ton.TonWalletVersion
import com.melrora.wallet.kit.ton.TonWallets
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

// This excerpt is part 5 of the TonAdapter class. It holds the fee planning for TON and jetton
// sends, and the judging of a plan into a fee option.
// Used here, declared in other parts:
//   private companion object (MIN_INCOMING_NANOTON)
//   private fun etaSeconds(): Long
//   private fun own(account: Account): TonAddress
//   private fun master(asset: Asset): TonAddress
//   private suspend fun jettonWalletOf(owner: TonAddress, master: TonAddress, ownerText: String, indexed: TonJettonWallet?): TonAddress
//   private suspend fun walletData(wallet: TonAddress): Triple<BigInteger, TonAddress, TonAddress>?
//   private class Plan
class TonAdapter internal constructor(
  private val context: PrepareContext,
  private val client: TonClient,
  private val policy: TonFeePolicy,
  private val jettonWallets: ConcurrentHashMap<Pair<String, String>, TonAddress> = ConcurrentHashMap(),
) : ChainAdapter {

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
        toAddress = recipient,
        bounce = bounce,
        value = (if (sendMax) BigInteger.ZERO else amount)!!,
        sendMode = if (sendMax) 130 else 3,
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
        forwardPayload = comment,
      )
      message = TonOutMessage(
        toAddress = wallet,
        bounce = true,
        value = policy.jettonTransferTon,
        sendMode = 3,
        body = jettonBody,
      )
    }

    // An undeployed wallet always signs with seqno 0, even if the state reports another value; a
    // null seqno also becomes 0.
    val seqno = if (deploy) 0L else state.seqno ?: 0L
    val validUntil = if (seqno == 0L) {
      // First send: no deadline.
      0xFFFFFFFFL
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
        destination = owner.bounceable,
        message = feeMessage,
        initCodeBoc = if (deploy) TonWallets.V4R2_CODE else null,
        initDataBoc = if (deploy) TonWallets.dataCell(TonWalletVersion.V4R2, account.publicKey) else null,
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
        total = expected,
        reserve = expected,
        etaSeconds = etaSeconds(),
        parameters = FeeParameters.Ton(
          networkFee = expected,
          forwardFee = BigInteger.ZERO,
          deploy = plan.deploy,
          estimated = plan.estimated,
        ),
        spendableAmount = spendable,
        blockingError = error,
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
      total = expected + policy.forwardFeeReserve,
      reserve = reserve,
      etaSeconds = etaSeconds(),
      parameters = FeeParameters.Ton(
        networkFee = expected,
        forwardFee = policy.jettonTransferTon,
        deploy = plan.deploy,
        estimated = plan.estimated,
      ),
      spendableAmount = spendable,
      blockingError = error,
    )
  }

  // endregion
}
