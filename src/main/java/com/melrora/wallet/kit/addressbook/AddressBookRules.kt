/*
 * Holds the pure rules for a local address book, with no state of its own; every function works
 * only on the entries list and values it is given. `validate` runs the checks in a fixed order: it
 * cleans the name and note, resolves the memo, canonicalises the address through
 * `canonicalAddress`, and then calls `findDuplicate` with the resolved memo. Every failure goes
 * into one ordered set, so a single call reports all problems together. `match`, `lookalikes`,
 * `search` and `sortedByName` serve lookups and display over entries that are already stored.
 */
package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.bitcoin.BitcoinOutputType
import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.xrp.XrpAddress
import java.text.BreakIterator
import java.text.Collator
import java.util.Locale

/** Pure logic for the local address book: canonical addresses, validation, duplicates, matching. */
object AddressBookRules {
    /**
     * `validate` checks this limit only when adding a new entry (`editingId` is null), so an edit
     * still passes when the book is full.
     */
    const val MAX_ENTRIES = 500
    const val NAME_MAX_LENGTH = 40
    const val NOTE_MAX_LENGTH = 100

    /**
     * Matches runs of Java whitespace or any Unicode separator, so a no-break space also collapses
     * to a single space.
     */
    private val SEPARATORS = "[\\s\\p{Z}]+".toRegex()

    /** Grapheme-safe length: emoji and accented characters count as one. */
    fun length(text: String): Int {
        // Counts the boundaries between user-perceived characters. For example, "e" followed by a
        // combining accent has length 1 here but 2 chars. An empty string gives 0.
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        var count = 0
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }

    /** Trims and collapses all Unicode separators/whitespace to single spaces. */
    fun normalizeName(name: String): String =
        SEPARATORS.replace(name, " ").trim()

    /**
     * True when the name contains control, unassigned, private-use or surrogate code points, or
     * format characters other than ZWNJ/ZWJ and tag characters.
     */
    fun hasInvalidNameCharacters(name: String): Boolean {
        var index = 0
        while (index < name.length) {
            // The index advances by the code point's char count, so an emoji made of a surrogate
            // pair is classified once. An unpaired surrogate is returned as it stands and is
            // caught as SURROGATE.
            val codePoint = Character.codePointAt(name, index)
            index += Character.charCount(codePoint)
            when (Character.getType(codePoint).toByte()) {
                Character.CONTROL -> return true
                Character.FORMAT -> {
                    // Zero-width non-joiner and joiner are allowed because emoji sequences and
                    // some scripts need them.
                    if (codePoint == 0x200C || codePoint == 0x200D) continue
                    // Tag characters are allowed so that emoji subdivision flag sequences pass.
                    val isTagCharacter = codePoint in 0xE0020..0xE007F
                    if (!isTagCharacter) return true
                }
                Character.UNASSIGNED, Character.PRIVATE_USE, Character.SURROGATE -> return true
            }
        }
        return false
    }

    /**
     * A null, empty or whitespace-only note becomes null, so a stored note is either null or
     * trimmed and non-empty.
     */
    fun normalizeNote(note: String?): String? = note?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Canonical form of an address for comparison and storage. Bech32 addresses are lowercased;
     * everything else is left exactly as validated.
     */
    fun canonicalAddress(network: Network, input: String): AddressValidation {
        // Removes whitespace anywhere in the input, not just at the ends. An address pasted across
        // line breaks therefore still validates.
        val cleaned = input.filterNot(Char::isWhitespace)
        val validation = AddressValidator.validate(network, cleaned)
        if (validation is AddressValidation.Valid) {
            // Only SegWit and Taproot outputs are lowercased. Bech32 is case-insensitive, while
            // Base58 and other encodings are case-sensitive and must keep their exact form.
            // Results for other chains have a null `bitcoin` and fall to false.
            val isBech32 = when (validation.bitcoin?.type) {
                BitcoinOutputType.P2WPKH, BitcoinOutputType.P2WSH, BitcoinOutputType.P2TR -> true
                else -> false
            }
            if (isBech32) return validation.copy(address = validation.address.lowercase(Locale.ROOT))
        }
        return validation
    }

