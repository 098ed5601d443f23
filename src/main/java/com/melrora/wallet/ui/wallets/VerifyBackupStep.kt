package com.melrora.wallet.ui.wallets

/** Steps of the backup verification flow. */
enum class VerifyBackupStep { INTRO, PHRASE, VERIFY }
