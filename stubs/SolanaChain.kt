// Stands in for a Solana cluster as kit/net sees it: the JSON-RPC methods SolanaRpcClient calls (genesis hash,
// balances and accounts in base64 or jsonParsed, token accounts by owner, rent, prioritization fees, simulation,
// fee for message, latest blockhash, send, signature statuses, signatures for an address and jsonParsed
// transactions). One small bank: accounts (lamports, owner program, data) and transactions. Legacy wire
// transactions are decoded and run instruction by instruction — Compute Budget, System transfer, Associated Token
// Account create-idempotent, SPL Token transferChecked and mintTo — with the fee charged first, a failed
// instruction rolling everything but the fee back, and the rent-exemption rule checked on every written account.
// A broadcast must carry valid Ed25519 signatures and a recent blockhash; it lands in the next slot under its first
// signature and is finalized 32 slots later.
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.encoding.Base58
import java.math.BigInteger
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.math.ec.rfc8032.Ed25519

class SolanaChain(val network: Network) {
    /** The genesis hash the node reports. */
    var genesisHash: String = (network.endpoints as NetworkEndpoints.Solana).genesisHash
    /** Prioritization fees (micro-lamports per compute unit) paid in the recent slots. */
    var recentFees: List<Long> = listOf(0, 0, 2_000, 5_000, 10_000, 20_000, 50_000)
    var slot = 300_000_000L
        private set

    class Account(var lamports: Long, val owner: String, var data: ByteArray = ByteArray(0), val executable: Boolean = false) {
        fun copy() = Account(lamports, owner, data.copyOf(), executable)
    }

    private class Key(val pubkey: String, val signer: Boolean, val writable: Boolean)
    private class Ix(val program: String, val accounts: List<String>, val data: ByteArray)
    private class Message(val bytes: ByteArray, val signers: Int, val keys: List<Key>, val blockhash: String, val instructions: List<Ix>)

    class Tx(val signature: String, val slot: Long, val blockTime: Long, val err: JsonElement?, val meta: JsonObject, val message: JsonObject)

    /** What running a message gave: the error (null on success), the fee, units used and the bank afterwards. */
    private class Outcome(val err: JsonElement?, val fee: Long, val units: Long, val bank: Map<String, Account>)

    private val accounts = HashMap<String, Account>()
    private val txs = LinkedHashMap<String, Tx>()
    private val blockhashes = HashMap<String, Long>()
    private var seeded = 0

    init {
        accounts[FAUCET] = Account(Long.MAX_VALUE / 4, SYSTEM)
        accounts[METAPLEX] = Account(1, "BPFLoaderUpgradeab1e11111111111111111111111", executable = true)
    }

    fun account(address: String): Account? = accounts[address]
    fun tx(signature: String): Tx? = txs[signature]
    fun tokenBalance(mint: String, owner: String, program: String = TOKEN): Long? = accounts[ata(owner, mint, program)]?.data?.let { u64(it, 64) }

    /** Sends [lamports] from the faucet to [address] in a new slot. */
    fun fund(address: String, lamports: Long): String =
        seed(listOf(Ix(SYSTEM, listOf(FAUCET, address), u32(2) + u64(lamports))))

    /** Creates a mint with the faucet as mint authority, and its Metaplex metadata when [name] is given. */
    fun token(mint: String, decimals: Int, program: String = TOKEN, name: String? = null, symbol: String? = null) {
        accounts[mint] = Account(rent(82), program, coption(FAUCET) + u64(0) + byteArrayOf(decimals.toByte(), 1) + coption(FAUCET))
        if (name != null) {
            val text = { s: String, pad: Int -> u32(pad.toLong()) + s.toByteArray().copyOf(pad) }
            val data = byteArrayOf(4) + key(FAUCET) + key(mint) + text(name, 32) + text(symbol.orEmpty(), 10) + text("", 200)
            accounts[pda(listOf("metadata".toByteArray(), key(METAPLEX), key(mint)), METAPLEX)] = Account(rent(data.size), METAPLEX, data)
        }
    }

    /** Mints [amount] of [mint] to [owner]'s associated token account, creating it, in a new slot. */
    fun mintTo(mint: String, owner: String, amount: Long): String {
        val program = accounts.getValue(mint).owner
        val ata = ata(owner, mint, program)
        return seed(listOf(
            Ix(ATA, listOf(FAUCET, ata, owner, mint, SYSTEM, program), byteArrayOf(1)),
            Ix(program, listOf(mint, ata, FAUCET), byteArrayOf(7) + u64(amount)),
        ))
    }

