package gate

/**
 * Sequence number of a sent ticket, 0..255; it goes out as one byte.
 */
typealias SendId = Int
