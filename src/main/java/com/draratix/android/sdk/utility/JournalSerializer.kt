/*
 * Reads, writes and deletes one journal as a text file in filesDir, resolving the File from the
 * context on each call. A failed write only logs and returns false, while a failed read is
 * reported as HYPRErrorTypeCacheJournal and returns null, like a missing file, so
 * CacheJournalHelper treats both as an empty journal.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import java.io.File
import java.io.IOException

/**
 * Keeps the journal as the file of the given name in the app's internal storage.
 */
class JournalSerializer(
    private val fileName: String,
    private val clientErrorController: ClientErrorController
) : CacheSerializer {

    private fun file(applicationContext: Context) = File(applicationContext.filesDir, fileName)

    override fun write(applicationContext: Context, data: String): Boolean =
        try {
            file(applicationContext).writeText(data)
            true
        } catch (e: IOException) {
            DraraTixLog.e("Could not write $fileName: $e")
            false
        }

    override fun read(applicationContext: Context): String? {
        val file = file(applicationContext)
        if (!file.exists()) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            clientErrorController.sendClientError(
                type = ErrorType.HYPRErrorTypeCacheJournal,
                message = "Could not read $fileName: $e",
                severity = 4
            )
            null
        }
    }

    /**
     * Returns false when there was no file to delete.
     */
    override fun delete(applicationContext: Context): Boolean = file(applicationContext).delete()
}