    /** Freezes [owner]'s associated token account of [mint]. */
    fun freeze(mint: String, owner: String) { accounts.getValue(ata(owner, mint, accounts.getValue(mint).owner)).data[108] = 2 }

    /** Moves the cluster [slots] on; transactions older than 32 slots become finalized. */
    fun advance(slots: Int) { slot += slots }

    private fun seed(instructions: List<Ix>): String {
        val signers = setOf(FAUCET)
        val keys = (listOf(FAUCET) + instructions.flatMap { it.accounts + it.program }).distinct()
            .map { Key(it, it in signers, it != SYSTEM && it != ATA && it != TOKEN && it != TOKEN_2022) }
        val message = Message(ByteArray(0), 1, keys, latestBlockhash(), instructions)
        val outcome = run(message)
        check(outcome.err == null) { "seed failed: ${outcome.err}" }
        return record(message, Base58.encode(java.security.MessageDigest.getInstance("SHA-512").digest("seed-${++seeded}".toByteArray())), outcome)
    }

    // ---- the bank

    fun rent(size: Int): Long = (128L + size) * 3_480 * 2

    private fun run(message: Message): Outcome {
        val bank = HashMap<String, Account>()
        accounts.forEach { (k, v) -> bank[k] = v.copy() }
        val fee = fee(message)
        val payer = bank[message.keys[0].pubkey] ?: return Outcome(JsonPrimitive("AccountNotFound"), 0, 0, bank)
        if (payer.lamports < fee) return Outcome(JsonPrimitive("InsufficientFundsForFee"), 0, 0, bank)
        payer.lamports -= fee
        val afterFee = HashMap<String, Account>().also { copy -> bank.forEach { (k, v) -> copy[k] = v.copy() } }
        var units = 0L
        for ((index, ix) in message.instructions.withIndex()) {
            val (error, cost) = instruction(ix, bank, message.keys)
            units += cost
            if (error != null) return Outcome(obj("InstructionError" to listOf(index, error)), fee, units, afterFee)
        }
        for ((index, key) in message.keys.withIndex()) {
            val after = bank[key.pubkey] ?: continue
            val before = accounts[key.pubkey]
            val rentPaying = { a: Account -> a.lamports > 0 && a.lamports < rent(a.data.size) }
            if (key.writable && rentPaying(after) && (before == null || !rentPaying(before))) {
                return Outcome(obj("InsufficientFundsForRent" to obj("account_index" to index)), fee, units, afterFee)
            }
        }
        // Units used beyond the limit are only capped here, and the transaction still succeeds;
        // Solana fails such a transaction with ComputationalBudgetExceeded.
        return Outcome(null, fee, minOf(units, limit(message)), bank)
    }

    /** The compute-unit limit a message asks for (200 000 per instruction without a Compute Budget limit). */
    private fun limit(message: Message): Long {
        val budget = message.instructions.filter { it.program == COMPUTE_BUDGET }
        return budget.firstOrNull { it.data[0] == 2.toByte() }?.let { u32(it.data, 1) } ?: (200_000L * (message.instructions.size - budget.size))
    }

    /** 5000 lamports per signature plus the priority fee: limit × micro-lamports per unit, rounded up. */
    private fun fee(message: Message): Long {
        val price = message.instructions.firstOrNull { it.program == COMPUTE_BUDGET && it.data[0] == 3.toByte() }?.let { u64(it.data, 1) } ?: 0
        return 5_000L * message.signers + BigInteger.valueOf(limit(message)).multiply(BigInteger.valueOf(price))
            .add(BigInteger.valueOf(999_999)).divide(BigInteger.valueOf(1_000_000)).toLong()
    }

