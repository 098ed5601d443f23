package com.melrora.wallet.kit.encoding

/** Malformed protobuf input, or a field read as the wrong wire type. */
class ProtobufException(message: String) : Exception(message)
