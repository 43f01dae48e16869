package com.melvodor.nakamap.activity.group

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.profile.ProfileTopActivity
import com.melvodor.nakamap.components.ImageLoaderView

/**
 * Users in titled sections (or one untitled list); a tap opens the user's profile.
 */
class UserListAdapter(private val context: Context) : BaseAdapter() {

    private val rows = ArrayList<Any>()

    fun setUsers(users: List<UserValue>) {
        rows.clear()
        rows.addAll(users)
        notifyDataSetChanged()
    }

    fun addUsers(users: List<UserValue>) {
        rows.addAll(users)
        notifyDataSetChanged()
    }

    /**
     * Empty sections are left out.
     */
    fun setSections(sections: List<Pair<String, List<UserValue>>>) {
        rows.clear()
        sections.filter { it.second.isNotEmpty() }.forEach { (title, users) ->
            rows.add(title)
            rows.addAll(users)
        }
        notifyDataSetChanged()
    }

    override fun getCount() = rows.size

    override fun getItem(position: Int): Any = rows[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (rows[position] is String) 0 else 1

    override fun isEnabled(position: Int) = rows[position] is UserValue

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        if (row is String) {
            val view = (convertView ?: LayoutInflater.from(context).inflate(R.layout.lobi_user_list_section, parent, false)) as TextView
            view.text = row
            return view
        }
        val user = row as UserValue
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.lobi_user_list_item, parent, false)
        view.findViewById<ImageLoaderView>(R.id.lobi_user_list_item_icon).loadImage(user.icon)
        view.findViewById<TextView>(R.id.lobi_user_list_item_name).text = user.name
        view.setOnClickListener { ProfileTopActivity.startProfile(AccountDatastore.getCurrentUser(), user) }
        return view
    }
}
