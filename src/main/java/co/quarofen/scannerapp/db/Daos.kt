/*
 * Room query interfaces for the three tables: documents by number, a document's page images, and
 * the link from a page image to its unfiltered original. None of them suspend, so each call blocks
 * the thread it runs on.
 */
package co.quarofen.scannerapp.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DocumentDao {
    /**
     * Null when no document has that number.
     */
    @Query("SELECT * FROM documents WHERE docNumber = :docNumber")
    fun getDocument(docNumber: String): DocumentEntity?

    /** Pages added to a saved document write its row again, so a row of the same number is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDocument(document: DocumentEntity)

    @Update
    fun updateDocument(document: DocumentEntity)
}

@Dao
interface DocumentImageDao {
    @Insert
    fun insertDocumentImage(documentImage: DocumentImage)

    @Update
    fun updateDocumentImage(documentImage: DocumentImage)

    @Query("SELECT id FROM document_images WHERE imagePath = :imagePath")
    fun getIdByPath(imagePath: String): Int

    /**
     * Pages come back in ascending page order, which is the order the preview lists them and
     * shares them.
     */
    @Query("SELECT * FROM document_images WHERE docNumber = :docNumber ORDER BY pageNumber")
    fun getDocumentImages(docNumber: String): List<DocumentImage>
}

@Dao
interface PageDao {
    @Insert
    fun insertPage(page: PageEntity)

    @Query("SELECT originalPath FROM pages WHERE imageId = :imageId")
    fun getOriginalPath(imageId: Int): String
}