    /** Runs one instruction on [bank]: its error (null on success) and its compute units. */
    private fun instruction(ix: Ix, bank: HashMap<String, Account>, keys: List<Key>): Pair<Any?, Long> {
        fun signed(address: String) = keys.any { it.pubkey == address && it.signer }
        val a = ix.accounts
        // Any program not matched below fails with UnsupportedProgramId. This includes programs a
        // real cluster runs, such as the Memo program.
        return when (ix.program) {
            COMPUTE_BUDGET -> null to 150L
            SYSTEM -> {
                // Only the transfer instruction (index 2) runs. The sender is not checked to be
                // system-owned or free of data, unlike Solana's System Program, which requires
                // both of a transfer source.
                if (u32(ix.data, 0) != 2L) return "InvalidInstructionData" to 150L
                val lamports = u64(ix.data, 4)
                val from = bank[a[0]]
                if (from == null || !signed(a[0]) || from.lamports < lamports) return obj("Custom" to 1) to 150L
                from.lamports -= lamports
                bank.getOrPut(a[1]) { Account(0, SYSTEM) }.lamports += lamports
                null to 150L
            }
            ATA -> {
                val (payer, address, owner, mint) = a
                val program = a[5]
                if (ata(owner, mint, program) != address) return "InvalidSeeds" to 4_000L
                val existing = bank[address]
                // The instruction data is never read, so a plain create acts as createIdempotent
                // here, and the payer need not sign. The real Associated Token Account program
                // fails a plain create on an account that already exists.
                if (existing != null) {
                    val ok = existing.owner == program && key(mint).contentEquals(existing.data.copyOf(32)) &&
                        key(owner).contentEquals(existing.data.copyOfRange(32, 64))
                    return (if (ok) null else "IllegalOwner") to 4_000L
                }
                val funds = bank[payer]
                if (funds == null || funds.lamports < rent(165)) return obj("Custom" to 1) to 4_000L
                funds.lamports -= rent(165)
                // Token-2022 accounts are also made 165 bytes here. They lack the ImmutableOwner
                // extension that the real Associated Token Account program adds for that program.
                bank[address] = Account(rent(165), program, key(mint) + key(owner) + ByteArray(101).also { it[44] = 1 })
                null to 21_000L
            }
            TOKEN, TOKEN_2022 -> {
                val source = bank[a.getOrNull(if (ix.data[0] == 7.toByte()) 1 else 0) ?: ""]
                if (source == null || source.owner != ix.program || source.data.size != 165) return "InvalidAccountData" to 4_000L
                if (source.data[108] == 2.toByte()) return obj("Custom" to 17) to 4_000L
                // Only mintTo (7) and transferChecked (12) run. Every other token instruction,
                // such as transfer (3) or burn, fails with InvalidInstructionData instead of
                // running as it does on Solana.
                when (ix.data[0].toInt()) {
                    7 -> { // mintTo: mint, account, authority
                        val mint = bank.getValue(a[0])
                        if (!signed(a[2]) || !key(a[2]).contentEquals(mint.data.copyOfRange(4, 36))) return obj("Custom" to 4) to 4_000L
                        val amount = u64(ix.data, 1)
                        setU64(source.data, 64, u64(source.data, 64) + amount)
                        setU64(mint.data, 36, u64(mint.data, 36) + amount)
                        null to 4_500L
                    }
                    12 -> { // transferChecked: source, mint, destination, authority
                        val amount = u64(ix.data, 1)
                        val mint = bank[a[1]] ?: return "InvalidAccountData" to 4_000L
                        val destination = bank[a[2]]
                        when {
                            !key(a[1]).contentEquals(source.data.copyOf(32)) -> obj("Custom" to 3) to 4_000L
                            !signed(a[3]) || !key(a[3]).contentEquals(source.data.copyOfRange(32, 64)) -> obj("Custom" to 4) to 4_000L
                            ix.data[9] != mint.data[44] -> obj("Custom" to 18) to 4_000L
                            u64(source.data, 64) < amount -> obj("Custom" to 1) to 4_000L
                            destination == null || destination.owner != ix.program -> "InvalidAccountData" to 4_000L
                            !key(a[1]).contentEquals(destination.data.copyOf(32)) -> obj("Custom" to 3) to 4_000L
                            destination.data[108] == 2.toByte() -> obj("Custom" to 17) to 4_000L
                            else -> {
                                setU64(source.data, 64, u64(source.data, 64) - amount)
                                setU64(destination.data, 64, u64(destination.data, 64) + amount)
                                null to 6_200L
                            }
                        }
                    }
                    else -> "InvalidInstructionData" to 4_000L
                }
            }
            else -> "UnsupportedProgramId" to 0L
        }
    }

