package com.melrora.wallet.ui.asset

import com.melrora.wallet.kit.net.PricePoint

/**
 * AssetDetailUiState starts as Loading. Unavailable means no price history exists.
 */
sealed interface ChartState {
    data object Loading : ChartState

    /** No price history is available for the asset. */
    data object Unavailable : ChartState

    data class Loaded(val points: List<PricePoint>) : ChartState
}
