package com.melrora.wallet.ui.components

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class QrScannerCameraDisposable(
    private val providerRef: Ref.ObjectRef<ProcessCameraProvider?>,
    private val cameraState: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The provider may still be null here; camera state is cleared either way.
        providerRef.element?.unbindAll()
        cameraState.value = null
    }
}
