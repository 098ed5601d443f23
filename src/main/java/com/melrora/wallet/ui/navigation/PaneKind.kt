package com.melrora.wallet.ui.navigation

/** Which adaptive pane a screen belongs to. */
enum class PaneKind { LIST, DETAIL, FLOW }
