/*
 * Implements MusicDao against a RoomDatabase. insert and delete run prepared adapters inside a
 * transaction, binding StationItem fields to the datamusic columns. exists and getAll take a
 * pooled RoomSQLiteQuery and read its cursor. They close the cursor and release the query in
 * finally, so both are freed even when reading throws.
 */
package com.brivedor.de.fav;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivedor.de.StationItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MusicDao_Impl implements MusicDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StationItem> __insertionAdapterOfStationItem;

  private final EntityDeletionOrUpdateAdapter<StationItem> __deletionAdapterOfStationItem;

  public MusicDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStationItem = new EntityInsertionAdapter<StationItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert with an existing MusicIndex fail with a constraint error
        // instead of replacing the row.
        return "INSERT OR ABORT INTO `datamusic`(`MusicIndex`,`musicname`,`musicurl`,`musicdown`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StationItem value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.url == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.url);
        }
        final Integer _tmp;
        // The Boolean downloaded is stored as 1 or 0, and null stays NULL: true binds 1, false
        // binds 0.
        _tmp = value.downloaded == null ? null : (value.downloaded ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__deletionAdapterOfStationItem = new EntityDeletionOrUpdateAdapter<StationItem>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by primary key alone, so only value.id matters for a delete.
        return "DELETE FROM `datamusic` WHERE `MusicIndex` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StationItem value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final StationItem music) {
    // setTransactionSuccessful is reached only if the adapter did not throw, so endTransaction
    // rolls the change back on failure.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStationItem.insert(music);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final StationItem music) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfStationItem.handle(music);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int exists(final int id) {
    final String _sql = "SELECT EXISTS (SELECT 1 FROM datamusic WHERE MusicIndex=?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // EXISTS yields one row holding 1 or 0; the 0 fallback covers a cursor with no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StationItem> getAll() {
    final String _sql = "select * from datamusic";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are located by name once, before the loop, so the column order that select *
      // returns does not matter; a missing column throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("MusicIndex");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("musicname");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("musicurl");
      final int _cursorIndexOfDownloaded = _cursor.getColumnIndexOrThrow("musicdown");
      final List<StationItem> _result = new ArrayList<StationItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StationItem _item;
        _item = new StationItem();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfDownloaded)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
        }
        // A NULL in musicdown stays null rather than becoming false, and any non-zero value reads
        // as true: 0 gives false, 1 gives true.
        _item.downloaded = _tmp == null ? null : _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
