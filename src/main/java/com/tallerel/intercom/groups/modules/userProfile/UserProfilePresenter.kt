/*
 * Keeps the image the user picked, compressed into bytes in the background, and sends it with a
 * name and phone number in a profile update for the current session. The update only includes the
 * image if compression has finished and emitted before update is called.
 */
package com.tallerel.intercom.groups.modules.userProfile

import android.content.Context
import android.net.Uri
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.fileUtil.FileUtil
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.constants.GenericDataException
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.size
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class
UserProfilePresenter (
    private val context: Context
) {
    // Holds the latest compressed image bytes. update reads its current value, so the value stays
    // null until a selection has been processed.
    val newImage = BehaviorSubject.create<ByteArray?>()

    // An empty phone is sent as null. With no session, the returned Single fails with
    // GenericDataException and no update is attempted.
    fun
    update (
        name: String,
        phone: String
    ): Single<UserProfile> =
        Shared.userSession?.update(
            firstName = name,
            lastName = null,
            phoneNum = phone.ifEmpty { null },
            password = null,
            profileImage = newImage.value
        ) ?: Single.error(GenericDataException())

    fun
    imageSelected (
        uri: Uri
    ) {
        GlobalScope.launch {
            val file =  FileUtil.from(context, uri)
            // Compresses with the library defaults plus a size limit of 512_000 bytes.
            val compressedImageFile = Compressor.compress(context, file) {
                default()
                size(512_000)
            }

            val imageBytes = compressedImageFile.readBytes()

            // Emitting replaces any earlier image, so the last finished selection wins.
            newImage.onNext(imageBytes)
        }
    }
}
