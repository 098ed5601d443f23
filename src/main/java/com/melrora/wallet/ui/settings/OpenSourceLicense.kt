package com.melrora.wallet.ui.settings

import androidx.annotation.RawRes
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.MelroraLinks

/**
 * The open-source software shipped in the APK with its licence. The licence text is either bundled
 * as a raw resource ([text]) or linked to ([url]).
 */
enum class OpenSourceLicense(
    val component: String,
    val license: String,
    @RawRes val text: Int?,
    val url: String? = null,
) {
    ONEST("Onest", "SIL Open Font License 1.1", R.raw.onest_ofl),
    /**
     * This is the only entry with no bundled text, so url is its sole source for the licence.
     */
    CURRENCY_ICONS("cryptocurrency-icons", "CC0 1.0 Universal", text = null, MelroraLinks.CC0),
    BOUNCY_CASTLE("Bouncy Castle", "MIT License", R.raw.license_bouncycastle),
    ZXING("ZXing", "Apache License 2.0", R.raw.license_apache_2_0),
    /**
     * Several entries share the same Apache 2.0 raw file; only their component names differ.
     */
    OKHTTP("OkHttp, Okio", "Apache License 2.0", R.raw.license_apache_2_0),
    ANDROIDX("AndroidX, Jetpack Compose, CameraX", "Apache License 2.0", R.raw.license_apache_2_0),
    MATERIAL_ICONS("Material Symbols", "Apache License 2.0", R.raw.license_apache_2_0),
    KOTLIN("Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache License 2.0", R.raw.license_apache_2_0),
}
