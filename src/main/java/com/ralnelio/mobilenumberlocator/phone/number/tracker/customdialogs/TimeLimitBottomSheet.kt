/*
 * Shows a bottom sheet that cannot be cancelled and lists time options from storage, then reports
 * the user's choice through the constructor callback. The list comes from the
 * storageService.listTimes LiveData and goes into an injected adapter, whose row clicks come back
 * to onItemClick. Row 0 opens a time picker that produces an absolute timestamp. The other rows
 * pass the row's own time value, and the cancel button reports false, false, 0. Every path calls
 * the callback before it dismisses the sheet.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.app.TimePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseBottomSheetDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.TimeModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnItemClickListener
import kotlinx.android.synthetic.main.fragment_time_limit_bottom_sheet.view.*
import org.koin.android.ext.android.inject
import java.util.Calendar

/**
 * The callback gets three arguments: whether a time was chosen, whether it came from the custom
 * picker, and the time value. The default does nothing, so a sheet built without a callback only
 * dismisses.
 */
class TimeLimitBottomSheet(private val onTimeSelected: (Boolean, Boolean, Long) -> Unit = { _, _, _ -> }) :
    BaseBottomSheetDialogFragment(),
    OnItemClickListener<TimeModel> {
    override val closesWhenRestored = true
    private val storageService by inject<StorageService>()
    private val adapter by inject<TimeAdapter>()
    // These hold the hour and minute at the moment the picker opened. timePicker sets them before
    // it shows the dialog, because the listener compares the picked time against them.
    private var mHour: Int = 0
    private var mMinute: Int = 0

    override fun onItemClick(t: TimeModel, position: Int) {
        // The first entry lets the user pick a custom time
        if (position == 0) {
            timePicker { time ->
                onTimeSelected(true, true, time)
                dismiss()

            }
        } else {
            onTimeSelected(true, false, t.time)
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Back and outside taps cannot close the sheet, so it closes only through one of the
        // onTimeSelected calls.
        isCancelable = false

        view!!.rv_times.setLayoutManager(LinearLayoutManager(requireActivity()))
        view!!.rv_times.adapter = adapter
        view!!.rv_times.addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))
        adapter.onItemClickListener = this
        // Observing with viewLifecycleOwner replaces the adapter's items on each storage emission
        // and stops once the sheet's view is destroyed.
        storageService.listTimes.observe(viewLifecycleOwner, {
            adapter.items = it
        })
        view!!.btn_cancel.setOnClickListener {
            onTimeSelected(false, false, 0)
            dismiss()
        }


    }


    fun timePicker(onTimeSet: (Long) -> Unit) {
        val currentTime = Calendar.getInstance()
        mHour = currentTime.get(Calendar.HOUR_OF_DAY)
        mMinute = currentTime.get(Calendar.MINUTE)
        // Only hour and minute get replaced, so seconds and millis stay from now. A time of day
        // earlier than the current minute is that time tomorrow: at 14:30:45, picking 09:00 gives
        // tomorrow 09:00:45, and picking 14:30 gives today 14:30:45.
        val calendar = Calendar.getInstance()

        // The dialog opens at the current hour and minute, and false selects the 12-hour display.
        TimePickerDialog(
            requireActivity(),
            TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour)
                calendar.set(Calendar.MINUTE, selectedMinute)
                if (selectedHour * 60 + selectedMinute < mHour * 60 + mMinute) calendar.add(Calendar.DAY_OF_MONTH, 1)
                onTimeSet(calendar.timeInMillis)
            },
            mHour, mMinute,
            false
        ).show()
    }

    override fun getLayoutResources(): Int = R.layout.fragment_time_limit_bottom_sheet


}
