/*
 * Room DAO for the datamusic table: exists yields 1 or 0 for a MusicIndex, getAll returns every
 * row as a StationItem, and insert and delete write single items.
 */
package com.brivedor.de.fav;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.brivedor.de.StationItem;

import java.util.List;

@Dao
public interface MusicDao {
    @Query("SELECT EXISTS (SELECT 1 FROM datamusic WHERE MusicIndex=:id)")
    int exists(int id);

    @Query("select * from datamusic")
    List<StationItem> getAll();

    @Insert
    void insert(StationItem music);
    @Delete
    void delete(StationItem music);

}
