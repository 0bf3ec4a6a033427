/*
 * Builds the single Room database file and provides its DAOs as singletons; it needs a Context
 * binding, such as the one AppModule supplies.
 */
package com.brivalix.di.modules

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brivalix.db.Migrations
import com.brivalix.db.MyDatabase
import com.brivalix.db.dao.GiftDao
import com.brivalix.db.dao.UserDao
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DatabaseModule {
    @Singleton
    @Provides
    fun provideDatabase(context: Context): MyDatabase {
        return Room.databaseBuilder(context, MyDatabase::class.java, "brivalix-room.db").apply {
            this.setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            // Lets blocking DAO calls such as getUser run on the main thread; without it Room
            // throws there.
            this.allowMainThreadQueries()
            // Without it, opening a version-1 file fails, since no destructive fallback is set.
            this.addMigrations(Migrations.MIGRATION_1_2)
        }.build()
    }

    @Singleton
    @Provides
    fun provideUserDao(db: MyDatabase): UserDao {
        return db.userDao()
    }

    @Singleton
    @Provides
    fun provideGiftDao(db: MyDatabase): GiftDao {
        return db.giftDao()
    }
}