    private fun record(message: Message, signature: String, outcome: Outcome): String {
        val tokenBalances = { bank: Map<String, Account> ->
            message.keys.withIndex().mapNotNull { (index, k) ->
                val account = bank[k.pubkey]?.takeIf { (it.owner == TOKEN || it.owner == TOKEN_2022) && it.data.size == 165 } ?: return@mapNotNull null
                val mint = Base58.encode(account.data.copyOf(32))
                obj("accountIndex" to index, "mint" to mint, "owner" to Base58.encode(account.data.copyOfRange(32, 64)),
                    "programId" to account.owner, "uiTokenAmount" to amount(u64(account.data, 64), decimals(bank, mint)))
            }
        }
        val balances = { bank: Map<String, Account> -> message.keys.map { bank[it.pubkey]?.lamports ?: 0 } }
        val meta = obj("err" to outcome.err, "status" to if (outcome.err == null) obj("Ok" to null) else obj("Err" to outcome.err),
            "fee" to outcome.fee, "preBalances" to balances(accounts), "postBalances" to balances(outcome.bank),
            "preTokenBalances" to tokenBalances(accounts), "postTokenBalances" to tokenBalances(outcome.bank),
            "innerInstructions" to emptyList<Any>(), "logMessages" to emptyList<Any>(), "computeUnitsConsumed" to outcome.units)
        val parsed = obj("accountKeys" to message.keys.map { obj("pubkey" to it.pubkey, "signer" to it.signer, "writable" to it.writable, "source" to "transaction") },
            "recentBlockhash" to message.blockhash, "instructions" to message.instructions.map { parsedInstruction(it, outcome.bank) })
        accounts.clear(); accounts.putAll(outcome.bank)
        slot++
        txs[signature] = Tx(signature, slot, System.currentTimeMillis() / 1000, outcome.err, meta, parsed)
        return signature
    }

    private fun parsedInstruction(ix: Ix, bank: Map<String, Account>): JsonObject {
        val a = ix.accounts
        val parsed: Pair<String, JsonObject>? = when {
            ix.program == SYSTEM -> "system" to obj("type" to "transfer", "info" to obj("source" to a[0], "destination" to a[1], "lamports" to u64(ix.data, 4)))
            ix.program == ATA -> "spl-associated-token-account" to obj("type" to "createIdempotent", "info" to obj("source" to a[0],
                "account" to a[1], "wallet" to a[2], "mint" to a[3], "systemProgram" to a[4], "tokenProgram" to a[5]))
            ix.data[0] == 12.toByte() -> "spl-token" to obj("type" to "transferChecked", "info" to obj("source" to a[0], "mint" to a[1],
                "destination" to a[2], "authority" to a[3], "tokenAmount" to amount(u64(ix.data, 1), ix.data[9].toInt())))
            ix.data[0] == 7.toByte() -> "spl-token" to obj("type" to "mintTo", "info" to obj("mint" to a[0], "account" to a[1],
                "mintAuthority" to a[2], "amount" to "${u64(ix.data, 1)}"))
            else -> null
        }
        return if (parsed == null) obj("programId" to ix.program, "accounts" to a, "data" to Base58.encode(ix.data), "stackHeight" to null)
        else obj("program" to parsed.first, "programId" to ix.program, "parsed" to parsed.second, "stackHeight" to null)
    }

    private fun decimals(bank: Map<String, Account>, mint: String) = (bank[mint]?.data?.get(44)?.toInt() ?: 0) and 0xff

    private fun amount(raw: Long, decimals: Int) = obj("amount" to "$raw", "decimals" to decimals,
        "uiAmount" to raw.toBigDecimal().movePointLeft(decimals).toDouble(), "uiAmountString" to raw.toBigDecimal().movePointLeft(decimals).stripTrailingZeros().toPlainString())

    // ---- JSON-RPC

    class RpcError(val code: Long, message: String, val data: JsonElement? = null) : RuntimeException(message)

    fun rpc(body: String): Reply {
        val request = Json.parseToJsonElement(body).jsonObject
        val method = request.getValue("method").jsonPrimitive.content
        val params = request["params"] as? JsonArray ?: JsonArray(emptyList())
        return try {
            Reply.json(obj("jsonrpc" to "2.0", "id" to request["id"], "result" to call(method, params)))
        } catch (e: RpcError) {
            Reply.json(obj("jsonrpc" to "2.0", "id" to request["id"], "error" to obj("code" to e.code, "message" to e.message, "data" to e.data)))
        }
    }

