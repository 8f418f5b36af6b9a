/*
 * Stores and reads LiveLocation rows through a RoomDatabase. A compiled insert adapter and a
 * shared delete statement are built once in the constructor and reused. Each blocking query takes
 * a pooled RoomSQLiteQuery, maps cursor rows into LiveLocation in the order remoteId, expireTime,
 * type, trackerId, and releases the query on the calling thread. Writes run inside a transaction,
 * so a failure rolls them back. findAll instead returns LiveData whose query runs on the
 * database's query executor and reruns whenever the livelocation table changes.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class LiveLocationDao_Impl implements LiveLocationDao {
  /**
   * Database shared by every statement here; writes made through it invalidate the LiveData built
   * in findAll.
   */
  private final RoomDatabase __db;

  /**
   * Compiled once and reused for each insert; bind fills parameters 1 to 4 in the column order of
   * createQuery.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLiveLocation;

  /**
   * One compiled DELETE reused across calls; each acquire in deleteByRemoteId must be paired with
   * a release so the cached statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRemoteId;

  public LiveLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLiveLocation = new EntityInsertionAdapter<LiveLocation>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a row that conflicts with an existing key is deleted and the new one
        // written, so saving the same key twice updates instead of failing.
        return "INSERT OR REPLACE INTO `LiveLocation`(`remoteId`,`expireTime`,`type`,`trackerId`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LiveLocation value) {
        // Nullable strings take an explicit bindNull; bindString is never handed null.
        if (value.getRemoteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRemoteId());
        }
        stmt.bindLong(2, value.getExpireTime());
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        stmt.bindLong(4, value.getTrackerId());
      }
    };
    this.__preparedStmtOfDeleteByRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lowercase name still matches LiveLocation because SQLite table names are
        // case-insensitive. A null remoteId binds NULL, and since remoteId = NULL is never true in
        // SQL, that call deletes nothing.
        final String _query = "DELETE FROM livelocation where remoteId=?";
        return _query;
      }
    };
  }

  @Override
  public long insertLiveLocation(LiveLocation liveLocation) {
    // The transaction makes the insert all or nothing: setTransactionSuccessful marks it to
    // commit, and if insertAndReturnId throws, endTransaction in finally rolls it back.
    __db.beginTransaction();
    try {
      // The result is the SQLite rowid of the row just written.
      long _result = __insertionAdapterOfLiveLocation.insertAndReturnId(liveLocation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByRemoteId(String remoteId) {
    // Acquired before the transaction and released after endTransaction, so the statement goes
    // back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRemoteId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (remoteId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, remoteId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRemoteId.release(_stmt);
    }
  }

  @Override
  public List<LiveLocation> findAllLiveLocation() {
    final String _sql = "SELECT * FROM livelocation";
    // Takes a pooled query object with zero bind arguments; release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name, so the mapping does not depend on the order
      // SELECT * returns columns; a missing column throws.
      final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
      final int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("expireTime");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("trackerId");
      // getCount sizes the list up front; an empty table yields an empty list, never null.
      final List<LiveLocation> _result = new ArrayList<LiveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LiveLocation _item;
        final String _tmpRemoteId;
        _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
        final long _tmpExpireTime;
        _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpTrackerId;
        _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
        _item = new LiveLocation(_tmpRemoteId,_tmpExpireTime,_tmpType,_tmpTrackerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveLocation findLiveLocationByRemoteId(String remoteId, long time) {
    // Gives the one unexpired row for remoteId, or null. The strict > treats a row as expired at
    // its expireTime: with expireTime 1000, time 999 finds it and time 1000 returns null. There is
    // no ORDER BY, so if several rows match, the query does not fix which one LIMIT 1 picks.
    final String _sql = "SELECT * FROM livelocation WHERE remoteId=? AND expireTime>? LIMIT 1 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (remoteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, remoteId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
      final int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("expireTime");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("trackerId");
      final LiveLocation _result;
      // moveToFirst is false when nothing matches, which leaves null as the result.
      if(_cursor.moveToFirst()) {
        final String _tmpRemoteId;
        _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
        final long _tmpExpireTime;
        _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpTrackerId;
        _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
        _result = new LiveLocation(_tmpRemoteId,_tmpExpireTime,_tmpType,_tmpTrackerId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LiveLocation> isLocationEnabled(String trackerId) {
    // Filters the remoteId column by the given string and returns every match, or an empty list; a
    // null argument matches no row.
    final String _sql = "SELECT * FROM livelocation WHERE remoteId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (trackerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trackerId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
      final int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("expireTime");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("trackerId");
      final List<LiveLocation> _result = new ArrayList<LiveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LiveLocation _item;
        final String _tmpRemoteId;
        _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
        final long _tmpExpireTime;
        _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpTrackerId;
        _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
        _item = new LiveLocation(_tmpRemoteId,_tmpExpireTime,_tmpType,_tmpTrackerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<LiveLocation>> findAll() {
    // The statement is acquired once and reused by every compute run, so it is released only in
    // finalize rather than after each query.
    final String _sql = "SELECT * FROM livelocation ORDER BY expireTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // ComputableLiveData runs compute on the query executor when the LiveData becomes active,
        // and again after each invalidate.
        return new ComputableLiveData<List<LiveLocation>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<LiveLocation> compute() {
            // The observer is registered lazily on the first compute and only once. Being weak, it
            // lets the LiveData be collected without unregistering. Any change to livelocation,
            // such as insertLiveLocation or deleteByRemoteId, calls invalidate and the list is
            // recomputed.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("livelocation") {
                @Override
                public void onInvalidated(Set<String> tables) {
                  invalidate();
                }
              };
              __db.getInvalidationTracker().addWeakObserver(_observer);
            }
            final Cursor _cursor = __db.query(_statement);
            try {
              final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
              final int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("expireTime");
              final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
              final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("trackerId");
              final List<LiveLocation> _result = new ArrayList<LiveLocation>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final LiveLocation _item;
                final String _tmpRemoteId;
                _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
                final long _tmpExpireTime;
                _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                final long _tmpTrackerId;
                _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
                _item = new LiveLocation(_tmpRemoteId,_tmpExpireTime,_tmpType,_tmpTrackerId);
                _result.add(_item);
              }
              return _result;
            } finally {
              // Only the cursor is closed here; the statement must survive for later recomputes.
              _cursor.close();
            }
          }

          @Override
          protected void finalize() {
            _statement.release();
          }
        }.getLiveData();
  }
}
