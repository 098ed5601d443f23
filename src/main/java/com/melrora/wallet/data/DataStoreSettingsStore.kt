package com.melrora.wallet.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.security.Appearance
import com.melrora.wallet.kit.security.AutoLock
import com.melrora.wallet.kit.security.SettingsStore
import com.melrora.wallet.kit.security.WalletSettings
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The Preferences DataStore file that holds every user setting — fiat, auto-lock,
 * appearance, dynamic colour, the biometric switches, and the balance-hide switch.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "settings")

/**
 * [SettingsStore] for the Android wallet, backed by **Preferences DataStore**.
 *
 * A read that fails with an IOException is handled by emitting empty [Preferences], from which
 * every field falls back to its [WalletSettings] default; any other failure is rethrown.
 */
class DataStoreSettingsStore(context: Context) : SettingsStore {
    // The application context keeps the store from holding an Activity.
    private val store = context.applicationContext.settingsDataStore

    // DataStore emits after every edit; this suppresses re-emission when the mapped settings are
    // equal.
    override val settings: Flow<WalletSettings> = store.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { it.toSettings() }
        .distinctUntilChanged()

    override suspend fun update(transform: (WalletSettings) -> WalletSettings) {
        // edit serialises with other writes and passes the current stored values, so the transform
        // always sees the latest settings and concurrent updates are not lost.
        store.edit { prefs -> prefs.write(transform(prefs.toSettings())) }
    }

    override suspend fun clear() {
        // With every key removed, the next read yields all defaults.
        store.edit { it.clear() }
    }

    // Each field independently falls back to the WalletSettings default when its key is
    // missing or names an enum or fiat code this build doesn't know — lenient, never throws.
    private fun Preferences.toSettings(): WalletSettings {
        val defaults = WalletSettings()
        return WalletSettings(
            fiatCurrency = this[FIAT]?.let { FiatCurrency.fromCode(it) } ?: defaults.fiatCurrency,
            autoLock = this[AUTO_LOCK]?.let { s -> AutoLock.entries.firstOrNull { it.name == s } }
                ?: defaults.autoLock,
            appearance = this[APPEARANCE]?.let { s -> Appearance.entries.firstOrNull { it.name == s } }
                ?: defaults.appearance,
            dynamicColor = this[DYNAMIC_COLOR] ?: defaults.dynamicColor,
            biometricsEnabled = this[BIOMETRICS] ?: defaults.biometricsEnabled,
            biometricsInvalidated = this[BIOMETRICS_INVALIDATED] ?: defaults.biometricsInvalidated,
            hideBalances = this[HIDE_BALANCES] ?: defaults.hideBalances,
        )
    }

    // Every key is written on each update, so a stored value this build couldn't parse is replaced
    // by the default it was read as.
    private fun MutablePreferences.write(settings: WalletSettings) {
        this[FIAT] = settings.fiatCurrency.code
        // Enum constants are stored by name, so renaming a constant makes stored values read back
        // as the default.
        this[AUTO_LOCK] = settings.autoLock.name
        this[APPEARANCE] = settings.appearance.name
        this[DYNAMIC_COLOR] = settings.dynamicColor
        this[BIOMETRICS] = settings.biometricsEnabled
        this[BIOMETRICS_INVALIDATED] = settings.biometricsInvalidated
        this[HIDE_BALANCES] = settings.hideBalances
    }

    private companion object {
        /**
         * These key names are what is on disk; renaming one drops that saved setting back to its
         * default.
         */
        val FIAT = stringPreferencesKey("fiat_currency")
        val AUTO_LOCK = stringPreferencesKey("auto_lock")
        val APPEARANCE = stringPreferencesKey("appearance")
        val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        val BIOMETRICS = booleanPreferencesKey("biometrics_enabled")
        val BIOMETRICS_INVALIDATED = booleanPreferencesKey("biometrics_invalidated")
        val HIDE_BALANCES = booleanPreferencesKey("hide_balances")
    }
}
