/*
 * Adapts SettingsViewModel to a (Boolean) -> Unit callback that forwards to setDynamicColor.
 */
package com.melrora.wallet.ui.settings

/** Bound reference to [SettingsViewModel.setDynamicColor]. */
internal class SettingsDynamicColorReference(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.setDynamicColor(enabled)
}
