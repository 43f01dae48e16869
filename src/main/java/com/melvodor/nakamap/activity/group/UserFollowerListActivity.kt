package com.melvodor.nakamap.activity.group

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R

/**
 * Who follows a user, paged like the list of whom they follow.
 */
class UserFollowerListActivity : UserContactListActivity() {

    override fun title() = R.string.lobi_profile_followers

    override fun load(params: Map<String, String>, callback: API.APICallback<List<UserValue>>) {
        API.getUserFollowers(params, object : Relay<APIRes.GetUserFollowers>(callback) {
            override fun onResponse(response: APIRes.GetUserFollowers) = relay(response.users, response.nextCursor)
        })
    }

    companion object {
        @JvmStatic
        fun startUserFollowerList(uid: String) = start("/user_followers", uid)
    }
}
