/*
 * Badge states; declaration order sets the sort order of merged badge lists.
 */
package com.veldevan.mamba.gamification

enum class STATE {
    EARNED, AVAILABLE, IN_PROGRESS
}
