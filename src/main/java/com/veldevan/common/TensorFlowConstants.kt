/*
 * Holds shared settings for image classification: asset paths for the labels and model graph,
 * tensor names, image sizes, confidence thresholds and the list of car sides.
 */
package com.veldevan.common

import com.veldevan.common.models.ImageClassifierResult

const val LABELS_FILE_PATH = "file:///android_asset/labels.txt"

const val MODEL_FILE_PATH = "file:///android_asset/Car.pb"

const val MODEL_INPUT_NAME = "input_1"

/**
 * The ":0" suffix picks the first output tensor of that graph operation.
 */
const val MODEL_OUTPUT_NAME = "dense_4/Sigmoid:0"

const val COLOR_CHANNELS = 3

const val IMAGE_SIZE_FOR_MODEL = 224

const val IMAGE_SIZE_FOR_SERVER = 2560

/**
 * Stricter than IMAGE_RECOGNIZED_THRESHOLD (0.95 against 0.9).
 */
const val IMAGE_RECOGNIZED_REPLACE_THRESHOLD = 0.95

const val IMAGE_RECOGNIZED_THRESHOLD = 0.9

const val CAR_SIDES_THRESHOLD = 8

/**
 * Lists every ImageClassifierLabel except NegativeVehicle, so its size, 8, equals
 * CAR_SIDES_THRESHOLD.
 */
val allCarSides = arrayListOf(
    ImageClassifierResult.ImageClassifierLabel.Back,
    ImageClassifierResult.ImageClassifierLabel.BackLeft,
    ImageClassifierResult.ImageClassifierLabel.BackRight,
    ImageClassifierResult.ImageClassifierLabel.Front,
    ImageClassifierResult.ImageClassifierLabel.FrontLeft,
    ImageClassifierResult.ImageClassifierLabel.FrontRight,
    ImageClassifierResult.ImageClassifierLabel.Left,
    ImageClassifierResult.ImageClassifierLabel.Right
)
