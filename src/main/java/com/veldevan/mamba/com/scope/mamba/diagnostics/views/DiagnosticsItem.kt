/*
 * One diagnostics row: its kind, check result, loading state and optional payload.
 */
package com.veldevan.mamba.com.scope.mamba.diagnostics.views

data class DiagnosticsItem (
    var type: DiagnosticItemType,
    var validationPassed: Boolean,
    var isLoading: Boolean,
    var diagnosticObject: Any? = null
)
