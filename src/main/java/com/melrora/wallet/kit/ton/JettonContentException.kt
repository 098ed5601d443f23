/*
 * An Exception subtype that carries only a message string.
 */
package com.melrora.wallet.kit.ton

class JettonContentException(message: String) : Exception(message)
