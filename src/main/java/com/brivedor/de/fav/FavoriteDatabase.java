/*
 * Room database at schema version 1 whose only entity is StationItem, reached through its
 * MusicDao.
 */
package com.brivedor.de.fav;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.brivedor.de.StationItem;

@Database(entities = StationItem.class, version = 1)
public abstract class FavoriteDatabase extends RoomDatabase {
    public abstract MusicDao getMusicDao();
}
