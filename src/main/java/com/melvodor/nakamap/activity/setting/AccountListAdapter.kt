/*
 * Supplies the rows of a list of user accounts. Each row shows the user's icon cropped to a
 * circle, the user's name, and a check mark that is visible only on the current user's row. Rows
 * are reused through convertView, so every call sets each view again instead of only on first
 * inflation.
 */
package com.melvodor.nakamap.activity.setting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R

internal class AccountListAdapter(context: Context, currentUser: UserValue, accountList: List<UserValue>) : BaseAdapter() {

    private val currentUser: UserValue
    private val accountList: List<UserValue>

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        this.currentUser = currentUser
        this.accountList = accountList
    }

    override fun getCount(): Int {
        return accountList.size
    }

    override fun getItem(position: Int): UserValue {
        return accountList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself. A null convertView
            // means there is no row to reuse.
            convertView = inflater.inflate(R.layout.account_list_item, parent, false)!!
        }
        val user = getItem(position)

        val icon = convertView.findViewById(R.id.avatar) as ImageView
        Glide.with(convertView.context)
                .load(user.getIcon())
                .apply(RequestOptions.circleCropTransform())
                .into(icon)

        val name = convertView.findViewById(R.id.name) as TextView
        name.text = user.getName()

        val checkMark = convertView.findViewById(R.id.checkMark) as ImageView
        // The match uses UserValue equality. The GONE branch is needed because a reused row may
        // still show the mark from another user.
        checkMark.visibility = if (user == currentUser) View.VISIBLE else View.GONE

        return convertView
    }
}
