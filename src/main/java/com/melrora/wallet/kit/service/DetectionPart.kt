/*
 * Pairs a list of detected tokens with a single completion flag.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.DetectedToken

class DetectionPart(
    val found: List<DetectedToken>,
    val complete: Boolean
)
