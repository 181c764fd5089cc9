package com.tallerel.intercom.common.fileUtil

import android.content.Context
import android.net.Uri
import java.io.File

object FileUtil {
    /**
     * Copies the content behind uri into a file of the app's cache, so it can be read as a File.
     */
    fun from(context: Context, uri: Uri): File {
        val file = File.createTempFile("picked", ".jpg", context.cacheDir)
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
