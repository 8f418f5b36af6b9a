/*
 * Stores Contact rows in the contact table through Room and reads them back, either as LiveData
 * that re-queries whenever the table changes or as paged data for a pager. Each write goes through
 * one insertion adapter that binds every field and turns the User and the email list into text
 * with the two converters. Every read, whole or paged, goes through __readContacts, which rebuilds
 * Contact objects from a cursor with those converters' to methods. The database handle, the
 * converters and the adapter are built once per instance and shared by all methods.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper.EmailConvertor;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper.UserConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ContactDAO_Impl implements ContactDAO {
  /**
   * The database that every read and write runs against; it also supplies the query executor and
   * the invalidation tracker that findAll uses.
   */
  private final RoomDatabase __db;

  /**
   * Turns a User to and from the text kept in the user column; the write path and the read path
   * share this one instance.
   */
  private final UserConvertor userConvertor = new UserConvertor();

  /**
   * Turns the email list to and from the text kept in the emails column, for both writing and
   * reading.
   */
  private final EmailConvertor emailConvertor = new EmailConvertor();

  /**
   * Holds the insert statement and its binding rules; it is built in the constructor because it
   * needs __db.
   */
  private final EntityInsertionAdapter __insertionAdapterOfContact;

  public ContactDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an _id of 0 into NULL so the database chooses the id. With OR REPLACE, a
        // contact whose phone is already stored replaces that row through the unique index.
        return "INSERT OR REPLACE INTO `Contact`(`_id`,`user`,`contactId`,`fullname`,`phone`,`emails`,`photoPath`,`phoneLabel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        // Bind positions 1 to 8 follow the column list in createQuery, so any change to that list
        // must be matched here.
        stmt.bindLong(1, value.get_id());
        final String _tmp;
        _tmp = userConvertor.from(value.getUser());
        // When the converter yields null, the column is set to SQL NULL instead of a string.
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getContactId());
        if (value.getFullname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFullname());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhone());
        }
        final String _tmp_1;
        // The email list is stored as one JSON array string.
        _tmp_1 = emailConvertor.from(value.getEmails());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getPhotoPath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPhotoPath());
        }
        if (value.getPhoneLabel() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhoneLabel());
        }
      }
    };
  }

  /**
   * The insert runs in its own transaction: if it throws, setTransactionSuccessful is skipped, and
   * endTransaction in finally rolls the write back.
   */
  @Override
  public void insert(Contact item) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfContact.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The LiveData runs the query on the query executor when it is observed, and runs it again after
   * each change to the contact table.
   */
  @Override
  public LiveData<List<Contact>> findAll() {
    final String _sql = "SELECT * FROM contact";
    // The statement is acquired once and reused by every recompute; it is released only when the
    // LiveData holder is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<Contact>>(__db.getQueryExecutor()) {
          private InvalidationTracker.Observer _observer;

          @Override
          protected List<Contact> compute() {
            // The observer is created and registered on the first compute only, and later computes
            // reuse it.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("contact") {
                @Override
                public void onInvalidated(Set<String> tables) {
                  // Marks the cached list stale, so the query runs again and a fresh list is
                  // posted.
                  invalidate();
                }
              };
              // The tracker holds the observer weakly, so the _observer field is what keeps it
              // reachable while the holder lives.
              __db.getInvalidationTracker().addWeakObserver(_observer);
            }
            final Cursor _cursor = __db.query(_statement);
            try {
              return __readContacts(_cursor);
            } finally {
              // The cursor is closed even when reading a row throws.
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
   * Runs the same query as findAll, but page by page; each create call makes a new data source
   * over the one shared statement.
   */
  @Override
  public DataSource.Factory<Integer, Contact> loadAllContacts() {
    final String _sql = "SELECT * FROM contact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, Contact>() {
      @Override
      public LimitOffsetDataSource<Contact> create() {
        // Each page is read with LIMIT/OFFSET, and a change to the contact table invalidates the
        // data source so the pager builds a new one.
        return new LimitOffsetDataSource<Contact>(__db, _statement, false , "contact") {
          // Each page's cursor is turned into contacts by the same reader that findAll uses.
          @Override
          protected List<Contact> convertRows(Cursor cursor) {
            return __readContacts(cursor);
          }
        };
      }
    };
  }

  /**
   * Reads every remaining row into a Contact, and an empty cursor gives an empty list. Column
   * indexes are looked up once by name, and getColumnIndexOrThrow throws IllegalArgumentException
   * if a column is missing.
   */
  private List<Contact> __readContacts(Cursor _cursor) {
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
    final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
    final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
    final int _cursorIndexOfFullname = _cursor.getColumnIndexOrThrow("fullname");
    final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
    final int _cursorIndexOfEmails = _cursor.getColumnIndexOrThrow("emails");
    final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("photoPath");
    final int _cursorIndexOfPhoneLabel = _cursor.getColumnIndexOrThrow("phoneLabel");
    // The list is sized to the row count, so it does not grow while it fills.
    final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final Contact _item;
      final int _tmpContactId;
      _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
      final String _tmpFullname;
      _tmpFullname = _cursor.getString(_cursorIndexOfFullname);
      final String _tmpPhone;
      _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
      final List<String> _tmpEmails;
      final String _tmp;
      _tmp = _cursor.getString(_cursorIndexOfEmails);
      // The stored email text is turned back into a list by the same converter that wrote it.
      _tmpEmails = emailConvertor.to(_tmp);
      final String _tmpPhotoPath;
      _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
      final String _tmpPhoneLabel;
      _tmpPhoneLabel = _cursor.getString(_cursorIndexOfPhoneLabel);
      _item = new Contact(_tmpContactId,_tmpFullname,_tmpPhone,_tmpEmails,_tmpPhotoPath,_tmpPhoneLabel);
      // _id and user are not constructor arguments, so they are set afterwards.
      final long _tmp_id;
      _tmp_id = _cursor.getLong(_cursorIndexOfId);
      _item.set_id(_tmp_id);
      final User _tmpUser;
      final String _tmp_1;
      _tmp_1 = _cursor.getString(_cursorIndexOfUser);
      _tmpUser = userConvertor.to(_tmp_1);
      _item.setUser(_tmpUser);
      _result.add(_item);
    }
    return _result;
  }
}
