/*
 * Implements FavoriteDatabase on Room's open-helper machinery for the single datamusic table.
 * createOpenHelper supplies the delegate that creates, drops and checks that table and records the
 * schema hash in room_master_table; Room calls it while opening the database. getMusicDao lazily
 * builds one MusicDao_Impl bound to this database. clearAllTables empties the table inside a
 * transaction and then compacts the file.
 */
package com.brivedor.de.fav;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDatabase_Impl extends FavoriteDatabase {
  // volatile so the double-checked locking in getMusicDao never hands another thread a partly
  // built DAO.
  private volatile MusicDao _musicDao;

  @Override
  public MusicDao getMusicDao() {
    if (_musicDao != null) {
      return _musicDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two racing threads do not each create a DAO.
        if(_musicDao == null) {
          _musicDao = new MusicDao_Impl(this);
        }
        return _musicDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `datamusic`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, the WAL is checkpointed and VACUUM shrinks the file; VACUUM is
      // skipped while an outer transaction is open because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "datamusic");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 here matches the @Database version; the hash arguments are compared with the value
    // stored in room_master_table to decide whether the stored schema fits.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // MusicIndex is the non-null primary key; musicdown holds the nullable boolean as an
        // integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `datamusic` (`MusicIndex` INTEGER NOT NULL, `musicname` TEXT, `musicurl` TEXT, `musicdown` INTEGER, PRIMARY KEY(`MusicIndex`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8f5c216e9f7426f43f6742cb58236079\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `datamusic`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the database and starts invalidation tracking before the registered callbacks see
        // the open event.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDatamusic = new HashMap<String, TableInfo.Column>(4);
        // The last argument is the column's place in the primary key: 1 for MusicIndex and 0 for
        // the rest. Only MusicIndex is marked not null.
        _columnsDatamusic.put("MusicIndex", new TableInfo.Column("MusicIndex", "INTEGER", true, 1));
        _columnsDatamusic.put("musicname", new TableInfo.Column("musicname", "TEXT", false, 0));
        _columnsDatamusic.put("musicurl", new TableInfo.Column("musicurl", "TEXT", false, 0));
        _columnsDatamusic.put("musicdown", new TableInfo.Column("musicdown", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDatamusic = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDatamusic = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDatamusic = new TableInfo("datamusic", _columnsDatamusic, _foreignKeysDatamusic, _indicesDatamusic);
        final TableInfo _existingDatamusic = TableInfo.read(_db, "datamusic");
        // Any difference in columns, types, nullability, keys or indices between the expected and
        // actual table fails the open, and the error carries both descriptions.
        if (! _infoDatamusic.equals(_existingDatamusic)) {
          throw new IllegalStateException("Migration didn't properly handle datamusic(com.brivedor.de.DataMusic).\n"
                  + " Expected:\n" + _infoDatamusic + "\n"
                  + " Found:\n" + _existingDatamusic);
        }
      }
    }, "8f5c216e9f7426f43f6742cb58236079", "b8350612ba94e644acaa0d866cbb54f5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
