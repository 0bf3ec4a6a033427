/*
 * Holds the Room migration from schema version 1 to 2, which DatabaseModule registers on the
 * database builder.
 */
package com.brivalix.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Rebuild the User table with the new schema and copy the existing rows over
            database.execSQL("CREATE TABLE IF NOT EXISTS `User2` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`userId` TEXT NOT NULL, " +
                    "`email` TEXT NOT NULL, " +
                    "`credit` INTEGER NOT NULL, " +
                    "`firstName` TEXT, " +
                    "`lastName` TEXT, " +
                    "`profilePicture` TEXT)"
            )

            // Copies by column position, so the old User table must have these seven columns in
            // the same order; a different column count makes the statement fail and the migration
            // throw.
            database.execSQL("INSERT INTO User2 SELECT * FROM User")
            database.execSQL("DROP TABLE User")
            database.execSQL("ALTER TABLE User2 RENAME TO User")
        }
    }
}
