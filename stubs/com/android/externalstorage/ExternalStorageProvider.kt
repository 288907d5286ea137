// Stand-in for the system's storage provider, a program of the device that is not here: a
// DocumentsProvider over folders of this machine, whose document ids are absolute paths, with only
// what DocumentFile's fromTreeUri, createFile and opening the new file for writing call. Runs and
// tests register it with Robolectric under AUTHORITY.
package com.android.externalstorage

import android.database.Cursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsProvider
import java.io.File

class ExternalStorageProvider : DocumentsProvider() {
    override fun onCreate() = true

    override fun isChildDocument(parentDocumentId: String, documentId: String) = File(documentId).parent == parentDocumentId

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(parentDocumentId, displayName)
        file.createNewFile()
        return file.path
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * Throws here, unlike the system provider, which returns a cursor of its storage roots.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = throw UnsupportedOperationException()

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = throw UnsupportedOperationException()

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
