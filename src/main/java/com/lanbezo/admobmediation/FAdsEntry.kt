/*
 * Plain holder of one tap-blocking zone: its key, the networks it covers, and four edges, each
 * pairing an anchor with a pixel offset.
 */
package com.lanbezo.admobmediation

/**
 * A banner zone where taps are swallowed for the listed networks ("all" for every network).
 * Each edge is an offset in pixels from an anchor ("left"/"right", "top"/"bottom").
 */
class FAdsEntry(
    private val zoneKey: String,
    private val networks: List<String>,
    private val startX: Edge,
    private val endX: Edge,
    private val startY: Edge,
    private val endY: Edge,
) {
    /**
     * e.g. Edge("right", 20f) is an offset of 20 pixels from the right anchor.
     */
    class Edge(private val anchor: String, private val offset: Float) {
        fun anchor(): String = anchor
        fun offset(): Float = offset
    }

    fun zoneKey(): String = zoneKey
    fun networks(): List<String> = networks
    fun startX(): Edge = startX
    fun endX(): Edge = endX
    fun startY(): Edge = startY
    fun endY(): Edge = endY
}
