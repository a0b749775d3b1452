/*
 * Robolectric shadow (host side, not part of the app): Robolectric's resolver calls a provider's
 * five-argument query, which DocumentsProvider makes final and throws from; this hands it to the
 * Bundle form that DocumentsProvider implements, as the device's resolver does.
 */
package com.brarinex.app.stubs

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProviderQuery {
    @RealObject
    private lateinit var real: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}
