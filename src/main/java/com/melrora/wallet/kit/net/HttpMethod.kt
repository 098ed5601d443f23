/*
 * Names the two request verbs, GET and POST, that an HttpRequest can carry.
 */
package com.melrora.wallet.kit.net

enum class HttpMethod { GET, POST }
