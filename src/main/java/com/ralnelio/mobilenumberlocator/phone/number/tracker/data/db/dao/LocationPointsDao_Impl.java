/*
 * Writes LocationPoint rows and exposes them as LiveData lists that stay current. The insert
 * adapter is compiled once in the constructor, and insertLocationPoint wraps it in a transaction.
 * Each reader builds its pooled query once; compute then runs it on the database's query executor.
 * On the first run compute registers a weak observer on the locationpoint table, so any insert
 * triggers a recompute. Rows come back through the three-argument constructor, with the id applied
 * afterwards through setId.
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

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class LocationPointsDao_Impl implements LocationPointsDao {
  private final RoomDatabase __db;

  /**
   * Compiled once and reused; bind fills the four parameters in the order id, tracker_id, lat,
   * lng.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLocationPoint;

  public LocationPointsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationPoint = new EntityInsertionAdapter<LocationPoint>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so the database chooses the id; any other id is
        // written as given. With OR REPLACE, as the interface declares, an id that already exists
        // replaces that row.
        return "INSERT OR REPLACE INTO `LocationPoint`(`id`,`tracker_id`,`lat`,`lng`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationPoint value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTrackerId());
        stmt.bindDouble(3, value.getLat());
        stmt.bindDouble(4, value.getLng());
      }
    };
  }

  @Override
  public void insertLocationPoint(LocationPoint locationPoint) {
    // insert returns nothing, so the id the database picks is not reported back to the caller;
    // endTransaction rolls the insert back if it throws.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationPoint.insert(locationPoint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<LocationPoint>> findAll() {
    // Ids grow with each insert, so the highest id is the newest point.
    final String _sql = "SELECT * FROM locationpoint ORDER BY id DESC";
    // Acquired once with no arguments and reused by every recompute; released only when the
    // LiveData object is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<LocationPoint>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<LocationPoint> compute() {
            // Registered once, on the first compute, and weak so it does not keep this LiveData
            // alive. Each insertLocationPoint changes locationpoint, and the resulting
            // invalidation reruns compute with the new list.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("locationpoint") {
                @Override
                public void onInvalidated(Set<String> tables) {
                  invalidate();
                }
              };
              __db.getInvalidationTracker().addWeakObserver(_observer);
            }
            final Cursor _cursor = __db.query(_statement);
            try {
              final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
              final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("tracker_id");
              final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
              final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
              final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final LocationPoint _item;
                final long _tmpTrackerId;
                _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                final double _tmpLng;
                _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
                // The constructor takes no id, so setId copies the stored one. An item read here
                // keeps its non-zero id, so inserting it again replaces its row rather than adding
                // one.
                _item = new LocationPoint(_tmpTrackerId,_tmpLat,_tmpLng);
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _result.add(_item);
              }
              return _result;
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
  public LiveData<List<LocationPoint>> findLocationPointsByTrackerId(long trackerId) {
    // Oldest first: ids grow with each insert.
    final String _sql = "SELECT * FROM locationpoint WHERE tracker_id=? ORDER BY id ASC";
    // trackerId is bound once here, so this LiveData always filters on the same tracker; a
    // different tracker needs a new call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, trackerId);
        return new ComputableLiveData<List<LocationPoint>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<LocationPoint> compute() {
            // Same lazy weak observer, but a point inserted for any tracker invalidates this list
            // and reruns the filtered query.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("locationpoint") {
                @Override
                public void onInvalidated(Set<String> tables) {
                  invalidate();
                }
              };
              __db.getInvalidationTracker().addWeakObserver(_observer);
            }
            final Cursor _cursor = __db.query(_statement);
            try {
              final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
              final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("tracker_id");
              final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
              final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
              final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final LocationPoint _item;
                final long _tmpTrackerId;
                _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                final double _tmpLng;
                _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
                _item = new LocationPoint(_tmpTrackerId,_tmpLat,_tmpLng);
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _result.add(_item);
              }
              return _result;
            } finally {
              // Only the cursor closes on each run; the shared statement lives until finalize.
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
