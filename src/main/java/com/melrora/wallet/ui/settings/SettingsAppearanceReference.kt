/*
 * Lets a SettingsViewModel be passed wherever an (Appearance) -> Unit callback is expected.
 */
package com.melrora.wallet.ui.settings

import com.melrora.wallet.kit.security.Appearance

/** Bound reference to [SettingsViewModel.setAppearance]. */
internal class SettingsAppearanceReference(
    private val receiver: SettingsViewModel,
) : (Appearance) -> Unit {
    /**
     * Each call launches a store update.
     */
    override fun invoke(appearance: Appearance) = receiver.setAppearance(appearance)
}
