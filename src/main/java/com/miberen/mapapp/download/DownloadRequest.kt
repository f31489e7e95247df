package com.miberen.mapapp.download

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A file to download: from [url] into the file [targetUri], shown as [name]; [contentTypeId] says
 * what kind of file it is. By default a download shows a notification, is retried when it fails
 * and may use mobile data.
 */
class DownloadRequest(
    val url: String,
    val targetUri: Uri,
    val name: String,
    val contentTypeId: String
) : Parcelable {

    var isShowNotification = true
    var isRetryOnFailure = true
    var isAllowMobile = true

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(targetUri.toString())
        dest.writeString(name)
        dest.writeString(contentTypeId)
        dest.writeInt(if (isShowNotification) 1 else 0)
        dest.writeInt(if (isRetryOnFailure) 1 else 0)
        dest.writeInt(if (isAllowMobile) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<DownloadRequest> {
        override fun createFromParcel(source: Parcel): DownloadRequest =
            DownloadRequest(source.readString()!!, Uri.parse(source.readString()), source.readString()!!, source.readString()!!).apply {
                isShowNotification = source.readInt() == 1
                isRetryOnFailure = source.readInt() == 1
                isAllowMobile = source.readInt() == 1
            }

        override fun newArray(size: Int): Array<DownloadRequest?> = arrayOfNulls(size)
    }
}
