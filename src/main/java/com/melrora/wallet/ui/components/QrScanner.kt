package com.melrora.wallet.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlashlightOff
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.NoPhotography
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.openAppDetailsSettings
import com.melrora.wallet.ui.theme.MelroraTheme
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * Inline QR scanner: a live CameraX preview analysed by [QrAnalyzer], plus an "import from photo"
 * fallback. When the camera can't run (no camera hardware, binding failed, or permission denied) it
 * shows a message with a "choose image" button, plus settings/retry actions when permission was
 * denied.
 *
 * [onScanned] receives the decoded text. When a picked image yields several codes, a dialog is
 * shown before the first one is used.
 */
@Composable
fun QrScanner(
    onScanned: (String) -> Unit,
    snackbar: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Wrapped so the image-picker callback and the dialog, both created once, always call the
    // latest onScanned instead of the one from first composition.
    val currentOnScanned = rememberUpdatedState(onScanned)

    // ── "import from photo" decode
    var decoding by remember { mutableStateOf(false) }
    /** When several QR codes are recognised in a picked image, holds the first one for the disambiguation dialog. */
    val severalFirst = rememberSaveable { mutableStateOf<String?>(null) }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the scrim and the disabled choose buttons appear in
        // the same frame the picker returns.
        decoding = true
        scope.launch {
            decoding = true
            try {
                // Decoding runs off the main thread; the state writes after it resume on the
                // composition scope's thread.
                val hits = withContext(Dispatchers.Default) { decodeScannedQrStrings(context, uri) }
                // Zero codes shows the failure snackbar, exactly one is delivered at once, and two
                // or more open the dialog holding only the first.
                when (hits.size) {
                    0 -> snackbar.showSnackbar(resources.getString(R.string.send_scan_image_no_qr))
                    1 -> currentOnScanned.value(hits[0])
                    else -> severalFirst.value = hits.first()
                }
            } catch (_: Exception) {
                // Any decode exception gets the same message as "no code found".
                snackbar.showSnackbar(resources.getString(R.string.send_scan_image_no_qr))
            } finally {
                // Also runs on cancellation, so the scrim never stays up after the scope is gone.
                decoding = false
            }
        }
    }
    // Keyed on the launcher so the lambda keeps its identity across recompositions.
    val chooseImage = remember(imagePicker) {
        { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }

    // ── live in-app camera ────────────────────────────────────────
    // The live preview runs only when a camera is present and CAMERA is granted; otherwise, or when
    // binding fails, the pick-from-gallery fallback is shown.
    val hasCamera = remember {
        // Checked once per composition; hardware doesn't change at runtime.
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Re-checked on every resume by LifecycleResumeEffect below.
    var hasCameraPermission by remember { mutableStateOf(isCameraGranted(context)) }
    /** True after the permission request was refused, until the permission is granted. */
    var permissionDenied by remember { mutableStateOf(false) }
    // Set only when binding throws, and nothing here resets it, so the fallback stays for this
    // composition.
    var cameraUnavailable by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasCameraPermission = granted
        // A refusal switches to the denied message with settings and retry actions.
        permissionDenied = !granted
    }
    // Ask once on first composition if a camera exists and the permission isn't granted yet.
    LaunchedEffect(Unit) {
        // Only asked automatically once; later requests come only from the retry action.
        if (hasCamera && !hasCameraPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // Re-sync the permission state whenever the screen returns to RESUMED (e.g. coming back from
    // system Settings after granting) so the live preview shows without re-asking.
    LifecycleResumeEffect(Unit) {
        // Permission can change in Settings while paused, so the launcher result alone is not
        // enough.
        hasCameraPermission = isCameraGranted(context)
        if (hasCameraPermission) permissionDenied = false
        // Nothing to release on pause.
        onPauseOrDispose { }
    }

    Box(modifier.fillMaxSize()) {
        // Order matters: missing or failed camera wins over any permission state, granted beats
        // denied, and denied beats the still-pending hint.
        when {
            !hasCamera || cameraUnavailable -> {
                ScannerMessage(
                    title = null,
                    body = stringResource(R.string.send_scan_unavailable),
                    noCamera = true,
                    onChooseImage = chooseImage,
                    decoding = decoding,
                )
            }
            hasCameraPermission -> {
                ScannerPreview(
                    onScanned = { text ->
                        // Ignore live results while a photo decodes or the several-codes dialog is open.
                        if (!decoding && severalFirst.value == null) onScanned(text)
                    },
                    onCameraFailed = { cameraUnavailable = true },
                    onChooseImage = chooseImage,
                    decoding = decoding,
                )
            }
            permissionDenied -> {
                ScannerMessage(
                    title = stringResource(R.string.send_scan_camera_denied_title),
                    body = stringResource(R.string.send_scan_camera_denied_body),
                    noCamera = false,
                    onChooseImage = chooseImage,
                    decoding = decoding,
                    primary = stringResource(R.string.common_open_settings) to
                        remember(context) { { openAppDetailsSettings(context) } },
                    secondary = stringResource(R.string.common_retry) to
                        remember(permissionLauncher) {
                            { permissionLauncher.launch(Manifest.permission.CAMERA) }
                        },
                )
            }
            else -> {
                // Permission not yet resolved (dialog about to show / just shown).
                ScannerMessage(
                    title = null,
                    body = stringResource(R.string.send_scan_hint),
                    noCamera = false,
                    onChooseImage = chooseImage,
                    decoding = decoding,
                )
            }
        }
        // Placed after the when so it draws above whichever branch is shown.
        if (decoding) {
            // Modal scrim while the photo decodes: swallow taps and announce progress.
            val label = stringResource(R.string.common_loading)
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .pointerInput(Unit) {},
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.semantics {
                        contentDescription = label
                        // Polite, so the loading label is announced without cutting off current
                        // speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                    color = MelroraTheme.brand.accent,
                )
            }
        }
    }

    // Disambiguation dialog when an imported image contains multiple QR codes.
    severalFirst.value?.let { text ->
        AlertDialog(
            onDismissRequest = {
                severalFirst.value = null
                // Default to the first code if the user dismisses.
                currentOnScanned.value(text)
            },
            confirmButton = {
                TextButton(onClick = {
                    severalFirst.value = null
                    currentOnScanned.value(text)
                }) { Text(stringResource(R.string.send_scan_use_first)) }
            },
            text = { Text(stringResource(R.string.send_scan_image_multiple)) },
        )
    }
}

private fun isCameraGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/** Camera preview (back camera, else front) analysed by [QrAnalyzer] on a single background
 * thread; decoded text is forwarded on the main thread. */
@Composable
private fun ScannerPreview(
    onScanned: (String) -> Unit,
    onCameraFailed: () -> Unit,
    onChooseImage: () -> Unit,
    decoding: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnScanned = rememberUpdatedState(onScanned)
    val cameraRef = remember { mutableStateOf<Camera?>(null) }
    var torchOn by remember { mutableStateOf(false) }

    // Remembered so the AndroidView factory and the camera's surface provider share one view
    // across recompositions.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            // COMPATIBLE renders through a TextureView rather than a SurfaceView.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // One thread, so frames are analysed in order and never concurrently.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    // Bind the camera lifecycle. `DisposableEffect(lifecycleOwner)` re-keys on the owner only (not the
    // restartable callbacks), so cleanup runs on owner change/disposal and the session is never rebound
    // mid-flight.
    DisposableEffect(lifecycleOwner) {
        // Asynchronous; the provider is only read in the listener below, after the future
        // completes.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        var boundProvider: ProcessCameraProvider? = null
        // Set on dispose; the listener runs on the main thread, so it sees the flag before binding.
        var disposed = false
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val bindListener = Runnable {
            if (disposed) return@Runnable
            try {
                // Does not block here because the listener runs only after completion; a failed
                // future throws and lands in the catch.
                val provider = providerFuture.get()
                boundProvider = provider
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyser is busy, so results
                // track what the camera sees now.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // Analysis delivers on the background `analysisExecutor`; hop to the main executor
                // before forwarding the decoded text.
                analysis.setAnalyzer(
                    analysisExecutor,
                    QrAnalyzer { text -> mainExecutor.execute { currentOnScanned.value(text) } },
                )
                // Back camera preferred, front otherwise; with neither, binding throws and the
                // fallback shows.
                val selector = if (provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA))
                    CameraSelector.DEFAULT_BACK_CAMERA
                else CameraSelector.DEFAULT_FRONT_CAMERA
                // The provider is process-wide, so use cases left from an earlier binding are
                // cleared before binding these two.
                provider.unbindAll()
                // Publishing the camera enables the torch effect and the flash button.
                cameraRef.value = provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
            } catch (_: Exception) {
                // Any bind failure switches the parent to the "unavailable" message.
                onCameraFailed()
            }
        }
        providerFuture.addListener(bindListener, mainExecutor)
        onDispose {
            disposed = true
            // Unbind by reference rather than calling getInstance() again.
            runCatching { boundProvider?.unbindAll() }
            // Cleared so the flash button hides and the torch effect stops targeting a released
            // camera.
            cameraRef.value = null
        }
    }
    // Shut down the analysis executor exactly once, at final disposal.
    DisposableEffect(Unit) {
        // Separate from the binding effect so a lifecycle-owner change does not shut the executor
        // the next binding still needs.
        onDispose { analysisExecutor.shutdown() }
    }

    // Torch follows the user toggle once a camera is bound.
    LaunchedEffect(cameraRef.value, torchOn) { cameraRef.value?.cameraControl?.enableTorch(torchOn) }
    val viewfinderA11y = stringResource(R.string.a11y_viewfinder)

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = viewfinderA11y },
        )
        Viewfinder(Modifier.fillMaxSize())
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.send_scan_hint),
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledTonalButton(
                    onClick = onChooseImage,
                    enabled = !decoding,
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = Color.White.copy(alpha = 0.2f),
                        contentColor = Color.White,
                    ),
                ) {
                    Icon(
                        Icons.Rounded.PhotoLibrary,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                    )
                    Text(stringResource(R.string.send_scan_choose_photo))
                }
                // The toggle appears only after binding and only if that camera reports a flash
                // unit.
                if (cameraRef.value?.cameraInfo?.hasFlashUnit() == true) {
                    FilledIconToggleButton(
                        checked = torchOn,
                        onCheckedChange = { torchOn = it },
                        colors = IconButtonDefaults.filledIconToggleButtonColors(
                            containerColor = Color.White.copy(alpha = 0.2f),
                            contentColor = Color.White,
                            checkedContainerColor = MelroraTheme.brand.accent,
                            checkedContentColor = MelroraTheme.brand.onAccent,
                        ),
                    ) {
                        // The icon shows the action a tap will take, so "off" is drawn while the
                        // torch is on.
                        Icon(
                            if (torchOn) Icons.Rounded.FlashlightOff else Icons.Rounded.FlashlightOn,
                            contentDescription = stringResource(
                                if (torchOn) R.string.a11y_torch_off else R.string.a11y_torch_on,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** A lime corner-bracket viewfinder over a dimmed scrim with a rounded transparent cut-out. */
@Composable
private fun Viewfinder(modifier: Modifier) {
    val lime = MelroraTheme.brand.accent
    // Offscreen compositing makes BlendMode.Clear erase only this canvas's scrim, leaving the
    // camera preview visible through the hole.
    Canvas(modifier.graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        // Example on 1080 x 1920: frame = 1080 * 0.68 = 734.4.
        val frame = min(size.width, size.height) * 0.68f
        // Same example: x = (1080 - 734.4) / 2 = 172.8, y = 1185.6 / 2.4 = 494, so the frame sits
        // above centre (centred would be 592.8).
        val topLeft = Offset((size.width - frame) / 2f, (size.height - frame) / 2.4f)
        val corner = 28.dp.toPx()
        // Scrim first, then the cut-out clears it; reversing the order leaves no hole.
        drawRect(Color.Black.copy(alpha = 0.55f))
        drawRoundRect(
            color = Color.Transparent,
            topLeft = topLeft,
            size = Size(frame, frame),
            cornerRadius = CornerRadius(corner),
            blendMode = BlendMode.Clear,
        )
        val stroke = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
        // Bracket arm length; 734.4 * 0.18 ≈ 132 in the example above.
        val len = frame * 0.18f
        val l = topLeft.x
        val t = topLeft.y
        val r = l + frame
        val b = t + frame
        // Four brackets, one per corner.
        listOf(
            listOf(Offset(l, t + len), Offset(l, t), Offset(l + len, t)),
            listOf(Offset(r - len, t), Offset(r, t), Offset(r, t + len)),
            listOf(Offset(l, b - len), Offset(l, b), Offset(l + len, b)),
            listOf(Offset(r - len, b), Offset(r, b), Offset(r, b - len)),
        ).forEach { pts ->
            drawLine(lime, pts[0], pts[1], strokeWidth = stroke.width, cap = StrokeCap.Round)
            drawLine(lime, pts[1], pts[2], strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
    }
}

/** Clean empty/error state for the inline scanner: icon + title + body + primary/secondary actions.
 * The "choose image" action is a primary button when there is no other primary action, otherwise a
 * secondary button. */
@Composable
private fun ScannerMessage(
    title: String?,
    body: String,
    noCamera: Boolean,
    onChooseImage: () -> Unit,
    decoding: Boolean,
    primary: Pair<String, () -> Unit>? = null,
    secondary: Pair<String, () -> Unit>? = null,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Without a title the body becomes the title and no separate message is shown.
                EmptyState(
                    icon = if (noCamera) Icons.Rounded.NoPhotography else Icons.Rounded.PhotoCamera,
                    title = title ?: body,
                    body = if (title != null) body else null,
                )
                primary?.let { (label, action) ->
                    PrimaryButton(label, action, Modifier.padding(horizontal = 32.dp))
                }
                val chooseLabel = stringResource(R.string.send_scan_choose_photo)
                val chooseModifier = Modifier.padding(horizontal = 32.dp).padding(top = 8.dp)
                // The choose-image button takes the primary style only when no other primary
                // action is given.
                if (primary == null) {
                    PrimaryButton(
                        text = chooseLabel,
                        onClick = onChooseImage,
                        modifier = chooseModifier,
                        enabled = !decoding,
                        icon = Icons.Rounded.PhotoLibrary,
                    )
                } else {
                    SecondaryButton(
                        text = chooseLabel,
                        onClick = onChooseImage,
                        modifier = chooseModifier,
                        enabled = !decoding,
                        icon = Icons.Rounded.PhotoLibrary,
                    )
                }
                secondary?.let { (label, action) ->
                    LinkButton(label, action, Modifier.padding(top = 8.dp))
                }
            }
        }
    }
}
