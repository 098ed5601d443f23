package com.melrora.wallet.ui.common

/** Links to pages outside the app, opened in the system browser. */
object MelroraLinks {
    /** The project's site. */
    const val SITE = "https://app.example"

    /** The site's bare host, shown as the link's label. */
    const val SITE_LABEL = "app.example"

    /** Support page. */
    const val SUPPORT = "$SITE"

    /** Where bug reports are sent. */
    const val BUG_REPORT = "$SITE"

    /** Creative Commons CC0 1.0 deed — public domain dedication. */
    const val CC0 = "https://creativecommons.org/publicdomain/zero/1.0/"
}
