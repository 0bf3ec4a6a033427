/*
 * Treats User as a one-row table: both reads return only the first row, blocking or as LiveData,
 * and null when the table is empty.
 */
package com.brivalix.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.brivalix.db.entity.User

@Dao
interface UserDao : BaseDao<User> {
    @Query("SELECT * FROM User LIMIT 1")
    fun getUser(): User?

    @Query("SELECT * FROM User LIMIT 1")
    fun getUserLive(): LiveData<User?>

    @Query("DELETE FROM User")
    fun deleteAll()
}
