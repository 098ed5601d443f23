package com.melrora.wallet.ui.send

/** Gönderim akışının aşaması. */
enum class SendPhase { EDITING, PREPARING, REVIEW, SIGNING, BROADCASTING, DONE }
