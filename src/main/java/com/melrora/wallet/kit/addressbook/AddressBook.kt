package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.security.SecureStore
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Local address book of labelled recipients, kept in [SecureStore] under a single key.
 *
 * Every mutation is validated by [AddressBookRules] and runs under one mutex together with the
 * load it depends on.
 */
class AddressBook(
    private val store: SecureStore,
    private val clock: Clock = Clock.system,
) {
    private val mutex = Mutex()

    /**
     * The non-suspending readers take no lock and see the list from the last load or save.
     */
    private val state = MutableStateFlow<List<AddressBookEntry>>(emptyList())
    private val loadedState = MutableStateFlow(false)

    /** The book as last loaded or saved, in stored order. Empty before [load] has run. */
    val entries: StateFlow<List<AddressBookEntry>> = state.asStateFlow()

    /** Whether the book has been read from the store since construction or the last [clear]. */
    val isLoaded: StateFlow<Boolean> = loadedState.asStateFlow()

    /**
     * Loads the book from the store; a store that has not been written yet yields an empty book.
     * After the first call the in-memory copy is returned without reading again.
     */
    suspend fun load(): List<AddressBookEntry> = mutex.withLock { loadLocked() }

    /**
     * Validates and adds an entry. Validation and the commit run under one lock hold, so two
     * concurrent adds cannot both pass the duplicate checks.
     */
    suspend fun add(draft: AddressBookDraft): AddressBookResult = mutex.withLock {
        // Loading under the same lock hold means validation sees every committed entry.
        val current = loadLocked()
        when (val verdict = AddressBookRules.validate(draft, current)) {
            is AddressBookValidation.Invalid -> AddressBookResult.Rejected(verdict)
            is AddressBookValidation.Valid -> {
                // One reading serves both timestamps, so a new entry has createdAtMillis equal to
                // updatedAtMillis.
                val now = clock.nowMillis()
                val entry = AddressBookEntry(
                    id = UUID.randomUUID().toString(),
                    name = verdict.name,
                    networkId = verdict.network.id,
                    address = verdict.address,
                    allEvmNetworks = verdict.allEvmNetworks,
                    note = verdict.note,
                    createdAtMillis = now,
                    updatedAtMillis = now,
                    memo = verdict.memo,
                )
                save(current + entry)
                AddressBookResult.Saved(entry)
            }
        }
    }

    /**
     * Edits an entry in place, keeping its identity and creation time. Validation excludes the
     * entry's own current value but still sees every other entry, so an edit cannot duplicate
     * another entry.
     */
    suspend fun update(id: String, draft: AddressBookDraft): AddressBookResult = mutex.withLock {
        val current = loadLocked()
        when (val verdict = AddressBookRules.validate(draft, current, editingId = id)) {
            is AddressBookValidation.Invalid -> AddressBookResult.Rejected(verdict)
            is AddressBookValidation.Valid -> {
                // Throws NoSuchElementException if no entry has this id; nothing is saved in that
                // case.
                val existing = current.first { it.id == id }
                val updated = existing.copy(
                    name = verdict.name,
                    networkId = verdict.network.id,
                    address = verdict.address,
                    allEvmNetworks = verdict.allEvmNetworks,
                    note = verdict.note,
                    updatedAtMillis = clock.nowMillis(),
                    memo = verdict.memo,
                )
                // map keeps stored order, so the edited entry stays in its place.
                save(current.map { if (it.id == id) updated else it })
                AddressBookResult.Saved(updated)
            }
        }
    }

    /**
     * Restores an exact prior entry - id and timestamps included - e.g. to undo a delete. An entry
     * whose id is already present is reported as saved unchanged; one whose network cannot be
     * resolved is rejected as [AddressBookError.NOT_FOUND]; otherwise it is validated like an add.
     */
    suspend fun restore(entry: AddressBookEntry): AddressBookResult = mutex.withLock {
        val current = loadLocked()
        // This writes nothing and returns the caller's entry rather than the stored one, so
        // repeating an undo is harmless.
        if (current.any { it.id == entry.id }) return AddressBookResult.Saved(entry)
        val network = entry.network
            ?: return AddressBookResult.Rejected(
                AddressBookValidation.Invalid(setOf(AddressBookError.NOT_FOUND)),
            )
        val draft = AddressBookDraft(
            name = entry.name,
            network = network,
            address = entry.address,
            allEvmNetworks = entry.allEvmNetworks,
            note = entry.note,
            memo = entry.memo,
        )
        when (val verdict = AddressBookRules.validate(draft, current)) {
            is AddressBookValidation.Invalid -> AddressBookResult.Rejected(verdict)
            is AddressBookValidation.Valid -> {
                // The entry is appended at the end, not at its former position, and keeps its
                // original id and timestamps.
                save(current + entry)
                AddressBookResult.Saved(entry)
            }
        }
    }

    /**
     * Deletes an entry by id. Deletion needs no value validation - removing one cannot introduce a
     * duplicate. Returns false when no entry had that id.
     */
    suspend fun delete(id: String): Boolean = mutex.withLock {
        val current = loadLocked()
        if (current.none { it.id == id }) return false
        save(current.filterNot { it.id == id })
        true
    }

    /** The entry with [id], or null. */
    fun entry(id: String): AddressBookEntry? = state.value.firstOrNull { it.id == id }

    /**
     * The saved entry matching [address] on [network] (and [memo], if given), as decided by
     * [AddressBookRules.match].
     */
    fun match(network: Network, address: String, memo: String? = null): AddressBookEntry? =
        AddressBookRules.match(network, address, state.value, memo)

    /**
     * Entries that look like [address] without being equal to it (see
     * [AddressBookRules.lookalikes]).
     */
    fun lookalikes(network: Network, address: String): List<AddressBookEntry> =
        AddressBookRules.lookalikes(network, address, state.value)

    /**
     * Recipient picker source for [network]: entries that apply to it, locale-sorted. [query]
     * filters as in [search].
     */
    fun recipients(
        network: Network,
        query: String = "",
        locale: Locale = Locale.getDefault(),
    ): List<AddressBookEntry> =
        AddressBookRules.sortedByName(
            AddressBookRules.search(state.value.filter { it.appliesTo(network) }, query),
            locale,
        )

    /** All entries, locale-sorted, with [AddressBookRules.search] filtering applied. */
    fun search(query: String, locale: Locale = Locale.getDefault()): List<AddressBookEntry> =
        AddressBookRules.sortedByName(AddressBookRules.search(state.value, query), locale)

    /** Removes every entry and deletes the stored copy. */
    suspend fun clear(): Unit = mutex.withLock {
        // Memory is cleared before the store call. If the delete throws, the flag is already
        // false, so the next load reads the store again.
        state.value = emptyList()
        loadedState.value = false
        store.delete(FILE)
    }

    // --- persistence ---

    private suspend fun loadLocked(): List<AddressBookEntry> {
        // Callers must hold the mutex. Once loaded, the in-memory list is returned and the store
        // is not read again until clear resets the flag.
        if (loadedState.value) return state.value
        val loaded = store.read(FILE)?.let { bytes ->
            try {
                decode(String(bytes, Charsets.UTF_8))
            } finally {
                // The read bytes are wiped even if decoding throws.
                bytes.fill(0) // wipe the read bytes once decoded
            }
        } ?: emptyList()
        state.value = loaded
        loadedState.value = true
        return loaded
    }

    /**
     * Callers must hold the mutex. The store is written first, so if the write throws, the
     * in-memory state keeps its previous value.
     */
    private suspend fun save(entries: List<AddressBookEntry>) {
        val text = json.encodeToString(
            StoredBook(entries = entries.map { StoredEntry.of(it) }),
        )
        val bytes = text.toByteArray(Charsets.UTF_8)
        try {
            store.write(FILE, bytes)
        } finally {
            bytes.fill(0) // wipe the serialized copy after the write
        }
        state.value = entries
    }

    /**
     * Text with no entries field yields an empty book. Text that fails to parse throws, so the
     * book stays unloaded and no save replaces the stored text.
     */
    private fun decode(text: String): List<AddressBookEntry> =
        json.decodeFromString<StoredBook>(text)
            .entries
            .mapNotNull { it.toEntry() }

    // --- storage wire format: a versioned envelope ---

    @Serializable
    private data class StoredBook(
        val version: Int = 1,
        val entries: List<StoredEntry> = emptyList(),
    )

    @Serializable
    private data class StoredEntry(
        val id: String,
        val name: String,
        val networkId: String,
        val address: String,
        val allEvmNetworks: Boolean = false,
        val note: String? = null,
        val createdAtMillis: Long,
        val updatedAtMillis: Long,
        val memo: String? = null,
    ) {
        fun toEntry(): AddressBookEntry? {
            // Entries with an empty id, name or address are dropped one by one; the rest of the
            // book still loads. An unknown networkId is kept here, and restore rejects it later as
            // NOT_FOUND.
            if (id.isEmpty() || name.isEmpty() || address.isEmpty()) return null
            return AddressBookEntry(
                id = id,
                name = name,
                networkId = networkId,
                address = address,
                allEvmNetworks = allEvmNetworks,
                note = note,
                createdAtMillis = createdAtMillis,
                updatedAtMillis = updatedAtMillis,
                memo = memo,
            )
        }

        companion object {
            fun of(entry: AddressBookEntry) = StoredEntry(
                id = entry.id,
                name = entry.name,
                networkId = entry.networkId,
                address = entry.address,
                allEvmNetworks = entry.allEvmNetworks,
                note = entry.note,
                createdAtMillis = entry.createdAtMillis,
                updatedAtMillis = entry.updatedAtMillis,
                memo = entry.memo,
            )
        }
    }

    private companion object {
        /**
         * This key holds the whole book; renaming it leaves existing stored books unread.
         */
        const val FILE = "address_book"

        /**
         * Unknown keys are skipped so that extra fields do not fail the whole decode.
         * encodeDefaults is left off, so fields still at their defaults, including version = 1,
         * are not written and decode back to the same defaults.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
