/*
 * Provides one shared Room database that holds the favorite-movie and history tables. It is built
 * lazily on the first request, and every later call to getInstance returns that same instance.
 */
package com.example.streamingapp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [FavoriteMovie::class, HistoryEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The unlocked read returns quickly once the database exists. The second null check
            // inside the lock stops two threads that both passed the first check from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = buildDatabase(context)
                    INSTANCE = instance
                    instance
                }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // The application context is used so that the singleton never holds on to an activity
            // passed in as context.
            return Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "AppDatabase.db")
                .build()
        }
    }
}
