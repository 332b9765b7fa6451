package io.bidmachine.util

/**
 * A log tag, kept as its own type so a tag cannot be passed where a message is expected.
 */
internal class Tag(val value: String)
