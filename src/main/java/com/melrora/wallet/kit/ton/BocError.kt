/*
 * Separates structural parse failures from a checksum mismatch.
 */
package com.melrora.wallet.kit.ton

enum class BocError { FORMAT, CHECKSUM }
