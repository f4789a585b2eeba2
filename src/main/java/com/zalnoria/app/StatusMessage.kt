/*
 * Describes a status as a string resource id, its format arguments and error and success flags. It
 * resolves to text through a Context and round-trips through a Bundle, since fromBundle reads the
 * same keys toBundle writes.
 */
package com.zalnoria.app

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes

data class StatusMessage(
    @StringRes val resourceId: Int = 0,
    val args: List<String> = emptyList(),
    val isError: Boolean = false,
    val isSuccess: Boolean = false
) {

    fun text(context: Context): String {
        // A zero id means no message, so an empty string is returned without a resource lookup.
        if (resourceId == 0) return ""
        return context.getString(resourceId, *args.toTypedArray())
    }

    fun toBundle(): Bundle = Bundle().apply {
        putInt("statusResource", resourceId)
        putStringArrayList("statusArgs", ArrayList(args))
        putBoolean("statusError", isError)
        putBoolean("statusSuccess", isSuccess)
    }

    companion object {
        fun fromBundle(bundle: Bundle): StatusMessage {
            return if (bundle.containsKey("statusResource")) {
                StatusMessage(
                    resourceId = bundle.getInt("statusResource"),
                    args = bundle.getStringArrayList("statusArgs").orEmpty(),
                    isError = bundle.getBoolean("statusError"),
                    isSuccess = bundle.getBoolean("statusSuccess")
                )
            } else {
                // A bundle lacking the resource key yields an error status built from the
                // worker-missing-result string.
                StatusMessage(resourceId = R.string.status_worker_missing_result, isError = true)
            }
        }
    }
}
