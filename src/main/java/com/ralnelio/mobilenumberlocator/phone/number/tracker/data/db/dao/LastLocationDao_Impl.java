/*
 * Stores and reads LastLocation rows in the last_location table through Room. save writes one row
 * with an insertion adapter that turns the User into text and isGroup into an integer. findAll
 * returns LiveData that re-queries when the table changes; findAllById runs one query on the
 * calling thread; findById takes the first of its results. Every read builds its objects through
 * __readLastLocations, which reverses those conversions.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper.UserConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class LastLocationDao_Impl implements LastLocationDao {
  /**
   * The database that every query and the save run against, and the source of the executor and the
   * tracker that findAll uses.
   */
  private final RoomDatabase __db;

  /**
   * Converts the User to text for writing and back again for reading; one instance serves both.
   */
  private final UserConvertor userConvertor = new UserConvertor();

  /**
   * Holds the insert statement and how a LastLocation is bound to it; built in the constructor
   * because it needs __db.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLastLocation;

  public LastLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLastLocation = new EntityInsertionAdapter<LastLocation>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, saving an id that is already stored overwrites that row.
        return "INSERT OR REPLACE INTO `last_location`(`user`,`lat`,`lng`,`isGroup`,`id`,`markerType`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LastLocation value) {
        // Bind positions follow the column list in createQuery: user, lat, lng, isGroup, id,
        // markerType.
        final String _tmp;
        _tmp = userConvertor.from(value.getUser());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        stmt.bindDouble(2, value.getLat());
        stmt.bindDouble(3, value.getLng());
        // isGroup is stored as 1 or 0.
        final int _tmp_1;
        _tmp_1 = value.isGroup() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        // A null id is bound as SQL NULL.
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
        if (value.getMarkerType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMarkerType());
        }
      }
    };
  }

  @Override
  public void save(LastLocation lastLocation) {
    // Each save is its own transaction, and a throw rolls it back, because endTransaction runs in
    // finally without setTransactionSuccessful.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLastLocation.insert(lastLocation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The list is computed on the query executor when observed, and recomputed after each change to
   * last_location.
   */
  @Override
  public LiveData<List<LastLocation>> findAll() {
    final String _sql = "SELECT * FROM last_location";
    // Acquired once and shared by every recompute; it is released when the holder is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<LastLocation>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<LastLocation> compute() {
            // The first compute registers the observer, and later computes reuse it.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("last_location") {
                @Override
                public void onInvalidated(Set<String> tables) {
                  // Marks the list stale, so the query runs again and posts new rows.
                  invalidate();
                }
              };
              // The tracker holds the observer weakly; the _observer field keeps it alive
              // alongside the holder.
              __db.getInvalidationTracker().addWeakObserver(_observer);
            }
            final Cursor _cursor = __db.query(_statement);
            try {
              return __readLastLocations(_cursor);
            } finally {
              _cursor.close();
            }
          }

          @Override
          protected void finalize() {
            _statement.release();
          }
        }.getLiveData();
  }

  @Override
  public LastLocation findById(String currentId) {
    // Runs on the caller's thread, as findAllById does.
    final List<LastLocation> _rows = findAllById(currentId);
    // id is the primary key, so there is at most one row; none gives null.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  @Override
  public List<LastLocation> findAllById(String currentId) {
    // A null currentId becomes "id = NULL", which matches nothing, so the list is empty.
    final String _sql = "SELECT * FROM last_location WHERE id = ? ";
    // The statement has one argument slot, and finally releases it after the cursor closes, even
    // when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (currentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currentId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      return __readLastLocations(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads every remaining row into a LastLocation built through its constructor; an empty cursor
   * gives an empty list.
   */
  private List<LastLocation> __readLastLocations(Cursor _cursor) {
    final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
    final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
    final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
    final int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfMarkerType = _cursor.getColumnIndexOrThrow("markerType");
    final List<LastLocation> _result = new ArrayList<LastLocation>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final LastLocation _item;
      final User _tmpUser;
      final String _tmp;
      _tmp = _cursor.getString(_cursorIndexOfUser);
      // The stored user text goes back to a User through the converter's to method.
      _tmpUser = userConvertor.to(_tmp);
      final double _tmpLat;
      _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
      final double _tmpLng;
      _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
      final boolean _tmpIsGroup;
      // Any non-zero value reads as true, matching the 1 or 0 that bind writes.
      _tmpIsGroup = _cursor.getInt(_cursorIndexOfIsGroup) != 0;
      final String _tmpId;
      _tmpId = _cursor.getString(_cursorIndexOfId);
      final String _tmpMarkerType;
      _tmpMarkerType = _cursor.getString(_cursorIndexOfMarkerType);
      _item = new LastLocation(_tmpUser,_tmpLat,_tmpLng,_tmpIsGroup,_tmpId,_tmpMarkerType);
      _result.add(_item);
    }
    return _result;
  }
}
