/*
 * Loads every tracker row together with its location points as a LiveData list that recomputes
 * whenever either table changes. trackerWithPoints reads the trackers and gives each one an empty
 * point list, stored in a shared ArrayMap under the tracker's id. It then hands that map to the
 * relationship fetcher, which fills the lists in place using one IN query per chunk of keys.
 * Because each item holds the same list object the map holds, filling the map after the main loop
 * is what populates the returned items.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper.UserConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class TrackerWithPointsDao_Impl implements TrackerWithPointsDao {
  /**
   * Database used for every query here and for registering the invalidation observer.
   */
  private final RoomDatabase __db;

  /**
   * Turns the stored user text column into a User object whenever a tracker row is read.
   */
  private final UserConvertor __userConvertor = new UserConvertor();

  public TrackerWithPointsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * Returns a LiveData whose value is computed on the database query executor. The one prepared
   * statement is reused on every recomputation and released only when the computing object is
   * finalized.
   */
  @Override
  public LiveData<List<TrackingWithPoints>> trackerWithPoints() {
    final String _sql = "SELECT * FROM tracker";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<TrackingWithPoints>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<TrackingWithPoints> compute() {
        // The observer is created on the first compute and registered weakly, so only this field
        // keeps it alive. Any write to LocationPoint or tracker calls invalidate, which schedules
        // compute to run again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LocationPoint", "tracker") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Keys are tracker ids and values are the lists later filled with their points. Rows
          // that repeat an id share one list.
          final ArrayMap<Long, ArrayList<LocationPoint>> _collectionLocationPoints = new ArrayMap<Long, ArrayList<LocationPoint>>();
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
          final List<TrackingWithPoints> _result = new ArrayList<TrackingWithPoints>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Tracker _tmpTracker;
            // A row whose three columns are all null yields a null tracker rather than a Tracker
            // built from default values.
            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfUser)) {
              _tmpTracker = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpConversationId;
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfUser);
              final User _tmp_1;
              _tmp_1 = __userConvertor.to(_tmp);
              _tmpTracker = new Tracker(_tmpId, _tmpConversationId, _tmp_1);
            }
            final TrackingWithPoints _item;
            _item = new TrackingWithPoints();
            // Only a non-null id gets a points list; otherwise locationPoints keeps whatever value
            // TrackingWithPoints starts with.
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final Long _tmpKey = _cursor.getLong(_cursorIndexOfId);
              ArrayList<LocationPoint> _tmpLocationPointsCollection = _collectionLocationPoints.get(_tmpKey);
              if (_tmpLocationPointsCollection == null) {
                _tmpLocationPointsCollection = new ArrayList<LocationPoint>();
                _collectionLocationPoints.put(_tmpKey, _tmpLocationPointsCollection);
              }
              _item.locationPoints = _tmpLocationPointsCollection;
            }
            _item.tracker = _tmpTracker;
            _result.add(_item);
          }
          // Must run after the loop, because it needs the map to hold every key; it adds points
          // into the lists already attached to the items.
          __fetchRelationshipLocationPointAscomRalnelioMobilenumberlocatorPhoneNumberTrackerDataDbEntitiesLocationPoint(_collectionLocationPoints);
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

  /**
   * Fills each list in the map with the LocationPoint rows whose tracker_id equals that list's
   * key. It returns without querying when the map is empty.
   */
  private void __fetchRelationshipLocationPointAscomRalnelioMobilenumberlocatorPhoneNumberTrackerDataDbEntitiesLocationPoint(
      final ArrayMap<Long, ArrayList<LocationPoint>> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // A query binds at most 999 parameters, so larger key sets are fetched in chunks
    if (_map.size() > 999) {
      // Example: 2500 keys produce calls with 999, 999 and 502 keys. Each recursive call sees at
      // most 999 keys and goes straight to the query branch.
      ArrayMap<Long, ArrayList<LocationPoint>> _tmpInnerMap = new ArrayMap<Long, ArrayList<LocationPoint>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipLocationPointAscomRalnelioMobilenumberlocatorPhoneNumberTrackerDataDbEntitiesLocationPoint(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<LocationPoint>>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the remaining keys that did not fill a whole chunk.
      if (_tmpIndex > 0) {
        __fetchRelationshipLocationPointAscomRalnelioMobilenumberlocatorPhoneNumberTrackerDataDbEntitiesLocationPoint(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`tracker_id`,`lat`,`lng` FROM `LocationPoint` WHERE `tracker_id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Writes one placeholder per key; the keys are then bound in key-set order starting at index
    // 1, since SQLite parameters are 1-based.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      final int _itemKeyIndex = _cursor.getColumnIndex("tracker_id");
      // Without a tracker_id column no row can be matched to a key, so no point is added.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("tracker_id");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final Long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // A row is added only when its tracker_id is a key in the map being filled.
          final ArrayList<LocationPoint> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final long _tmpTrackerId;
            _tmpTrackerId = _cursor.getLong(_cursorIndexOfTrackerId);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLng);
            final LocationPoint _item_1;
            // The row id is set after construction, because the constructor takes only the tracker
            // id and the coordinates.
            _item_1 = new LocationPoint(_tmpTrackerId, _tmpLatitude, _tmpLongitude);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item_1.setId(_tmpId);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
