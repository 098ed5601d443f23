package com.melrora.wallet.kit.assets

/** Por qué el texto de contrato que escribió el usuario no puede agregarse a la red elegida. */
enum class CustomTokenInputError {
    /** No se escribió ningún contrato. */
    EMPTY,

    /** No tiene el formato de dirección de contrato de ese ecosistema. */
    INVALID_ADDRESS,

    /** Es una dirección válida, pero de otra red; la pista la trae [CustomTokenInput.Invalid.detectedNetwork]. */
    OTHER_NETWORK,

    /** Es la dirección de la propia red (su token nativo). */
    OWN_ADDRESS,

    /** Es un activo del catálogo built-in. */
    IN_CATALOG,

    /** Ya fue importado antes; [CustomTokenInput.Invalid.existing] trae el activo con el que se encuentra. */
    ALREADY_ADDED,

    /** La red elegida no es soportada. */
    UNSUPPORTED_NETWORK,
}