    private fun call(method: String, params: JsonArray): Any? {
        fun text(i: Int) = params[i].jsonPrimitive.content
        fun config(i: Int) = params.getOrNull(i) as? JsonObject ?: JsonObject(emptyMap())
        fun context(value: Any?) = obj("context" to obj("slot" to slot, "apiVersion" to "2.2.0"), "value" to value)
        // getBlockHeight answers the slot itself, and getRecentPrioritizationFees ignores any
        // account addresses in its params. getTransaction ignores its encoding and version options
        // and always gives a jsonParsed legacy transaction with empty logs and inner instructions.
        // A real node reports a block height that lags the slot, narrows fees to slots that locked
        // the given accounts, and honours those options.
        return when (method) {
            "getGenesisHash" -> genesisHash
            "getBalance" -> context(accounts[text(0)]?.lamports ?: 0)
            "getAccountInfo" -> context(accountJson(text(0), config(1)["encoding"]?.jsonPrimitive?.content))
            "getMultipleAccounts" -> context(params[0].jsonArray.map { accountJson(it.jsonPrimitive.content, config(1)["encoding"]?.jsonPrimitive?.content) })
            "getTokenAccountsByOwner" -> {
                val owner = key(text(0))
                val filter = params[1].jsonObject
                val program = filter["programId"]?.jsonPrimitive?.content
                // Neither filter is required here, so a filter naming neither mint nor programId
                // lists every token account of the owner; a real node rejects such a filter.
                if (program != null && program != TOKEN && program != TOKEN_2022) throw RpcError(-32602, "Invalid param: unrecognized Token program id")
                context(accounts.filter { (_, acct) ->
                    acct.data.size == 165 && (acct.owner == TOKEN || acct.owner == TOKEN_2022) && owner.contentEquals(acct.data.copyOfRange(32, 64)) &&
                        (program == null || acct.owner == program) &&
                        filter["mint"]?.jsonPrimitive?.content.let { it == null || key(it).contentEquals(acct.data.copyOf(32)) }
                }.map { (address, _) -> obj("pubkey" to address, "account" to accountJson(address, config(2)["encoding"]?.jsonPrimitive?.content)) })
            }
            "getMinimumBalanceForRentExemption" -> rent(params[0].jsonPrimitive.content.toInt())
            "getRecentPrioritizationFees" -> recentFees.mapIndexed { i, fee -> obj("slot" to slot - recentFees.size + i + 1, "prioritizationFee" to fee) }
            "simulateTransaction" -> {
                // A versioned (v0) message fails here with an IllegalArgumentException rather than
                // an RPC error, while Solana nodes simulate v0 transactions.
                val message = parse(Base64.getDecoder().decode(text(0))).second
                // The blockhash is not checked here, signatures are never verified, and logs are
                // always empty. A real node reports BlockhashNotFound for an unknown blockhash
                // unless replaceRecentBlockhash is set.
                val outcome = run(message)
                val wanted = config(1)["accounts"]?.jsonObject?.get("addresses")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                context(obj("err" to outcome.err, "logs" to emptyList<Any>(), "unitsConsumed" to outcome.units, "returnData" to null,
                    "accounts" to if (config(1)["accounts"] == null) null else wanted.map { accountJson(it, "base64", outcome.bank) }))
            }
            "getFeeForMessage" -> {
                val message = message(Base64.getDecoder().decode(text(0)), 0)
                // Any blockhash this node ever issued is accepted however old, whereas a real node
                // returns null once the blockhash has expired.
                context(if (message.blockhash in blockhashes) fee(message) else null)
            }
            "getLatestBlockhash" -> context(obj("blockhash" to latestBlockhash(), "lastValidBlockHeight" to slot + 150))
            "sendTransaction" -> send(Base64.getDecoder().decode(text(0)))
            "getSignatureStatuses" -> context(params[0].jsonArray.map { sig ->
                txs[sig.jsonPrimitive.content]?.let { tx ->
                    obj("slot" to tx.slot, "confirmations" to if (finalized(tx)) null else slot - tx.slot, "err" to tx.err,
                        "status" to if (tx.err == null) obj("Ok" to null) else obj("Err" to tx.err), "confirmationStatus" to status(tx))
                }
            })
            "getBlockHeight" -> slot
            "getSignaturesForAddress" -> {
                val address = text(0)
                val mine = txs.values.filter { tx -> tx.message["accountKeys"]!!.jsonArray.any { it.jsonObject["pubkey"]!!.jsonPrimitive.content == address } }.reversed()
                val before = config(1)["before"]?.jsonPrimitive?.content
                val start = if (before == null) 0 else mine.indexOfFirst { it.signature == before } + 1
                mine.drop(start).take(config(1)["limit"]?.jsonPrimitive?.intOrNull ?: 1000).map { tx ->
                    obj("signature" to tx.signature, "slot" to tx.slot, "blockTime" to tx.blockTime, "err" to tx.err, "memo" to null,
                        "confirmationStatus" to status(tx))
                }
            }
            "getTransaction" -> txs[text(0)]?.let { tx ->
                obj("slot" to tx.slot, "blockTime" to tx.blockTime, "version" to "legacy", "meta" to tx.meta,
                    "transaction" to obj("signatures" to listOf(tx.signature), "message" to tx.message))
            }
            else -> throw RpcError(-32601, "Method not found")
        }
    }

