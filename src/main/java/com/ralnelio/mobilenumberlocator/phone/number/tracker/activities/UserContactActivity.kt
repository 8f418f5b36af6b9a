/*
 * Shows the user's contacts in a searchable list, built from ContactListViewModel results, with ad
 * slots mixed in and a no-data view with a native ad when the list is empty. loadContacts chooses
 * the list's source through the shared StorageService.isContactLoaded flag. While the flag is
 * false, the loader's own result fills the list. Once it is true, the list follows
 * viewModel.contacts(). Tapping a contact either opens a new conversation with that user, posting
 * an event and closing the screen, or sends an invite SMS.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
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
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnContactItemClickListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult

import kotlinx.android.synthetic.main.activity_contact.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.sendSMS
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class UserContactActivity : BaseActivity(), OnContactItemClickListener<Contact> {

    /**
     * Read lazily, on first use in onActivityReady; the launching intent must carry this extra,
     * since casting null to the non-null list type throws.
     */
    private val conversationList: List<Any> by lazy {
        intent.getSerializableExtra(Constants.Extra.CONVERSATION_LIST) as MutableList<Any>
    }
    /**
     * The adapter is built with the SIMPLE type and this activity as its parameters.
     */
    val adapter : ContactAdapter by inject {
        parametersOf(
            AdapterType.SIMPLE,
            this
        )
    }
    val viewModel : ContactListViewModel by viewModel()
    private val storageService : StorageService by inject()

    override fun getLayoutResources(): Int =
        R.layout.activity_contact

    override fun onActivityReady(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)

        // The conversation list is handed to the adapter before any contact items are set.
        adapter.setConversationList(conversationList)

        rv_contacts.layoutManager =
            LinearLayoutManager(this)
        rv_contacts.adapter = adapter

        loadContacts()

        // Each change of the search text runs the adapter's filter, so filtering works on whatever
        // items loadData last set.
        search_view.onChange {
            adapter.filter.filter(it)
        }

        adapter.onContactItemClickListner = this

        // Reload puts the views back into the loading state before calling loadContacts again.
        btnReload.setOnClickListener {
            pb_loading.visibleViews()
            rv_contacts.visibleViews()
            llNoData.goneViews()
            loadContacts()
        }
    }

    private fun loadContacts(){
        // Each call observes a new result of loadAndInsertContact; Loading toggles the spinner
        // against the list, and Failure only shows a toast.
        viewModel.loadAndInsertContact().observe(this, Observer {

                when(it){
                    is KResult.Failure -> {
                        toast(getString(R.string.something_went_wrong_msg))
                    }
                    is KResult.Loading -> {
                        when {
                            it.isLoading() -> {
                                pb_loading.visibility = View.VISIBLE
                                rv_contacts.visibility = View.GONE
                            }
                            else -> {
                                pb_loading.visibility = View.GONE
                                rv_contacts.visibility = View.VISIBLE
                            }
                        }
                    }
                    is KResult.Success -> {
                        // Contacts sharing a phone number collapse to the first one seen, so two
                        // entries for the same number leave one item.
                        val list: List<Contact>? =  it.data?.contacts?.distinctBy { contact -> contact.phone }
                        // Only on the first load is this result shown directly; on later loads the
                        // contacts() observer fills the list instead.
                        if(!storageService.isContactLoaded) {
                            loadData(list)
                        }
                        // Every deduplicated contact is passed to insertContact, whether or not
                        // the flag was already set.
                        list?.forEach {
                            viewModel.insertContact(it)
                        }
                        // Set only after a Success, so a failed first load leaves the next call on
                        // the direct path.
                        storageService.isContactLoaded = true
                    }
                }
        })

        // Checked right away when loadContacts is called, not when the result arrives, so on a
        // first run no contacts() observer is added by this call.
        if(storageService.isContactLoaded){
            viewModel.contacts().observe(this, Observer {
                loadData(it)
            })
        }
    }

    /**
     * Fills the list, or shows the no-data view and an ad when the list is null or empty.
     */
    private fun loadData(list: List<Contact>?){
        if(list.isNullOrEmpty()){
            loadAd()
        }else{
            nativeAdLayout.goneViews()
            llNoData.goneViews()
            // Items are sorted by fullname before the ads are mixed in.
            val sortedList = list.sortedBy { it.fullname }
            var size = 0
            val items = mutableListOf<Any>()
            // An ad slot is inserted for every tenth contact
            sortedList.forEach { contact ->
                if(size % 10 == 0){
                    items.add(size, Ads())
                }
                items.add(contact)
                size++
            }
            rv_contacts.visibility = View.VISIBLE
            // The adapter's items are replaced as a whole with the mixed list of Ads and Contact
            // objects.
            adapter.items = items
        }
    }

    private fun loadAd(){

        rv_contacts.goneViews()
        llNoData.visibleViews()
        // The ad container becomes visible only when loadNativeAd calls back.
        loadNativeAd(nativeAdLayout, R.layout.native_grid_ad) {
            nativeAdLayout.visibleViews()
        }
    }

    override fun onItemClick(t: Contact, position: Int) {
    }

    override fun onAddItemClick(user: User, position: Int) {
        // The dialog is created here but only shown while the Loading result reports isLoading.
        val progressDialog = indeterminateProgressDialog(
            "Creating new conversation with ${user.firstname} ${user.lastname}",
            "Loading..."
        )
        viewModel.createNewConversation(user).observe(this, Observer {
            when(it){
                is KResult.Failure ->{
                    // The Error subtype of Failure gets a dialog; any other failure gets only a
                    // toast.
                    if (it is KResult.Failure.Error) {
                        alert(getString(R.string.conversation_friend_error), getString(R.string.friend_added_error)) {
                            positiveButton(getString(R.string.ok)) {
                                it.dismiss()
                            }
                        }.show()
                    } else {
                        toast(getString(R.string.something_went_wrong_msg))
                    }
                }

                is KResult.Loading ->{
                    when{
                        it.isLoading() -> {
                            progressDialog.show()
                        }
                        else ->{
                            progressDialog.dismiss()
                        }
                    }
                }

                is KResult.Success ->{
                    // The created conversation is posted on the default EventBus; the screen
                    // closes only after the user confirms the dialog.
                    EventBus.getDefault().post(Events.OnNewConversation(it.data))
                    alert(getString(R.string.conversation_friend_created), getString(R.string.friend_added)) {
                        okButton {
                            it.dismiss()
                            finish()
                        }
                    }.show()
                }
            }
        })
    }

    override fun onInviteItemClick(t: Contact, position: Int) {
        // The invite text is the invite_user string with the share_link string filled in, sent to
        // the tapped contact's phone.
        sendSMS(t.phone, getString(R.string.invite_user, getString(R.string.share_link)))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item: MenuItem? = menu?.findItem(R.id.action_search)
        // Binds the search view to the toolbar's search menu item.
        search_view.setMenuItem(item)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back first closes an open search; only a second press leaves the screen.
        if (search_view.isSearchOpen)
            search_view.closeSearch()
        else
            supportFinishAfterTransition()
    }
}
