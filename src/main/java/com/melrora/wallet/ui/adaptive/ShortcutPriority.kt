/*
 * Priority follows declaration order, so DETAIL beats LIST and LIST beats SHELL.
 */
package com.melrora.wallet.ui.adaptive

enum class ShortcutPriority { SHELL, LIST, DETAIL }
