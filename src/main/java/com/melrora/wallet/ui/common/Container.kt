/*
 * Lets composables build view models from the AppContainer supplied through a composition local,
 * without passing the container down through each call.
 */
package com.melrora.wallet.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.melrora.wallet.AppContainer

/**
 * Reading this without a provider above it throws, so screens must be wrapped in one.
 */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> = staticCompositionLocalOf<AppContainer> {
    error("AppContainer not provided")
}

@Composable
inline fun <reified VM : ViewModel> containerViewModel(
    owner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current),
    key: String? = null,
    crossinline create: (AppContainer) -> VM,
): VM {
    val container = LocalAppContainer.current
    // The factory captures the container read during this composition; create runs only when the
    // owner holds no view model yet for this type and key.
    val factory = viewModelFactory {
        initializer { create(container) }
    }
    // Owners with a default factory pass their creation extras on to the initializer, while other
    // owners get empty extras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(owner, key, factory, extras)
}
