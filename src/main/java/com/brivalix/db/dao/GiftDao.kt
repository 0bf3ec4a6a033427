/*
 * Reads and clears the Gift table; getGifts returns LiveData that Room re-queries and emits again
 * whenever Gift changes.
 */
package com.brivalix.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.brivalix.db.entity.Gift

@Dao
interface GiftDao : BaseDao<Gift> {
    @Query("SELECT * FROM Gift")
    fun getGifts(): LiveData<MutableList<Gift>>

    @Query("DELETE FROM Gift")
    fun deleteAll()
}