    private fun finalized(tx: Tx) = tx.slot <= slot - 32
    /**
     * No transaction is ever reported as processed; it counts as confirmed from the slot it lands
     * in, unlike a real cluster.
     */
    private fun status(tx: Tx) = if (finalized(tx)) "finalized" else "confirmed"

    private fun latestBlockhash(): String = Base58.encode(sha256("blockhash-$slot".toByteArray())).also { blockhashes.putIfAbsent(it, slot) }

    private fun send(wire: ByteArray): String {
        val (signatures, message) = runCatching { parse(wire) }.getOrElse { throw RpcError(-32602, "failed to deserialize solana_sdk::transaction::Transaction") }
        val valid = signatures.size == message.signers && signatures.indices.all { i ->
            Ed25519.verify(signatures[i], 0, key(message.keys[i].pubkey), 0, message.bytes, 0, message.bytes.size)
        }
        if (!valid) throw RpcError(-32003, "Transaction signature verification failure")
        val signature = Base58.encode(signatures[0])
        if (signature in txs) throw RpcError(-32002, "Transaction simulation failed: This transaction has already been processed", obj("err" to "AlreadyProcessed"))
        val issued = blockhashes[message.blockhash]
        if (issued == null || slot - issued > 150) throw RpcError(-32002, "Transaction simulation failed: Blockhash not found", obj("err" to "BlockhashNotFound"))
        val outcome = run(message)
        // Preflight always runs and skipPreflight is ignored. A failing transaction therefore
        // never lands or pays its fee through send, unlike on a real node with preflight skipped.
        if (outcome.err != null) {
            throw RpcError(-32002, "Transaction simulation failed: ${describe(outcome.err)}", obj("err" to outcome.err, "logs" to emptyList<Any>()))
        }
        return record(message, signature, outcome)
    }

    private fun describe(err: JsonElement): String {
        val failed = (err as? JsonObject)?.get("InstructionError")?.jsonArray ?: return err.toString()
        val detail = failed[1]
        val what = (detail as? JsonObject)?.get("Custom")?.let { "custom program error: 0x${it.jsonPrimitive.content.toInt().toString(16)}" } ?: detail.jsonPrimitive.content
        return "Error processing Instruction ${failed[0]}: $what"
    }

    private fun accountJson(address: String, encoding: String?, bank: Map<String, Account> = accounts): JsonObject? {
        val account = bank[address] ?: return null
        val tokenProgram = account.owner == TOKEN || account.owner == TOKEN_2022
        val data: Any = when {
            // Any encoding other than jsonParsed, base58 included, gives base64 here.
            encoding != "jsonParsed" || !tokenProgram -> listOf(Base64.getEncoder().encodeToString(account.data), "base64")
            // Token-2022 accounts are labelled spl-token here, where a real node labels them
            // spl-token-2022.
            account.data.size == 165 -> obj("program" to "spl-token", "space" to 165, "parsed" to obj("type" to "account", "info" to obj(
                "isNative" to false, "mint" to Base58.encode(account.data.copyOf(32)), "owner" to Base58.encode(account.data.copyOfRange(32, 64)),
                "state" to when (account.data[108].toInt()) { 1 -> "initialized"; 2 -> "frozen"; else -> "uninitialized" },
                "tokenAmount" to amount(u64(account.data, 64), decimals(bank, Base58.encode(account.data.copyOf(32)))))))
            else -> obj("program" to "spl-token", "space" to account.data.size, "parsed" to obj("type" to "mint", "info" to obj(
                "decimals" to (account.data[44].toInt() and 0xff), "isInitialized" to true, "supply" to "${u64(account.data, 36)}",
                "mintAuthority" to Base58.encode(account.data.copyOfRange(4, 36)), "freezeAuthority" to Base58.encode(account.data.copyOfRange(50, 82)))))
        }
        return obj("lamports" to account.lamports, "owner" to account.owner, "executable" to account.executable, "rentEpoch" to 0,
            "space" to account.data.size, "data" to data)
    }

