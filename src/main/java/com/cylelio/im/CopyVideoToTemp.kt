/*
 * Passes a video URI and extension through to activity.copyUriToTemp.
 */
package com.cylelio.im

import android.net.Uri

import java.io.File

internal fun copyVideoToTemp(activity: MainActivity, uri: Uri, ext: String): File =
    activity.copyUriToTemp(uri, ext)
