/*
 * Stores and reads back contacts, live locations, received location shares, last locations and raw
 * history rows in the app's Room database, mostly through repositories resolved from the global
 * Koin context and once through the DAOs directly. The repositories answer either through LiveData
 * or through callbacks posted to the main thread. The helpers waitFor, await and answer turn both
 * kinds of answer into plain values: they idle Robolectric's main looper and poll for up to ten
 * seconds. After each test, closeDatabase closes the database, calls destroyInstance and stops
 * Koin, so no instance is left over for the next test.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db

import android.os.Looper
import androidx.lifecycle.LiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LocationPoint
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Tracker
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ContactRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.LocationHistoryRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** Issue 5: the app's Room database as AppDatabase.invoke() opens it, used through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    /**
     * Attached to stored rows and compared with equals after reading them back, so its stored form
     * must read back equal to this value.
     */
    private val user = User(_id = 7, firstname = "Ann", lastname = "Lee", phone = "923001234567")

    /**
     * Reified so that T reaches Koin's get(); it throws if Koin has not been started or has no
     * definition for T.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** The repositories query off the main thread and answer on it: run both until [result] gives a value. */
    private fun <T> waitFor(result: () -> T?): T {
        // Each round first lets main-thread work run, then asks result; null means "not yet", and
        // the 10 ms sleep gives background query threads time to finish.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            // Throws IllegalStateException once the ten seconds are used up, so a missing answer
            // fails the test instead of hanging it.
            check(System.currentTimeMillis() < end) { "no answer from the database" }
            Thread.sleep(10)
        }
    }

    /**
     * The empty observer makes the LiveData active so that Room runs its query; it is never
     * removed. The until check lets callers skip earlier values, for example a one-row list while
     * they wait for two rows.
     */
    private fun <T> LiveData<T>.await(until: (T) -> Boolean): T {
        observeForever { }
        return waitFor { value?.takeIf { until(it) } }
    }

    /**
     * Collects whatever the callback delivers and returns the first value, even when that value is
     * null. That is why answer alone can assert a null lookup, while waitFor wrapped around answer
     * repeats the whole lookup until it is non-null.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers.add(it) }
        return waitFor { answers.takeIf { it.isNotEmpty() } }[0]
    }

    @After
    fun closeDatabase() {
        // invoke() gives the same singleton that the tests used; closing it before destroyInstance
        // releases the open database.
        AppDatabase.invoke().close()
        AppDatabase.destroyInstance()
        stopKoin()
    }

    @Test
    fun contactsAreStoredAndReadBackOnePerPhone() {
        val repository = koin<ContactRepository>()
        // Taken before the inserts so that await sees the list grow.
        val contacts = repository.contacts()
        repository.insertContact(Contact(1, "Ann", "923001234567", listOf("ann@example.org"), "", "mobile").also { it.user = user })
        repository.insertContact(Contact(2, "Bob", "923007654321", listOf(), "", "work"))
        // single throws unless exactly one stored row has contactId 1.
        val ann = contacts.await { it.size == 2 }.single { it.contactId == 1 }
        assertEquals(listOf("ann@example.org"), ann.emails)
        assertEquals(user, ann.user)

        // The phone is unique: the same number again replaces the stored contact.
        repository.insertContact(Contact(3, "Ann Home", "923001234567", listOf(), "", "home"))
        // Waits for the replacing row, id 3, to appear. The sorted names then show that the old
        // row for that phone is gone and that the other contact is untouched.
        val stored = contacts.await { list -> list.any { it.contactId == 3 } }
        assertEquals(listOf("Ann Home", "Bob"), stored.map { it.fullname }.sorted())
    }

    @Test
    fun liveLocationIsFoundByRemoteIdAndRemoved() {
        val repository = koin<MapRepository>()
        val now = System.currentTimeMillis()
        // trackerId is set to now. The second argument lies a minute ahead, and isLocationEnable
        // answers true for this row.
        repository.insertLiveLocation(LiveLocation("room-1", now + 60_000, IdsType.USER.name, now))
        // The insert runs asynchronously, so an early lookup can answer null; waitFor repeats it
        // until the row is visible.
        val found = waitFor { answer<LiveLocation?> { repository.findLiveLocationByRemoteId("room-1", it) } }
        assertEquals(now, found.trackerId)
        assertEquals(true, answer<Boolean> { repository.isLocationEnable("room-1", it) })

        // The delete callback takes no argument. Completing it with Unit makes answer wait until
        // the delete is done, so the next lookup cannot race it.
        answer<Unit> { done -> repository.deleteByRemoteId("room-1") { done(Unit) } }
        assertNull(answer<LiveLocation?> { repository.findLiveLocationByRemoteId("room-1", it) })
    }

    @Test
    fun receivedLocationShareIsReadBackAsHistory() {
        val repository = koin<MapRepository>()
        val history = koin<LocationHistoryRepository>().tracksHistory
        repository.insertTracker(LocationShare("room-1", 31.5, 74.3, user, 42))
        // Waiting for the first point before sending the second keeps the points in sending order.
        // Both shares carry tracker id 42 and must end up under one tracker.
        history.await { it.singleOrNull()?.locationPoints?.size == 1 }
        repository.insertTracker(LocationShare("room-1", 31.6, 74.4, user, 42))

        val track = history.await { it.singleOrNull()?.locationPoints?.size == 2 }.single()
        assertEquals(42L, track.tracker.id)
        assertEquals("room-1", track.tracker.conversationId)
        assertEquals(user, track.tracker.user)
        // The points read back in the order the shares were inserted.
        assertEquals(listOf(31.5 to 74.3, 31.6 to 74.4), track.locationPoints.map { it.lat to it.lng })
    }

    @Test
    fun lastLocationsAreSavedAndFoundById() {
        val repository = koin<MapRepository>()
        val all = repository.findAllLastLocation()
        // The arguments are the user, lat, lng, the group flag, the id and the marker type; only
        // the id "7" is saved twice below.
        repository.saveLastLocation(LastLocation(user, 31.5, 74.3, false, "7", MarkerType.LAST.name))
        repository.saveLastLocation(LastLocation(user, 31.0, 74.0, true, "group-1", MarkerType.LAST.name))
        all.await { it.size == 2 }
        // Saving an id again keeps only its latest location.
        repository.saveLastLocation(LastLocation(user, 32.0, 75.0, false, "7", MarkerType.LAST.name))
        all.await { list -> list.any { it.lat == 32.0 } }

        // The lookup returns the whole latest save for "7", with lat 32.0 and lng 75.0.
        assertEquals(LastLocation(user, 32.0, 75.0, false, "7", MarkerType.LAST.name),
            answer<LastLocation?> { repository.findLastLocationById("7", it) })
        assertEquals(listOf(true), answer<List<LastLocation>> { repository.findAllLastLocationById("group-1", it) }.map { it.isGroup })
        assertNull(answer<LastLocation?> { repository.findLastLocationById("nobody", it) })
        // The list still holds two rows, so the second save under "7" replaced its row instead of
        // adding one.
        assertEquals(2, all.value!!.size)
    }

    @Test
    fun historyRowsComeInTheOrderTheirQueriesDeclare() {
        // Uses the DAOs directly rather than the repositories, to pin down the row order each
        // query returns.
        val db = AppDatabase.invoke()
        // Room refuses the main thread; one writer keeps the rows in this order.
        fun onDisk(write: () -> Unit) = Executors.newSingleThreadExecutor().submit(write).get()
        onDisk {
            // Tracker ids 1000 and 2000 both belong to conversation "7". Tracker 1000 gets one
            // point and tracker 2000 gets two.
            db.trackerDao().insertTracker(Tracker(1_000, "7", user))
            db.trackerDao().insertTracker(Tracker(2_000, "7", user))
            listOf(1_000L to 31.5, 2_000L to 31.6, 2_000L to 31.7).forEach { (tracker, lat) ->
                db.locationPointsDao().insertLocationPoint(LocationPoint(tracker, lat, 74.0))
            }
            db.liveLocationDao().insertLiveLocation(LiveLocation("7", 9_000, IdsType.USER.name, 2_000))
            db.liveLocationDao().insertLiveLocation(LiveLocation("group-1", 5_000, IdsType.GROUP.name, 1_000))
        }
        // Trackers are keyed by the time their share started: the newest share first.
        assertEquals(listOf(2_000L, 1_000L), db.trackerDao().findAll().await { it.size == 2 }.map { it.id })
        // Per conversation the order is reversed: the oldest tracker comes first.
        assertEquals(listOf(1_000L, 2_000L), db.trackerDao().findByConversation("7").await { it.size == 2 }.map { it.id })
        val points = db.locationPointsDao().findAll().await { it.size == 3 }
        // findAll returns the points last inserted first.
        assertEquals(listOf(31.7, 31.6, 31.5), points.map { it.lat })
        // The live location inserted second, "group-1", comes first.
        assertEquals(listOf("group-1", "7"), db.liveLocationDao().findAll().await { it.size == 2 }.map { it.remoteId })

        // A point written again under its id replaces the stored one.
        onDisk { db.locationPointsDao().insertLocationPoint(LocationPoint(2_000, 40.0, 70.0).apply { id = points[0].id }) }
        // Tracker 2000 keeps its 31.6 point, and its 31.7 point (points[0]) now reads 40.0, so
        // there are still two rows and not three.
        assertEquals(listOf(31.6, 40.0),
            db.locationPointsDao().findLocationPointsByTrackerId(2_000).await { list -> list.any { it.lat == 40.0 } }.map { it.lat })
    }
}
