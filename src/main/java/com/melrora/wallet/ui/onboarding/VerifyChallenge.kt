package com.melrora.wallet.ui.onboarding

import com.melrora.wallet.kit.crypto.Bip39
import java.util.Random

/**
 * A single backup check: which (1-based) [position] of the mnemonic to confirm and the few word
 * [choices] to pick from — the true word plus random decoys, shuffled so the answer isn't obvious.
 */
data class VerifyChallenge(val position: Int, val choices: List<String>) {
    companion object {
        /**
         * Picks [count] distinct positions in [words] and builds a challenge for each: the true
         * word at its position plus three decoys drawn from the BIP-39 wordlist.
         */
        fun build(
            words: List<String>,
            random: Random,
            count: Int = 3,
        ): List<VerifyChallenge> {
            val positions = mutableSetOf<Int>()
            // Capped at words.size, or the loop would never end; empty words gives an empty list.
            while (positions.size < count.coerceAtMost(words.size)) {
                positions += random.nextInt(words.size)
            }
            // Sorted so challenges follow mnemonic order.
            return positions.sorted().map { index ->
                val truth = words[index]
                val decoys = linkedSetOf<String>()
                while (decoys.size < 3) {
                    // Mnemonic words are rejected and duplicates dropped, so the four choices stay
                    // distinct.
                    decoys += Bip39.wordlist[random.nextInt(Bip39.wordlist.size)]
                        .takeIf { it !in words } ?: continue
                }
                VerifyChallenge(
                    position = index + 1,
                    choices = (decoys + truth).toMutableList().apply { shuffle(random) },
                )
            }
        }
    }
}
