/*
 * Returns the File that activity.copyUriToTemp yields for the given URI and extension.
 */
package com.cylelio.im

import android.net.Uri

import java.io.File

class UploadFinanceMediaCopy(private val activity: MainActivity, private val uri: Uri, private val ext: String) {
    operator fun invoke(): File {
        return activity.copyUriToTemp(uri, ext)
    }

}
