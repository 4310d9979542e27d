/*
 * Pairs one classifier label with its score; the labels are the eight car sides plus
 * NegativeVehicle.
 */
package com.veldevan.common.models

data class ImageClassifierResult(
    val label: ImageClassifierLabel,
    val percentage: Float
) {
    enum class ImageClassifierLabel {
        NegativeVehicle,
        Back,
        BackLeft,
        BackRight,
        Front,
        FrontLeft,
        FrontRight,
        Left,
        Right
    }
}
