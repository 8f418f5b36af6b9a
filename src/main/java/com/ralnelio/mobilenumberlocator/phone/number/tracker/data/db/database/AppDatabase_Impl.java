/*
 * Builds and opens the app's SQLite database. On first run it creates five tables and a master
 * row, and on migration it checks that each table's columns, foreign keys and indices match an
 * expected layout. Every open turns on foreign keys, stores the database and starts the
 * invalidation tracker, which watches the same five tables that DAO LiveData queries observe. Each
 * DAO is created lazily once per database instance with double-checked locking on volatile fields.
 * clearAllTables empties every table in one transaction.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.ContactDAO;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.ContactDAO_Impl;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LastLocationDao;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LastLocationDao_Impl;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LiveLocationDao;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LiveLocationDao_Impl;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LocationPointsDao;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LocationPointsDao_Impl;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerDao;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerDao_Impl;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerWithPointsDao;
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.TrackerWithPointsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached DAO instances. They are volatile so that a thread reading a non-null value outside the
   * lock sees a fully built object.
   */
  private volatile ContactDAO _contactDAO;

  private volatile TrackerWithPointsDao _trackerWithPointsDao;

  private volatile LiveLocationDao _liveLocationDao;

  private volatile LocationPointsDao _locationPointsDao;

  private volatile TrackerDao _trackerDao;

  private volatile LastLocationDao _lastLocationDao;

  /**
   * Wraps the schema callbacks in a RoomOpenHelper for schema version 1, passing two identity
   * hashes that the helper uses to check the stored schema. It then builds the platform open
   * helper from the configuration's factory, context and name.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Contact._id autoincrements and user is its only nullable column. The unique index
        // created next stops two contacts from sharing a phone value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user` TEXT, `contactId` INTEGER NOT NULL, `fullname` TEXT NOT NULL, `phone` TEXT NOT NULL, `emails` TEXT NOT NULL, `photoPath` TEXT NOT NULL, `phoneLabel` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_Contact_phone` ON `Contact` (`phone`)");
        // Tracker ids are not autoincremented, so callers must supply them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Tracker` (`id` INTEGER NOT NULL, `conversationId` TEXT NOT NULL, `user` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Deleting a Tracker removes its LocationPoint rows through ON DELETE CASCADE, but only
        // while foreign keys are enabled, which onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocationPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tracker_id` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, FOREIGN KEY(`tracker_id`) REFERENCES `Tracker`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LiveLocation` (`remoteId` TEXT NOT NULL, `expireTime` INTEGER NOT NULL, `type` TEXT NOT NULL, `trackerId` INTEGER NOT NULL, PRIMARY KEY(`remoteId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `last_location` (`user` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `isGroup` INTEGER NOT NULL, `id` TEXT NOT NULL, `markerType` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the identity hash into the fixed row 42; INSERT OR REPLACE keeps a single row
        // however often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"083c1ca67d229b93e40f78a2346b119c\")");
      }

      // Drops the five entity tables; room_master_table is left in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Contact`");
        _db.execSQL("DROP TABLE IF EXISTS `Tracker`");
        _db.execSQL("DROP TABLE IF EXISTS `LocationPoint`");
        _db.execSQL("DROP TABLE IF EXISTS `LiveLocation`");
        _db.execSQL("DROP TABLE IF EXISTS `last_location`");
      }

      // Forwards first-time creation to each registered callback in list order, and does nothing
      // when none are registered.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database first, so the tracker setup and callbacks that follow can use
        // it.
        mDatabase = _db;
        // SQLite keeps foreign-key enforcement off per connection by default, so it is enabled on
        // each open for the LocationPoint cascade to take effect.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds. The first mismatch throws an IllegalStateException whose message holds both
      // layouts. In each Column, the boolean marks not-null and the number is the primary-key
      // position, 0 meaning not part of the key.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(8);
        _columnsContact.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsContact.put("user", new TableInfo.Column("user", "TEXT", false, 0));
        _columnsContact.put("contactId", new TableInfo.Column("contactId", "INTEGER", true, 0));
        _columnsContact.put("fullname", new TableInfo.Column("fullname", "TEXT", true, 0));
        _columnsContact.put("phone", new TableInfo.Column("phone", "TEXT", true, 0));
        _columnsContact.put("emails", new TableInfo.Column("emails", "TEXT", true, 0));
        _columnsContact.put("photoPath", new TableInfo.Column("photoPath", "TEXT", true, 0));
        _columnsContact.put("phoneLabel", new TableInfo.Column("phoneLabel", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(1);
        // true marks the index as unique, matching the CREATE UNIQUE INDEX statement in
        // createAllTables.
        _indicesContact.add(new TableInfo.Index("index_Contact_phone", true, Arrays.asList("phone")));
        final TableInfo _infoContact = new TableInfo("Contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(_db, "Contact");
        if (!_infoContact.equals(_existingContact)) {
          throw new IllegalStateException("Migration didn't properly handle Contact(com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        final HashMap<String, TableInfo.Column> _columnsTracker = new HashMap<String, TableInfo.Column>(3);
        _columnsTracker.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTracker.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0));
        _columnsTracker.put("user", new TableInfo.Column("user", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTracker = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTracker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTracker = new TableInfo("Tracker", _columnsTracker, _foreignKeysTracker, _indicesTracker);
        final TableInfo _existingTracker = TableInfo.read(_db, "Tracker");
        if (!_infoTracker.equals(_existingTracker)) {
          throw new IllegalStateException("Migration didn't properly handle Tracker(com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker).\n"
                  + " Expected:\n" + _infoTracker + "\n"
                  + " Found:\n" + _existingTracker);
        }
        final HashMap<String, TableInfo.Column> _columnsLocationPoint = new HashMap<String, TableInfo.Column>(4);
        _columnsLocationPoint.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLocationPoint.put("tracker_id", new TableInfo.Column("tracker_id", "INTEGER", true, 0));
        _columnsLocationPoint.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsLocationPoint.put("lng", new TableInfo.Column("lng", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocationPoint = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the child and parent columns, matching the LocationPoint DDL.
        _foreignKeysLocationPoint.add(new TableInfo.ForeignKey("Tracker", "CASCADE", "NO ACTION", Arrays.asList("tracker_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLocationPoint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocationPoint = new TableInfo("LocationPoint", _columnsLocationPoint, _foreignKeysLocationPoint, _indicesLocationPoint);
        final TableInfo _existingLocationPoint = TableInfo.read(_db, "LocationPoint");
        if (!_infoLocationPoint.equals(_existingLocationPoint)) {
          throw new IllegalStateException("Migration didn't properly handle LocationPoint(com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint).\n"
                  + " Expected:\n" + _infoLocationPoint + "\n"
                  + " Found:\n" + _existingLocationPoint);
        }
        final HashMap<String, TableInfo.Column> _columnsLiveLocation = new HashMap<String, TableInfo.Column>(4);
        _columnsLiveLocation.put("remoteId", new TableInfo.Column("remoteId", "TEXT", true, 1));
        _columnsLiveLocation.put("expireTime", new TableInfo.Column("expireTime", "INTEGER", true, 0));
        _columnsLiveLocation.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsLiveLocation.put("trackerId", new TableInfo.Column("trackerId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLiveLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLiveLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLiveLocation = new TableInfo("LiveLocation", _columnsLiveLocation, _foreignKeysLiveLocation, _indicesLiveLocation);
        final TableInfo _existingLiveLocation = TableInfo.read(_db, "LiveLocation");
        if (!_infoLiveLocation.equals(_existingLiveLocation)) {
          throw new IllegalStateException("Migration didn't properly handle LiveLocation(com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation).\n"
                  + " Expected:\n" + _infoLiveLocation + "\n"
                  + " Found:\n" + _existingLiveLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsLastLocation = new HashMap<String, TableInfo.Column>(6);
        _columnsLastLocation.put("user", new TableInfo.Column("user", "TEXT", true, 0));
        _columnsLastLocation.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsLastLocation.put("lng", new TableInfo.Column("lng", "REAL", true, 0));
        _columnsLastLocation.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 0));
        // The text id column is the primary key of last_location even though it is listed fifth.
        _columnsLastLocation.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsLastLocation.put("markerType", new TableInfo.Column("markerType", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLastLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLastLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLastLocation = new TableInfo("last_location", _columnsLastLocation, _foreignKeysLastLocation, _indicesLastLocation);
        final TableInfo _existingLastLocation = TableInfo.read(_db, "last_location");
        if (!_infoLastLocation.equals(_existingLastLocation)) {
          throw new IllegalStateException("Migration didn't properly handle last_location(com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation).\n"
                  + " Expected:\n" + _infoLastLocation + "\n"
                  + " Found:\n" + _existingLastLocation);
        }
      }
    }, "083c1ca67d229b93e40f78a2346b119c", "791e711e4d655c37f069fbc4d1771a4f");
    // The file name and context come from the configuration, and the callback built above is what
    // drives creation, migration checks and opening.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker can report changes only for the tables named here, so a DAO observing any other
    // name would never be invalidated.
    return new InvalidationTracker(this, "Contact","Tracker","LocationPoint","LiveLocation","last_location");
  }

  /**
   * Deletes every row of all five tables, then checkpoints and compacts the file; it must not be
   * called on the main thread.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // On API 21 and above, foreign-key checks are deferred to commit inside the transaction; below
    // that, they are switched off for the connection. Either way the deletes can run in any table
    // order without failing a check partway.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // Changing foreign_keys has no effect inside a transaction, so it is set before
        // beginTransaction.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `Contact`");
      _db.execSQL("DELETE FROM `Tracker`");
      _db.execSQL("DELETE FROM `LocationPoint`");
      _db.execSQL("DELETE FROM `LiveLocation`");
      _db.execSQL("DELETE FROM `last_location`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete throws; the transaction commits only if setTransactionSuccessful was
      // reached. On older devices foreign keys are switched back on afterwards.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint moves logged changes into the main file before VACUUM runs.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Returns the single ContactDAO for this database. The first check avoids locking once the DAO
   * is set, and the second check inside the lock stops two threads from both creating it. The
   * other DAO accessors below follow the same pattern.
   */
  @Override
  public ContactDAO contactDao() {
    if (_contactDAO != null) {
      return _contactDAO;
    } else {
      synchronized(this) {
        if(_contactDAO == null) {
          _contactDAO = new ContactDAO_Impl(this);
        }
        return _contactDAO;
      }
    }
  }

  /**
   * TrackerWithPointsDao_Impl receives this database, so its LiveData queries register with this
   * instance's invalidation tracker.
   */
  @Override
  public TrackerWithPointsDao trackerWithPointsDao() {
    if (_trackerWithPointsDao != null) {
      return _trackerWithPointsDao;
    } else {
      synchronized(this) {
        if(_trackerWithPointsDao == null) {
          _trackerWithPointsDao = new TrackerWithPointsDao_Impl(this);
        }
        return _trackerWithPointsDao;
      }
    }
  }

  @Override
  public LiveLocationDao liveLocationDao() {
    if (_liveLocationDao != null) {
      return _liveLocationDao;
    } else {
      synchronized(this) {
        if(_liveLocationDao == null) {
          _liveLocationDao = new LiveLocationDao_Impl(this);
        }
        return _liveLocationDao;
      }
    }
  }

  @Override
  public LocationPointsDao locationPointsDao() {
    if (_locationPointsDao != null) {
      return _locationPointsDao;
    } else {
      synchronized(this) {
        if(_locationPointsDao == null) {
          _locationPointsDao = new LocationPointsDao_Impl(this);
        }
        return _locationPointsDao;
      }
    }
  }

  /**
   * TrackerDao writes to Tracker, which the tracker-with-points LiveData observes, so its changes
   * trigger that list to recompute.
   */
  @Override
  public TrackerDao trackerDao() {
    if (_trackerDao != null) {
      return _trackerDao;
    } else {
      synchronized(this) {
        if(_trackerDao == null) {
          _trackerDao = new TrackerDao_Impl(this);
        }
        return _trackerDao;
      }
    }
  }

  @Override
  public LastLocationDao lastLocationDao() {
    if (_lastLocationDao != null) {
      return _lastLocationDao;
    } else {
      synchronized(this) {
        if(_lastLocationDao == null) {
          _lastLocationDao = new LastLocationDao_Impl(this);
        }
        return _lastLocationDao;
      }
    }
  }
}
