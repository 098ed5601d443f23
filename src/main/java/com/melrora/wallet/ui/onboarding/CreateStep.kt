/*
 * Lists the steps a CreateWalletUiState can be on, defaulting to INTRO.
 */
package com.melrora.wallet.ui.onboarding

enum class CreateStep { INTRO, PHRASE, VERIFY }
