package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.ui.theme.MelroraTheme

/** Localized label for a [FeeTier]. */
fun feeTierRes(tier: FeeTier): Int = when (tier) {
  // The when is exhaustive, so a new FeeTier entry will not compile until it has a label here.
  FeeTier.SLOW -> R.string.fee_tier_slow
  FeeTier.NORMAL -> R.string.fee_tier_normal
  FeeTier.FAST -> R.string.fee_tier_fast
}

/**
 * The shared single-choice Slow/Normal/Fast fee selector: a Material 3 segmented-button row
 * showing the given [tiers]. [descriptions] maps a tier to an already-built screen-reader
 * string for its button.
 *
 * Optionally a "Custom" segment is appended when [onCustom] is non-null. [customSelected] is
 * independent of [selected]: while it is set, no fixed tier shows as selected. [customDescription]
 * is an optional already-built screen-reader label for the Custom segment, mirroring
 * [descriptions]' role for the fixed tiers.
 */
@Composable
fun FeeTierSegmentedButton(
  tiers: List<FeeTier>,
  selected: FeeTier,
  onSelect: (FeeTier) -> Unit,
  modifier: Modifier = Modifier,
  descriptions: Map<FeeTier, String> = emptyMap(),
  enabled: Boolean = true,
  customSelected: Boolean = false,
  onCustom: (() -> Unit)? = null,
  customDescription: String? = null,
) {
  // Counting the Custom segment here shapes every fixed tier as an inner segment, so the last
  // fixed tier gets square trailing corners when Custom follows it.
  val segmentCount = tiers.size + if (onCustom != null) 1 else 0
  // This depends only on whether onCustom was passed, not on enabled or customSelected.
  val customEnabled = onCustom != null
  SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
    tiers.forEachIndexed { index, tier ->
      val description = descriptions[tier]
      // While customSelected is true, no fixed tier shows as selected, even the one equal to
      // selected.
      val isSelected = tier == selected && !customSelected
      SegmentedButton(
        selected = isSelected,
        onClick = { onSelect(tier) },
        shape = SegmentedButtonDefaults.itemShape(index, segmentCount),
        // Only set a content description when the caller supplied one, so an unlabeled
        // caller keeps the default text behavior.
        modifier = if (description != null) {
          // This description replaces the visible tier label for screen readers.
          Modifier.semantics { contentDescription = description }
        } else {
          Modifier
        },
        enabled = enabled,
        // A leading checkmark when selected; dropped when the Custom segment is present.
        icon = { if (!customEnabled) SegmentedButtonDefaults.Icon(active = isSelected) },
        label = {
          Text(
            text = stringResource(feeTierRes(tier)),
            textAlign = TextAlign.Center,
          )
        },
      )
    }
    if (onCustom != null) {
      // The Custom segment always takes the final shape index, segmentCount - 1, after every fixed
      // tier.
      SegmentedButton(
        selected = customSelected,
        onClick = onCustom,
        shape = SegmentedButtonDefaults.itemShape(segmentCount - 1, segmentCount),
        // Test tag so an instrumented test can tap the Custom segment without depending on
        // its localized label.
        modifier = Modifier
          .testTag("fee_custom")
          .then(
            if (customDescription != null) {
              Modifier.semantics { contentDescription = customDescription }
            } else {
              Modifier
            }
          ),
        enabled = enabled,
        icon = {},
        label = { Text(text = stringResource(R.string.fee_tier_custom), textAlign = TextAlign.Center) },
      )
    }
  }
}

@Preview(showBackground = true)
@Composable
private fun FeeTierPreview() {
  MelroraTheme {
    // The preview passes no onCustom, so it shows only the fixed tiers, each with its checkmark
    // icon.
    FeeTierSegmentedButton(
      tiers = FeeTier.entries,
      selected = FeeTier.NORMAL,
      onSelect = {},
    )
  }
}