    fun validate(
        draft: AddressBookDraft,
        entries: List<AddressBookEntry>,
        editingId: String? = null,
    ): AddressBookValidation {
        // The insertion-ordered set keeps errors in check order and ignores repeats. No check
        // returns early.
        val errors = LinkedHashSet<AddressBookError>()
        val name = normalizeName(draft.name)
        val note = normalizeNote(draft.note)

        // An empty name also passes the length and character checks, so it yields only NAME_EMPTY.
        if (name.isEmpty()) errors += AddressBookError.NAME_EMPTY
        if (length(name) > NAME_MAX_LENGTH) errors += AddressBookError.NAME_TOO_LONG
        if (hasInvalidNameCharacters(name)) errors += AddressBookError.NAME_INVALID
        if (note != null && length(note) > NOTE_MAX_LENGTH) errors += AddressBookError.NOTE_TOO_LONG
        if (draft.allEvmNetworks && draft.network.family != ChainFamily.EVM) {
            errors += AddressBookError.ALL_EVM_NOT_EVM
        }

        // An edit must target an id that exists in `entries`. Otherwise NOT_FOUND is reported
        // together with any other errors.
        if (editingId != null && entries.none { it.id == editingId }) {
            errors += AddressBookError.NOT_FOUND
        }
        if (editingId == null && entries.size >= MAX_ENTRIES) {
            errors += AddressBookError.TOO_MANY_ENTRIES
        }

        var canonical: String? = null
        var lookalike: Network? = null
        var duplicate: AddressBookEntry? = null
        var invalid: AddressError? = null
        // A typed memo is considered only on destination-tag networks. A non-empty value that does
        // not parse adds MEMO_INVALID, and a tag that does parse is stored as its parsed value's
        // string.
        val typedMemo = draft.memo?.trim()?.takeIf { it.isNotEmpty() && draft.network.memo is NetworkMemo.DestinationTag }
        val typedMemoTag = typedMemo?.let(XrpAddress::parseDestinationTag)
        if (typedMemo != null && typedMemoTag == null) errors += AddressBookError.MEMO_INVALID
        var storedMemo: String? = typedMemoTag?.toString()
        // Comment memos are stored as typed, limited only by their UTF-8 size.
        val memoRule = draft.network.memo as? NetworkMemo.Comment
        // On comment-memo networks this branch replaces `storedMemo`. A blank comment becomes
        // null. Size is measured in UTF-8 bytes, so one character that needs 3 bytes uses 3 of
        // `maxBytes`.
        if (memoRule != null) {
            val comment = draft.memo?.takeIf { it.isNotBlank() }
            if (comment != null && comment.toByteArray(Charsets.UTF_8).size > memoRule.maxBytes) {
                errors += AddressBookError.MEMO_TOO_LONG
            }
            storedMemo = comment
        }

        // Only an empty result is checked here; `canonicalAddress` repeats the same cleaning.
        val cleaned = draft.address.filterNot(Char::isWhitespace)
        if (cleaned.isEmpty()) {
            errors += AddressBookError.ADDRESS_EMPTY
        } else {
            when (val validation = canonicalAddress(draft.network, cleaned)) {
                is AddressValidation.Valid -> {
                    canonical = validation.address
                    // Only X-addresses take part. Their embedded tag is reconciled with a typed
                    // tag: equal tags are kept, different tags add MEMO_CONFLICT, and with no
                    // typed tag the embedded tag (possibly null) is adopted.
                    val xAddress = validation.xrp?.takeIf { it.isXAddress }
                    if (xAddress != null) {
                        if (typedMemoTag != null && typedMemoTag == xAddress.tag) {
                            // The typed tag agrees with the tag embedded in the X-address.
                            storedMemo = xAddress.tag?.toString()
                        } else if (typedMemoTag != null) {
                            errors += AddressBookError.MEMO_CONFLICT
                        } else {
                            // Adopt the tag embedded in the X-address.
                            storedMemo = xAddress.tag?.toString()
                        }
                    }
                    // Runs after memo resolution, so on memo networks the same address with a
                    // different memo is not a duplicate.
                    duplicate = findDuplicate(
                        draft.network,
                        validation.address,
                        draft.allEvmNetworks,
                        entries,
                        editingId,
                        memo = storedMemo,
                    )
                    if (duplicate != null) errors += AddressBookError.DUPLICATE
                }
                is AddressValidation.Invalid -> {
                    errors += AddressBookError.ADDRESS_INVALID
                    invalid = validation.error
                    // Report another network on which this address would be valid.
                    lookalike = Networks.all.firstOrNull { candidate ->
                        candidate != draft.network &&
                            AddressValidator.validate(candidate, cleaned) is AddressValidation.Valid
                    }
                }
            }
        }

        // `canonical` is null exactly when the address was empty or invalid. Those cases have
        // already added an error; the null check also lets `canonical` be used as non-null below.
        if (errors.isNotEmpty() || canonical == null) {
            return AddressBookValidation.Invalid(errors, invalid, lookalike, duplicate)
        }
        return AddressBookValidation.Valid(
            name = name,
            network = draft.network,
            address = canonical,
            allEvmNetworks = draft.allEvmNetworks && draft.network.family == ChainFamily.EVM,
            note = note,
            memo = storedMemo,
        )
    }

