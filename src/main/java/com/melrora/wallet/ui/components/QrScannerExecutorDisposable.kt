package com.melrora.wallet.ui.components

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

private class QrScannerExecutorDisposable(
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets queued analysis tasks finish but accepts no new ones.
        analysisExecutor.shutdown()
    }
}
