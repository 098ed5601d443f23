/*
 * Lists the send flow's navigation steps, including a return to the amount step.
 */
package com.melrora.wallet.ui.send

enum class SendNavigation { TO_AMOUNT, TO_REVIEW, TO_RESULT, BACK_TO_AMOUNT }
