package com.melrora.wallet.kit.format

/**
 * Readable presentation of a public address, for display only; input cleaning ([clean]) does
 * no validation. Group separators are not part of the address itself.
 */
public object AddressFormatter {
    /**
     * Renders in fixed [groupSize] blocks separated by a plain ASCII space, so
     * `clean(group(a)) == a`.
     */
    public fun group(address: String, groupSize: Int = 4): String =
        address.chunked(groupSize).joinToString(" ")

    /** Head, middle and tail of an address as produced by [split]. */
    public data class Parts(val head: String, val middle: String, val tail: String)

    /** For emphasized head/middle/tail rendering: first/last [emphasized] chars stand apart. */
    public fun split(address: String, emphasized: Int = 6): Parts = when {
        // Up to twice [emphasized] chars (12 with the default 6), head and tail would overlap, so
        // the whole address goes into head, and middle and tail stay empty.
        address.length <= emphasized * 2 -> Parts(address, "", "")
        else -> Parts(
            head = address.take(emphasized),
            middle = address.substring(emphasized, address.length - emphasized),
            tail = address.takeLast(emphasized),
        )
    }

    /** Middle-ellipsis shortening (display-only) for list rows. */
    public fun shorten(address: String, head: Int = 6, tail: Int = 5): String =
        if (address.length <= head + tail + 1) address
        else address.take(head) + "\u2026" + address.takeLast(tail)

    /**
     * Input-side cleaning for pasted addresses: strips whitespace, zero-width characters, the BOM
     * and no-break spaces only. No hex or checksum validation.
     */
    public fun clean(pasted: String): String = pasted.filterNot { ch ->
        ch.isWhitespace() ||
            ch == '\u200B' || ch == '\u200C' || ch == '\u200D' || ch == '\uFEFF' || ch == '\u00A0'
    }
}
