/*
 * Two callbacks through which a diagnostics scanner run reports whether it failed or succeeded.
 */
package com.veldevan.mamba.diagnostics

interface DiagnosticsBLEScannerListener {

    fun onScannerFinishedWithFailure()

    fun onScannerFinishedWithSuccess()

}
