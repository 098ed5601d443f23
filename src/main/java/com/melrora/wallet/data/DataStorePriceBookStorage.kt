/*
 * Keeps one price book string under a single key in an app-wide preferences DataStore, taking one
 * snapshot on read and changing it through edit transactions.
 */
package com.melrora.wallet.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.melrora.wallet.kit.service.PriceBookStorage

import java.io.IOException

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one store per process for this name, so every instance shares the same file.
 */
private val Context.pricesDataStore by preferencesDataStore(name = "prices")

/** [PriceBookStorage] keeping the price book string in the "prices" preferences store. */
class DataStorePriceBookStorage(context: Context) : PriceBookStorage {

    private val store = context.applicationContext.pricesDataStore

    // An unreadable store counts as empty; other failures propagate.
    override suspend fun read(): String? =
        store.data
            .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
            .first()[KEY]

    override suspend fun write(value: String) {
        store.edit { it[KEY] = value }
    }

    override suspend fun clear() {
        // Wipes every key in the "prices" store, not only KEY.
        store.edit { it.clear() }
    }

    private companion object {
        val KEY = stringPreferencesKey("price_book")
    }
}