    // ---- wire format

    private fun parse(wire: ByteArray): Pair<List<ByteArray>, Message> {
        var at = 0
        val count = compact(wire, at).also { at += it.second }.first
        val signatures = List(count) { wire.copyOfRange(at, at + 64).also { at += 64 } }
        return signatures to message(wire, at)
    }

    private fun message(wire: ByteArray, start: Int): Message {
        var at = start
        require(wire[at].toInt() and 0x80 == 0) { "versioned messages are not supported" }
        val header = IntArray(3) { wire[at++].toInt() and 0xff }
        val keyCount = compact(wire, at).also { at += it.second }.first
        val keys = List(keyCount) { Base58.encode(wire.copyOfRange(at, at + 32)).also { at += 32 } }
        val blockhash = Base58.encode(wire.copyOfRange(at, at + 32)).also { at += 32 }
        val ixCount = compact(wire, at).also { at += it.second }.first
        val instructions = List(ixCount) {
            val program = keys[wire[at++].toInt() and 0xff]
            val n = compact(wire, at).also { at += it.second }.first
            val indexes = List(n) { keys[wire[at++].toInt() and 0xff] }
            val size = compact(wire, at).also { at += it.second }.first
            Ix(program, indexes, wire.copyOfRange(at, at + size).also { at += size })
        }
        val writable = { i: Int -> if (i < header[0]) i < header[0] - header[1] else i < keyCount - header[2] }
        return Message(wire.copyOfRange(start, at), header[0], keys.mapIndexed { i, k -> Key(k, i < header[0], writable(i)) }, blockhash, instructions)
    }

    /** A compact-u16 at [at]: its value and its length in bytes. */
    private fun compact(data: ByteArray, at: Int): Pair<Int, Int> {
        var value = 0
        var i = 0
        while (true) {
            val b = data[at + i].toInt() and 0xff
            value = value or ((b and 0x7f) shl (7 * i))
            i++
            if (b and 0x80 == 0) return value to i
        }
    }

    private fun ata(owner: String, mint: String, program: String) = pda(listOf(key(owner), key(program), key(mint)), ATA)

    /** The program-derived address of [seeds] under [program]: the first bump from 255 down that lands off the curve. */
    private fun pda(seeds: List<ByteArray>, program: String): String {
        for (bump in 255 downTo 0) {
            val hash = sha256(seeds.reduce(ByteArray::plus) + byteArrayOf(bump.toByte()) + key(program) + "ProgramDerivedAddress".toByteArray())
            if (!Ed25519.validatePublicKeyPartial(hash, 0)) return Base58.encode(hash)
        }
        error("no program address")
    }

    private fun key(address: String) = Base58.decodeOrNull(address)?.takeIf { it.size == 32 } ?: throw RpcError(-32602, "Invalid param: Invalid")
    private fun coption(address: String) = u32(1) + key(address)
    private fun u32(value: Long) = ByteArray(4) { (value shr (8 * it)).toByte() }
    private fun u64(value: Long) = ByteArray(8) { (value shr (8 * it)).toByte() }
    private fun u32(data: ByteArray, at: Int) = (0 until 4).fold(0L) { acc, i -> acc or ((data[at + i].toLong() and 0xff) shl (8 * i)) }
    private fun u64(data: ByteArray, at: Int) = (0 until 8).fold(0L) { acc, i -> acc or ((data[at + i].toLong() and 0xff) shl (8 * i)) }
    private fun setU64(data: ByteArray, at: Int, value: Long) = u64(value).copyInto(data, at)

    companion object {
        const val SYSTEM = "11111111111111111111111111111111"
        const val COMPUTE_BUDGET = "ComputeBudget111111111111111111111111111111"
        const val TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
        const val TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
        const val ATA = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
        const val METAPLEX = "metaqbxxUerdq28cj1RbAWkYQm3ybzjb6a8bt518x1s"
        /** The faucet that funds test accounts and is every mint's authority. */
        val FAUCET: String = Base58.encode(ByteArray(32) { 7 })
    }
}
