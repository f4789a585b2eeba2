package com.zalnoria.app

private const val PREFERENCES_NAME = "settings"

private const val BACKEND_PREFERENCE_KEY = "backend"

/**
 * Upper bound on stored history entries.
 */
private const val MAX_HISTORY_ENTRIES = 20

private const val CONVERSION_RUNS_DIRECTORY = "conversion-runs"
