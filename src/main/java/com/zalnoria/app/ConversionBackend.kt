/*
 * Describes each selectable conversion engine: a display label, optional string resources, and the
 * lowercase extensions it reads and writes, which the service checks before any conversion starts.
 */
package com.zalnoria.app

import androidx.annotation.StringRes

enum class ConversionBackend(
    val label: String,
    @param:StringRes val labelRes: Int = 0,
    @param:StringRes val descRes: Int = 0,
) {
    AUTO(
        "Auto",
        R.string.backend_auto_label,
        R.string.backend_auto_desc,
    ),
    CALIBRE(
        "Calibre",
        R.string.backend_calibre_label,
        R.string.backend_calibre_desc,
    ),
    BOKO(
        "boko",
        R.string.backend_boko_label,
        R.string.backend_boko_desc,
    );

    val inputFormats: Set<String>
        get() = when (this) {
            // AUTO reads anything either engine reads, since it can pass a book through boko
            // before calibre.
            AUTO -> CALIBRE.inputFormats + BOKO.inputFormats
            CALIBRE -> setOf(
                "epub", "mobi", "azw3", "docx", "odt", "fb2", "html", "htmlz",
                "lrf", "pdb", "rtf", "txt", "md", "markdown", "pdf",
            )
            BOKO -> setOf("epub", "azw3", "mobi", "kfx")
        }

    val outputFormats: List<String>
        get() = when (this) {
            // This is the same set as the CALIBRE and BOKO lists combined, so keep it in step with
            // them.
            AUTO -> listOf("epub", "kfx", "mobi", "azw3", "docx", "fb2", "htmlz", "lrf", "md", "txt", "txtz")
            CALIBRE -> listOf("epub", "mobi", "azw3", "docx", "fb2", "htmlz", "lrf", "txt", "txtz")
            BOKO -> listOf("epub", "kfx", "azw3", "md")
        }
}
