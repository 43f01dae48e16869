/*
 * Decides whether the new-applicant hint appears and where, publishing a view ID or null through
 * hintViewId. onGroupFetch shows it at most once per instance, and only for the current user as
 * leader of an approval group with pending applications. The hint is placed in the action bar
 * first, and after that it follows isMegamenuOpened.
 */
package com.melvodor.nakamap.components

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R

class ChatNewApplicantHintViewModel(private val isMegamenuOpened: LiveData<Boolean>) {
  private val currentUser: UserValue?
    get() = AccountRepository.currentUser
  private val _hintViewId = MediatorLiveData<Int>()
  private var isHintDisplayed = false

  val hintViewId: LiveData<Int>
    get() = _hintViewId

  fun onGroupFetch(groupValue: GroupValue) {
    if (isHintDisplayed) {
      return
    }

    if (groupValue.joinApplicationsCount <= 0) {
      return
    }

    if (!groupValue.isLeader(currentUser)) {
      return
    }

    if (!groupValue.info.isApproval) {
      return
    }

    isHintDisplayed = true
    _hintViewId.run {
      value = R.id.hintInActionBar

      // While the action-bar hint is showing, megamenu changes are ignored. Once onTouch has set
      // the value to null, opening the megamenu moves the hint there. Closing the megamenu, or a
      // null value, clears the hint and detaches the source.
      addSource(isMegamenuOpened, Observer {
        // Dismiss this view by [ChatNewApplicantHintViewModel.onTouch].
        if (value == R.id.hintInActionBar) {
          return@Observer
        }

        // The value of [isMegamenuOpened] could be 'null'.
        value = if (it == true) {
          R.id.hintInMegamenu
        } else {
          removeSource(isMegamenuOpened)
          null
        }
      })
    }
  }

  fun onTouch() {
    _hintViewId.postValue(null)
  }
}
