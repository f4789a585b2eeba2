/*
 * Pairs the status shown after a run with the output files produced.
 */
package com.zalnoria.app

import java.io.File

data class ConversionResult(
    val status: StatusMessage,
    val files: List<File> = emptyList(),
)
