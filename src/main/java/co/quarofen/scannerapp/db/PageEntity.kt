package co.quarofen.scannerapp.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Joins a saved page image (imageId) to the unfiltered original it was made from.
 */
@Entity(tableName = "pages")
data class PageEntity(
        @PrimaryKey(autoGenerate = true) val id: Int = 0,
        val docNumber: String,
        val originalPath: String,
        val imageId: Int
)
