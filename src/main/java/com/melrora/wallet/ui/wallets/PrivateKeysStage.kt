/*
 * Enumerates the five possible stages of the private-keys display.
 */
package com.melrora.wallet.ui.wallets

enum class PrivateKeysStage { AUTH, WARNING, LOADING, LIST, ERROR }
