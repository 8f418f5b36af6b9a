/*
 * Lets the user pick contacts for a group, either to start a new group or to add members to an
 * existing group passed in the intent. The selectable contact list and the horizontal list of
 * chosen users mirror each other: a selection change in one adds or removes the item in the other,
 * and both refresh the next button. Contacts are fetched and written to local storage through the
 * view model, while a second observer of the stored contacts rebuilds the list. The next button
 * either saves the chosen users into the group, or opens group creation after an interstitial and
 * passes its OK result back.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.AdapterType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ContactAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.startActivityForResult
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import com.syvidor.k4retrofit.k4retro.imp.KResult
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_add_new_participants.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class AddNewParticipantsActivity : BaseActivity() {
    val viewModel by lazy { getViewModel<ContactListViewModel>() }
    lateinit var groupUserAdapter: GroupUserAdapter
    /**
     * Only the presence of the extra matters here, not its value.
     */
    var hasAddUser = false
    var group: Group? = null
    override fun getLayoutResources(): Int = R.layout.activity_add_new_participants

    /**
     * Lazy, so the adapter is built from Koin with the selection type and this activity the first
     * time it is used in onActivityReady.
     */
    val adapter by lazy {
        getKoin().get<ContactAdapter> {
            parametersOf(AdapterType.SELECTION, this)
        }
    }

    private val storageService by lazy { getKoin().get<StorageService>() }
    override fun onActivityReady(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        hasAddUser = intent.hasExtra(Constants.Extra.ADD_USER_TO_GROUP)
        if (intent.hasExtra(Constants.Extra.GROUP)) {
            // With as?, an extra that is not a Group leaves group null, and the add-users click
            // then only finishes.
            group = intent.getSerializableExtra(Constants.Extra.GROUP) as? Group
        }
        groupUserAdapter = GroupUserAdapter()
        rv_selected_contacts.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_selected_contacts.adapter = groupUserAdapter
        search_view.onChange {
            adapter.filter.filter(it)
        }
        adapter.setOnSelectionChangeListener {
            if (it.isSelected) groupUserAdapter.addItem(it) else groupUserAdapter.removeItem(it)
            showHideNext()
        }
        groupUserAdapter.setOnItemRemoveListener {
            // Toggles the matching row in the contact list using the position stored on the
            // removed item, so the two lists stay in step.
            adapter.toggleSelection(it.position)
            showHideNext()

        }
        btn_next.text = if (hasAddUser) getString(R.string.add_users) else getString(R.string.next)

        btn_next.setOnClickListener {
            if (hasAddUser) {
                group?.let {
                    // Replaces the group's whole user list with the selected contacts' users and
                    // makes the current user admin before saving.
                    it.users = groupUserAdapter.items.map { selected ->
                        selected.contact.user
                    } as MutableList<User>
                    it.admin = viewModel.getUser()
                    viewModel.addUsersInGroup(it)
                }
                // Runs whether or not group was set, without waiting for the save.
                finish()
            } else
                KInterstitialAd.showInterstitial {
                    startActivityForResult(
                        Intent(
                            this@AddNewParticipantsActivity,
                            CreateNewGroupActivity::class.java
                        ).apply {
                            putExtra(
                                Constants.Extra.PARTICIPANTS,
                                groupUserAdapter.items as Serializable
                            )
                            // Sends the contact adapter's current item count along with the
                            // selected participants.
                            putExtra(
                                Constants.Extra.PARTICIPANTS_COUNT,
                                adapter.itemCount
                            )
                        }) {
                        // Only an OK result is passed back and closes this screen; any other
                        // result leaves the selection open.
                        if (it.resultCode == RESULT_OK) {
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                }
        }
        rv_contacts.layoutManager = LinearLayoutManager(this)
        rv_contacts.adapter = adapter
        loadContacts()
        // Restores the loading and list views and hides the empty panel before fetching again.
        btnReload.setOnClickListener {
            pb_loading.visibleViews()
            rv_contacts.visibleViews()
            llNoData.goneViews()
            loadContacts()
        }

    }

    private fun loadContacts() {
        viewModel.loadAndInsertContact().observe(this, Observer {
            when (it) {
                is KResult.Failure -> {
                    toast(getString(R.string.something_went_wrong_msg))
                }
                is KResult.Loading -> if (it.isLoading) {
                    pb_loading.visibility = View.VISIBLE
                    rv_contacts.visibility = View.GONE

                } else {
                    pb_loading.visibility = View.GONE
                    rv_contacts.visibility = View.VISIBLE
                }
                is KResult.Success -> {
                    // Keeps the first contact for each phone number.
                    val list = it.data?.contacts?.distinctBy { it.phone }
                    // Until the flag is set, the fetched list is shown directly; after that the
                    // list comes from the stored-contacts observer below.
                    if (!storageService.isContactLoaded) loadData(list)
                    list?.forEach { contact ->
                        viewModel.insertContact(contact)
                    }
                    storageService.isContactLoaded = true
                }
            }
        })

        // Re-renders every time the stored contacts change.
        viewModel.contacts().observe(this, Observer {
            loadData(it)
        })
    }

    private fun loadData(list: List<Contact>?) {
        // index always equals outList's size, so each add appends. Example: six contacts where the
        // one at position 4 has no user give Ads, c0, c1, c2, c3, c5.
        var index = 0
        if (list.isNullOrEmpty()) {
            loadAd()
        } else {
            val outList = arrayListOf<Any>()
            // position counts every source contact, including skipped ones, so an ad due at a
            // skipped contact is not added.
            list.forEachIndexed { position, contact ->
                val user = group?.users?.find { it.phone == contact.phone }
                // Skips contacts already in the group (matched by phone) and contacts without a
                // user.
                if (user == null && contact.user != null) {
                    // an ad slot goes before contacts whose source position is a multiple of four
                    if (position % 4 == 0) {
                        outList.add(index++, Ads())
                    }
                    outList.add(index++, contact)
                }
            }
            // If every contact was filtered out, the empty state is shown just as for an empty
            // list.
            if (outList.isEmpty())
                loadAd()
            else {
                llNoData.goneViews()
                rv_contacts.visibility = View.VISIBLE
                adapter.items = outList
            }
        }
    }

    /**
     * Hides the list, shows the no-data panel, and reveals the native ad layout once the
     * ad-loading callback runs.
     */
    private fun loadAd() {
        rv_contacts.goneViews()
        llNoData.visibleViews()
        loadNativeAd(nativeAdLayout, R.layout.native_grid_ad) {
            nativeAdLayout.visibleViews()
        }
    }

    private fun showHideNext() {
        // The button is shown only while at least one participant is selected.
        if (groupUserAdapter.itemCount > 0)
            btn_next.visibleViews()
        else
            btn_next.goneViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item = menu?.findItem(R.id.action_search)
        // Binds the search view to the inflated search menu item.
        search_view.setMenuItem(item)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back closes an open search first and leaves the screen only when search is closed.
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else
            supportFinishAfterTransition()
    }
}
