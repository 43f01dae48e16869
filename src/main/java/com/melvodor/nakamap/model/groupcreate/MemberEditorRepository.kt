/*
 * Keeps the contact list and the selected members for a group-creation member picker as LiveData.
 * load() fetches contacts from the API 30 at a time, using a cursor. Each page is appended to
 * users, and the cursor is moved forward for the next call. addMember and removeMember rebuild the
 * members list while keeping it at no more than MAX_MEMBERS entries.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.value.UserContactValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback

class MemberEditorRepository {

    private val _loadStatus = MutableLiveData<ApiStatus>()
    val loadStatus: LiveData<ApiStatus> get() = _loadStatus

    // 連絡先一覧
    private val _users = MutableLiveData<List<UserContactValue>>()
    val users: LiveData<List<UserContactValue>> get() = _users

    // 選択済みメンバー一覧
    val members = MutableLiveData<List<UserContactValue>>()

    // 連絡先一覧を取得するためのカーソル
    private var nextCursor: String = ""

    init {
        members.value = emptyList()
        _users.value = emptyList()
    }

    // リストにメンバーを追加する
    fun addMember(user: UserContactValue) {
        // Once 20 members are selected, further additions are silently ignored; the !! relies on
        // init having set members to an empty list.
        if (members.value!!.size >= MAX_MEMBERS) {
            return
        }

        // distinct() drops a user who is already selected; postValue applies the new list later on
        // the main thread, so members.value still holds the old list right after this call.
        members.postValue(members.value?.toMutableList()?.apply { add(user) }?.distinct()?.toList())
    }

    // リストからメンバーを除外する
    fun removeMember(user: UserContactValue) {
        members.postValue(members.value?.filter { it != user })
    }

    // APIから連絡先一覧を取得する
    fun load() {
        // ソースを再描画するだけのトリガー (カーソルを取得しに行くので値はなんでもいい)
        _users.value = _users.value

        // ローディング中は何もしない
        if (loadStatus.value is ApiStatus.Loading) {
            return
        }
        // 連絡先終端まで取得済み
        if (nextCursor == "-1") {
            return
        }

        val user = AccountDatastore.getCurrentUser()

        val params = mutableMapOf<String, String>()
            .also {
                it["token"] = user.token
                it["count"] = 30.toString()
                // The first request sends an empty cursor, which is the initial value of
                // nextCursor.
                it["cursor"] = nextCursor
            }

        API.getMeContacts(params, ApiSuccessCallback(_loadStatus, { response ->
            val contacts = _users.value!!.toMutableList()
            contacts.addAll(response.contacts)
            _users.postValue(contacts.toList())
            nextCursor = response.nextCursor
        }))
    }

    companion object {
        const val MAX_MEMBERS = 20
    }
}
