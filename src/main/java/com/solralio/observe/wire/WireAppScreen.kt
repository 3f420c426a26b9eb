/*
 * Serializable record of the app screen's width and height in points, plus scale.
 */
package com.solralio.observe.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class WireAppScreen(
    val widthPoints: Float,
    val heightPoints: Float,
    val scale: Float,
)
