package com.melrora.wallet.kit.encoding

/** Why a Base58Check decode failed. */
enum class Base58CheckError { FORMAT, CHECKSUM }
