/*
 * A ContentProvider for tests that keeps every inserted row, in insertion order, in maps on the
 * companion, so all instances and the tests share one store. Each insert gets its own temp file,
 * which openFile opens in the requested mode. update merges values into an existing row, delete
 * drops the row and leaves its file entry, and query and getType return null.
 */
package com.qualano.alessio.topwallpapers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The device's media store for tests: each inserted row keeps its values and a file of its own.
 */
class FakeMediaStore : ContentProvider() {
    companion object {
        /**
         * Companion state persists across tests until it is cleared explicitly.
         */
        val rows = LinkedHashMap<Uri, ContentValues>()
        val files = HashMap<Uri, File>()
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The new id is the row count plus one: with two rows already stored, the next insert is
        // the given URI with /3 appended.
        val row = Uri.withAppendedPath(uri, (rows.size + 1).toString())
        // The values are copied, so later changes by the caller do not alter the stored row.
        rows[row] = ContentValues(values)
        files[row] = File.createTempFile("media", null)
        return row
    }

    /**
     * getValue throws for a URI that was never inserted.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // The values are merged into the stored row, and 1 is returned whatever the selection is;
        // an unknown URI throws.
        rows.getValue(uri).putAll(values)
        return 1
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null

    /**
     * Only the row is removed; its entry in files stays.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(uri) != null) 1 else 0

    override fun getType(uri: Uri): String? = null
}
