/*
 * A Room entity for the table "datamusic", keyed by id. Each field maps to one column, and
 * downloaded defaults to false.
 */
package com.brivedor.de;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "datamusic")
public class StationItem {

    @PrimaryKey
    public int id;

    @ColumnInfo(name = "musicname")
    public String name;

    @ColumnInfo(name = "musicurl")
    public String url;

    @ColumnInfo(name = "musicdown")
    public Boolean downloaded = Boolean.FALSE;

}
