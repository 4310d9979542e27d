/*
 * Single-method callback that the adapter passes to every non-header row's bind.
 */
package com.veldevan.mamba.com.scope.mamba.diagnostics.views

fun interface DiagnosticsItemListener {
    fun onFixItClick(item: DiagnosticsItem)
}
