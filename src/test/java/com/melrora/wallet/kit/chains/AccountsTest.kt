/*
 * Derives accounts for every configured network from one fixed mnemonic and checks the derived
 * addresses against fixed values and against AddressValidator. It also checks that
 * detectAddressNetwork maps an address back to its network. The last test checks that NetworkTable
 * parsing keeps the same networks when `l1DataFee` is null.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.chains.AddressError.*
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.data.SharedData
import com.melrora.wallet.kit.service.detectAddressNetwork
import org.junit.Assert.*
import org.junit.Test

class AccountsTest {
    private val accounts = AccountDerivation.deriveAccounts(Mnemonic.fromEntropy(ByteArray(16))) // abandon ×11 about
    private val eth = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
    /**
     * This keeps the first network of each ChainFamily in Networks.all order, one per family.
     */
    private val families = Networks.all.distinctBy { it.family }
    private fun check(network: Network, address: String) = AddressValidator.validate(network, address)
    /**
     * The last character becomes 'q', or 'p' if it already was 'q', so the result always differs
     * from the input in exactly one place.
     */
    private fun bad(address: String) = address.dropLast(1) + if (address.last() == 'q') 'p' else 'q'

    @Test fun derivesEveryNetwork() {
        // The accounts come back in the same order as Networks.all.
        assertEquals(Networks.all, accounts.accounts.map { it.network })
        // Every EVM network shares one expected address.
        val known = Networks.evm.associateWith { eth } + mapOf(
            Networks.BITCOIN to "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu",
            Networks.LITECOIN to "ltc1qjmxnz78nmc8nq77wuxh25n2es7rzm5c2rkk4wh",
            Networks.DOGECOIN to "DBus3bamQjgJULBJtYXpEzDWQRwF5iwxgC",
            Networks.XRP to "rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3",
            Networks.SOLANA to "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk",
        )
        known.forEach { (network, address) -> assertEquals(address, accounts[network].address) }
        Networks.all.forEach { assertTrue(it.id, check(it, accounts[it].address) is AddressValidation.Valid) }
        assertTrue(accounts[Networks.TON].address.startsWith("UQ")) // V4R2, non-bounceable
    }

    @Test fun rejectsPerFamily() {
        // Changing the last character is expected to fail the checksum in every family except EVM
        // and Solana; EVM's checksum is tested below by changing letter case.
        families.filterNot { it.family == ChainFamily.EVM || it.family == ChainFamily.SOLANA }
            .forEach { assertEquals(it.id, AddressValidation.Invalid(CHECKSUM), check(it, bad(accounts[it].address))) }
        // Lower-casing one letter breaks the mixed-case checksum, while an all-lowercase address
        // with padding is accepted and returned in checksummed form.
        assertEquals(AddressValidation.Invalid(CHECKSUM), check(Networks.ETHEREUM, eth.replace("EfFD", "efFD")))
        assertEquals(AddressValidation.Valid(eth), check(Networks.ETHEREUM, " ${eth.lowercase()} "))
        val testnet = "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx" // BIP-173
        // A correctly encoded testnet address is reported as WRONG_NETWORK, not as CHECKSUM.
        assertEquals(AddressValidation.Invalid(WRONG_NETWORK), check(Networks.BITCOIN, testnet))
    }

    @Test fun detectsTheNetworkOfEachFamily() {
        families.forEach { assertEquals(it, detectAddressNetwork(accounts[it].address)) }
        // With Ethereum excluded, the same EVM address resolves to BSC.
        assertEquals(Networks.BSC, detectAddressNetwork(eth, except = Networks.ETHEREUM))
        assertNull(detectAddressNetwork(bad(accounts[Networks.BITCOIN].address)))
    }

    @Test fun aNullL1DataFeeKeepsEveryNetwork() {
        val text = SharedData.text("networks.json")
        // The replacement turns each `l1DataFee` object of that kind into null, and the inequality
        // check below proves that at least one was replaced.
        val nulled = Regex("\"l1DataFee\": \\{\\s*\"kind\": \"included-in-gas-estimate\"\\s*\\}").replace(text, "\"l1DataFee\": null")
        assertNotEquals(text, nulled)
        // Both parses must yield the same network ids in the same order.
        assertEquals(NetworkTable.parse(text).map { it.first.id }, NetworkTable.parse(nulled).map { it.first.id })
    }
}
