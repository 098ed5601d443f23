package com.melrora.wallet.session

/** Where the onboarding flow begins. */
enum class OnboardingStart { WELCOME, PASSCODE }
