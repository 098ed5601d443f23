/*
 * Tests `AddressBook` over an in-memory secure store and a fake clock. It covers normalising and
 * persisting an added entry, rejecting duplicates and bad fields with their reasons, flagging
 * lookalike addresses without flagging other forms of the same account, and leaving an unreadable
 * stored book untouched.
 */
package com.melrora.wallet.kit.addressbook

import com.melrora.wallet.kit.FakeClock
import com.melrora.wallet.kit.addressbook.AddressBookError.*
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.security.InMemorySecureStore
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.xrp.XrpAddress
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AddressBookTest {
    private val store = InMemorySecureStore()
    private val book = AddressBook(store, FakeClock(7))
    private val eth = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
    private val btc = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
    private val xrp = "rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3"
    private val ton = "UQAzWZa6nM5mJev91wGc7VCSfBoIsYRqKJpV78N8Add9-RKY"

    /**
     * Each helper casts the result to the expected outcome, so an unexpected outcome throws
     * `ClassCastException` and fails the test.
     */
    private suspend fun saved(draft: AddressBookDraft) = (book.add(draft) as AddressBookResult.Saved).entry
    private suspend fun rejected(draft: AddressBookDraft) = (book.add(draft) as AddressBookResult.Rejected).validation

    @Test fun addsAndLoadsAgain() = runTest {
        // The name is trimmed, the uppercased address is stored in its lowercase form, and a
        // second `AddressBook` on the same store loads the entry back.
        val entry = saved(AddressBookDraft(" Alice ", Networks.BITCOIN, btc.uppercase()))
        assertEquals("Alice" to btc, entry.name to entry.address)
        assertEquals(listOf(entry), AddressBook(store).load())
    }

    @Test fun refusesDuplicatesAndBadFields() = runTest {
        // One entry covers every EVM network. The same address in lowercase on BSC is therefore a
        // duplicate, and the rejection points at the existing entry.
        val everyEvm = saved(AddressBookDraft.forAllEvmNetworks("Alice", eth))
        val onBsc = rejected(AddressBookDraft("Bob", Networks.BSC, eth.lowercase()))
        assertEquals(setOf(DUPLICATE) to everyEvm, onBsc.errors to onBsc.duplicate)
        // on XRP the destination tag tells recipients apart, also inside an X-address
        saved(AddressBookDraft("Tag 7", Networks.XRP, xrp, memo = "7"))
        saved(AddressBookDraft("Tag 8", Networks.XRP, xrp, memo = "8"))
        // An X-address that encodes the same account with tag 7 matches the "Tag 7" entry and is
        // rejected as a duplicate.
        val x7 = XrpAddress.xAddress(XrpAddress.accountIdOf(xrp)!!, 7)
        assertEquals(setOf(DUPLICATE), rejected(AddressBookDraft("X", Networks.XRP, x7)).errors)
        // An empty name and an EVM address on Bitcoin give both errors at once, and
        // `detectedNetwork` reports Ethereum.
        val wrongNetwork = rejected(AddressBookDraft("", Networks.BITCOIN, eth))
        assertEquals(setOf(NAME_EMPTY, ADDRESS_INVALID) to Networks.ETHEREUM, wrongNetwork.errors to wrongNetwork.detectedNetwork)
        assertEquals(setOf(MEMO_INVALID), rejected(AddressBookDraft("A", Networks.XRP, xrp, memo = "x")).errors)
    }

    @Test fun flagsLookalikesButNotTheSameAccount() = runTest {
        saved(AddressBookDraft("Alice", Networks.ETHEREUM, eth))
        saved(AddressBookDraft("Carol", Networks.BITCOIN, btc))
        saved(AddressBookDraft("Dave", Networks.TON, ton))
        // An address keeping the saved one's opening and closing characters but not its middle is
        // flagged, even on BSC. The Bitcoin probe also differs in the character right after "bc1"
        // and is still flagged.
        assertEquals(listOf("Alice"), book.lookalikes(Networks.BSC, "0x9858" + "0".repeat(32) + "da94").map { it.name })
        assertEquals(listOf("Carol"), book.lookalikes(Networks.BITCOIN, "bc1pcr8t" + "q".repeat(30) + "6fyu").map { it.name })
        // The same account written another way, in lowercase or in TON's bounceable form, is not
        // reported as a lookalike.
        assertEquals(emptyList<Any>(), book.lookalikes(Networks.ETHEREUM, eth.lowercase()))
        assertEquals(emptyList<Any>(), book.lookalikes(Networks.TON, TonAddress.parseOrNull(ton)!!.bounceable))
    }

    @Test fun aBookItCannotReadIsNotOverwritten() = runTest {
        saved(AddressBookDraft("Alice", Networks.BITCOIN, btc))
        // Renaming the stored field makes the book unreadable. `add` must then fail, and the
        // stored bytes must stay exactly as they were.
        val damaged = String(store.read("address_book")!!).replace("createdAtMillis", "created")
        store.write("address_book", damaged.toByteArray())
        val reopened = AddressBook(store)
        assertTrue(runCatching { reopened.add(AddressBookDraft("Bob", Networks.ETHEREUM, eth)) }.isFailure)
        assertEquals(damaged, String(store.read("address_book")!!))
    }
}
