/*
 * Declares scanner.db with the three tables, and getInstance hands out one shared instance for the
 * whole process.
 */
package co.quarofen.scannerapp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DocumentEntity::class, DocumentImage::class, PageEntity::class], version = 1, exportSchema = false)
abstract class ScannerDatabase : RoomDatabase() {

    abstract fun documentDao(): DocumentDao

    abstract fun documentImageDao(): DocumentImageDao

    abstract fun pageDao(): PageDao

    companion object {
        @Volatile
        private var instance: ScannerDatabase? = null

        /**
         * The volatile read skips the lock once the database is built, and the check inside
         * synchronized stops two threads from both building it.
         */
        fun getInstance(context: Context): ScannerDatabase = instance ?: synchronized(this) {
            // The application context is used so that no activity is held by the database.
            instance ?: Room.databaseBuilder(context.applicationContext, ScannerDatabase::class.java, "scanner.db")
                    .build().also { instance = it }
        }
    }
}
