/*
 * Data holder for a history record; uris and fileNames default to empty and backend to AUTO unless
 * given.
 */
package com.zalnoria.app

import android.net.Uri

data class HistoryEntry(
    val fileName: String,
    val outputFormat: String,
    val status: StatusMessage,
    val timestamp: Long,
    val uris: List<Uri> = emptyList(),
    val fileNames: List<String> = emptyList(),
    val backend: ConversionBackend = ConversionBackend.AUTO
)