    /**
     * The entry being edited and entries with a null network are skipped. Networks match by id, or
     * when both are EVM and either side covers all EVM networks. On memo networks a null memo
     * equals only a null memo.
     */
    fun findDuplicate(
        network: Network,
        address: String,
        allEvmNetworks: Boolean,
        entries: List<AddressBookEntry>,
        excludingId: String? = null,
        memo: String? = null,
    ): AddressBookEntry? = entries.firstOrNull { entry ->
        val entryNetwork = entry.network
        entry.id != excludingId && entryNetwork != null &&
            (entryNetwork.id == network.id || (
                network.family == ChainFamily.EVM && entryNetwork.family == ChainFamily.EVM &&
                    (allEvmNetworks || entry.allEvmNetworks)
                )) &&
            // Memos only distinguish entries on networks that have a memo field.
            (network.memo == null || entry.memo == memo) &&
            AddressValidator.sameAddress(network, entry.address, address)
    }

    /**
     * Finds the entry naming the recipient (network, address) among the entries that apply to the
     * network. Prefers an entry on the exact network with the same memo, then one on the exact
     * network, then any applicable entry.
     */
    fun match(
        network: Network,
        address: String,
        entries: List<AddressBookEntry>,
        memo: String? = null,
    ): AddressBookEntry? = entries
        .filter { it.appliesTo(network) && AddressValidator.sameAddress(network, it.address, address) }
        .let { candidates ->
            candidates.firstOrNull { it.networkId == network.id && it.memo == memo }
                ?: candidates.firstOrNull { it.networkId == network.id }
                ?: candidates.firstOrNull()
        }

    /**
     * Compares only with entries of the same chain family. Entries whose network is null are left
     * out.
     */
    fun lookalikes(network: Network, address: String, entries: List<AddressBookEntry>): List<AddressBookEntry> =
        entries.filter { entry ->
            val entryNetwork = entry.network
            entryNetwork != null && entryNetwork.family == network.family &&
                AddressLookalike.isLookalike(network.family, entry.address, address)
        }

    /** Case-insensitive search over name, note and address; whitespace in the query is ignored for addresses. */
    fun search(entries: List<AddressBookEntry>, query: String): List<AddressBookEntry> {
        val normalized = query.trim().lowercase(Locale.ROOT)
        // A blank query returns the input list unchanged.
        if (normalized.isEmpty()) return entries
        // The name and note are matched against the query with its inner spaces kept, but the
        // address is matched with spaces removed, so "bc1q abc" matches an address containing
        // "bc1qabc".
        val possibleFragment = normalized.filterNot(Char::isWhitespace)
        return entries.filter { entry ->
            entry.name.lowercase(Locale.ROOT).contains(normalized) ||
                entry.note?.lowercase(Locale.ROOT)?.contains(normalized) == true ||
                (possibleFragment.isNotEmpty() && entry.address.lowercase(Locale.ROOT).contains(possibleFragment))
        }
    }

    fun sortedByName(entries: List<AddressBookEntry>, locale: Locale): List<AddressBookEntry> {
        // Primary strength ignores case and accents, so "Émile" and "emile" compare equal. The
        // address then breaks the tie to give a stable order.
        val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
        return entries.sortedWith(
            compareBy<AddressBookEntry, String>(collator) { it.name }.thenBy { it.address },
        )
    }
}
