/*
 * Stores Tracker rows and reads them by id, by conversation, or all at once. The user field has no
 * SQLite column type, so userConvertor turns it into a string on write and back into a User on
 * read; one converter instance serves every statement. insertTracker writes in a transaction
 * through an adapter compiled once in the constructor. findAll and findByConversation return
 * LiveData that recompute on the query executor whenever the tracker table changes.
 * findByTrackerId runs its query at once on the calling thread.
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

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper.UserConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class TrackerDao_Impl implements TrackerDao {
  private final RoomDatabase __db;

  /**
   * Shared by the insert binding and every read, so a User is written and read back the same way;
   * changing its string form affects how rows already stored are read.
   */
  private final UserConvertor userConvertor = new UserConvertor();

  private final EntityInsertionAdapter __insertionAdapterOfTracker;

  public TrackerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTracker = new EntityInsertionAdapter<Tracker>(__db) {
      @Override
      public String createQuery() {
        // id is bound as given, with no nullif. An existing id therefore replaces its row,
        // conversationId and user included, and an id of 0 is stored as 0.
        return "INSERT OR REPLACE INTO `Tracker`(`id`,`conversationId`,`user`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tracker value) {
        stmt.bindLong(1, value.getId());
        if (value.getConversationId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConversationId());
        }
        final String _tmp;
        // The User is turned into a string first; a null result binds NULL in the user column.
        _tmp = userConvertor.from(value.getUser());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
      }
    };
  }

  @Override
  public long insertTracker(Tracker tracker) {
    __db.beginTransaction();
    try {
      // The result is the rowid of the written row; endTransaction rolls the insert back if it
      // throws.
      long _result = __insertionAdapterOfTracker.insertAndReturnId(tracker);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Tracker> findByTrackerId(long id) {
    // Returns every row with this id as a list, empty when there is none; it runs at once on the
    // calling thread.
    final String _sql = "SELECT * FROM tracker WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
      final List<Tracker> _result = new ArrayList<Tracker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Tracker _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpConversationId;
        _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
        final User _tmpUser;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUser);
        // The stored string goes back through the converter; what a NULL column becomes is up to
        // userConvertor.to.
        _tmpUser = userConvertor.to(_tmp);
        _item = new Tracker(_tmpId,_tmpConversationId,_tmpUser);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Tracker>> findAll() {
    // A tracker's id is the time its share started, so the newest share comes first.
    final String _sql = "SELECT * FROM tracker ORDER BY id DESC";
    // Acquired once and kept for every recompute; released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<Tracker>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<Tracker> compute() {
            // Registered on the first compute only, as a weak observer; each insertTracker
            // invalidates it and the list is rebuilt in descending id order.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("tracker") {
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
              final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
              final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
              final List<Tracker> _result = new ArrayList<Tracker>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final Tracker _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpConversationId;
                _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
                final User _tmpUser;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUser);
                _tmpUser = userConvertor.to(_tmp);
                _item = new Tracker(_tmpId,_tmpConversationId,_tmpUser);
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
  public LiveData<List<Tracker>> findByConversation(String conversationId) {
    // Ascending id, the reverse of findAll. conversationId is bound once for the life of this
    // LiveData. A null binds NULL, and conversationId = NULL matches no row, so that list stays
    // empty.
    final String _sql = "SELECT * FROM tracker WHERE conversationId=? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
        return new ComputableLiveData<List<Tracker>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<Tracker> compute() {
            // A change to any tracker row, not only this conversation's, triggers a recompute of
            // this filtered query.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("tracker") {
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
              final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
              final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
              final List<Tracker> _result = new ArrayList<Tracker>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final Tracker _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpConversationId;
                _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
                final User _tmpUser;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUser);
                _tmpUser = userConvertor.to(_tmp);
                _item = new Tracker(_tmpId,_tmpConversationId,_tmpUser);
                _result.add(_item);
              }
              return _result;
            } finally {
              _cursor.close();
            }
          }

          @Override
          protected void finalize() {
            // Returns the pooled statement only once the LiveData object is gone, since compute
            // may need it after every invalidation.
            _statement.release();
          }
        }.getLiveData();
  }
}
