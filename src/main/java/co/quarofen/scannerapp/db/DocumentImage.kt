package co.quarofen.scannerapp.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved page image of a document, numbered from 1. Parcelable so a page can be handed to the edit
 * screen.
 */
@Entity(tableName = "document_images")
data class DocumentImage(
        @PrimaryKey(autoGenerate = true) val id: Int = 0,
        val docNumber: String,
        val imagePath: String,
        val pageNumber: Int
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(docNumber)
        dest.writeString(imagePath)
        dest.writeInt(pageNumber)
    }

    companion object CREATOR : Parcelable.Creator<DocumentImage> {
        override fun createFromParcel(source: Parcel) =
                DocumentImage(source.readInt(), source.readString()!!, source.readString()!!, source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<DocumentImage>(size)
    }
}
