package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.RateAppActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.livedata.toSingleEvent
import com.ralnelio.mobilenumberlocator.phone.number.tracker.receivers.NetworkChangedReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.LocaleManager

@RunWith(RobolectricTestRunner::class)
class B1ScratchTest {
    @Test
    fun all() {
        val activity = Robolectric.buildActivity(RateAppActivity::class.java).setup().get()
        var net: Boolean? = null
        activity.setNetworkCallback { net = it }
        NetworkChangedReceiver().onReceive(activity, null)
        ShadowLooper.idleMainLooper()
        println("net=$net")
        assertTrue(net != null)

        LocaleManager.setNewLocale(activity, "ur")
        assertEquals(1, activity.getIndexOfSelectedLanguage(LocaleManager.getCurrentLanguage(activity)))
        assertEquals("ur", activity.getSelectedLangaugeByIndex(-1).code)
        LocaleManager.setNewLocale(activity, "en")

        val source = MutableLiveData<Int>()
        val single = source.toSingleEvent()
        val seen = mutableListOf<Int>()
        single.observe(activity) { seen.add(it) }
        source.value = 1
        source.value = 2
        single.observe(activity) { seen.add(100 + it) }
        println("seen=$seen")

        val et = EditText(activity)
        var text = ""
        et.onChange { text = it }
        et.setText("a@b.co")
        assertTrue(text.isValidEmail())
        assertEquals("x", """{"a":"x"}""".fromJson(Map::class.java)["a"])
        println(mapOf("a" to 1).toJson())
        println(fromJson("not json{", Map::class.java))

        ImageView(activity).loadImage(null)
        ImageView(activity).loadImage(5L)

        var got: OnActivityFragmentResult.OnResult? = null
        RuntimeActivityResult(activity, Intent(MediaStore.ACTION_IMAGE_CAPTURE), { got = it },
            "com.isoft.phonetracker.livemobilelocation.provider",
            activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)).ask()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity).nextStartedActivityForResult
        println("started=${started.intent} ${started.intent.extras?.get(MediaStore.EXTRA_OUTPUT)}")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        println("got=$got ${got?.data?.data}")
        assertTrue(got?.data?.data != null)
        println("bitmap=${got?.data?.data.getBitmap()}")

        val timer = countDownTimer(1000, 100, onTick = {}) {}
        timer.cancel()
        println(getTodayYestFromMillis(System.currentTimeMillis()) + " / " + (System.currentTimeMillis() - 86400000L * 3).toDayTimeOrDate())
        val pager = PagerAdapter(activity.supportFragmentManager)
        pager.addFragment(androidx.fragment.app.Fragment())
        assertEquals(1, pager.count)
        changeStatusBar(activity, true, true, true)
        activity.setLightStatusBar()
        activity.isKeyBoardShowing { }
    }
}
