package co.quarofen.scannerapp.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved document: its name, when it was saved, the page shown as its thumbnail and how many pages it has.
 */
@Entity(tableName = "documents")
data class DocumentEntity(
        @PrimaryKey val docNumber: String,
        val name: String,
        val timestamp: Long,
        val thumbnailPath: String,
        val pageCount: Int
)
