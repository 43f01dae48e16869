package com.melvodor.nakamap.groupcreate.groupparent

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Which tab of the parent picker is shown.
 */
class GroupParentSelectViewModel : ViewModel() {

    sealed class Tab {
        object Game : Tab()
        object Category : Tab()
    }

    val selectedTab = MutableLiveData<Tab>()
}
