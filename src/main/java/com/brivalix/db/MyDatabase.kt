/*
 * Declares the Room database at schema version 2 with User and Gift tables and one DAO accessor
 * for each; Room generates the implementation.
 */
package com.brivalix.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.brivalix.db.dao.GiftDao
import com.brivalix.db.dao.UserDao
import com.brivalix.db.entity.Gift
import com.brivalix.db.entity.User

@Database(entities = [User::class, Gift::class], version = 2)
abstract class MyDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun giftDao(): GiftDao
}
