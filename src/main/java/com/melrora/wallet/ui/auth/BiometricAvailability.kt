package com.melrora.wallet.ui.auth

/** Availability of device authentication, distinguishing simple absence from missing enrolment. */
internal enum class BiometricAvailability { AVAILABLE, NOT_ENROLLED, UNAVAILABLE }
