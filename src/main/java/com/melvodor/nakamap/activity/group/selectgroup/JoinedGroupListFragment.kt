package com.melvodor.nakamap.activity.group.selectgroup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APISync
import com.melvodor.libnakamap.net.builder.GetGroupsV3ParamsBuilder
import com.melvodor.libnakamap.net.builder.GetPublicGroupsParamsBuilder
import com.melvodor.libnakamap.type.GroupCategoryType
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.fragments.BaseFragment
import com.melvodor.nakamap.utils.AppUtil
import com.melvodor.nakamap.utils.EmoticonUtil

/**
 * My public or my private groups, for the host to pick one. The stored list shows first, then
 * every page from the server.
 */
class JoinedGroupListFragment : BaseFragment() {

    interface Callback {
        fun onClickGroup(group: GroupDetailValue)
    }

    private lateinit var adapter: ArrayAdapter<GroupDetailValue>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.lobi_joined_group_list_fragment, container, false)
        val listView = root.findViewById<ListView>(R.id.lobi_joined_group_listview)
        adapter = GroupAdapter(inflater.context)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            (activity as? Callback)?.onClickGroup(adapter.getItem(position)!!)
        }
        load()
        return root
    }

    private fun load() {
        val type = arguments?.getSerializable(ARG_GROUP_TYPE) as GroupType
        val user = arguments?.getSerializable(ARG_USER) as UserValue
        val categoryType = if (type == GroupType.PUBLIC) GroupCategoryType.PUBLIC else GroupCategoryType.PRIVATE
        TransactionDatastore.getCategory(categoryType)?.let { show(it.groupDetails) }
        API.getExecutorService().submit {
            try {
                val groups = ArrayList<GroupDetailValue>()
                var page = 1
                while (true) {
                    val category = if (type == GroupType.PUBLIC) {
                        APISync.getPublicGroups(GetPublicGroupsParamsBuilder.of(user).count(20).page(page)
                            .withArchived(AppUtil.getWithArchived()).build()).categories[0]
                    } else {
                        APISync.getGroupsV3(GetGroupsV3ParamsBuilder.of(user).count(20).page(page)
                            .withArchived(AppUtil.getWithArchived()).build()).categories[0]
                    }
                    val details = category.groupDetails
                    if (details.isNullOrEmpty()) break
                    groups.addAll(details)
                    page++
                }
                runOnUiThreadSafely(Runnable { show(groups) })
            } catch (e: APISync.APISyncException) {
                e.printStackTrace()
            }
        }
    }

    private fun show(groups: List<GroupDetailValue>) {
        adapter.clear()
        adapter.addAll(groups)
    }

    private class GroupAdapter(context: Context) : ArrayAdapter<GroupDetailValue>(context, 0) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.lobi_joined_group_list_item, parent, false)
            val group = getItem(position)!!
            view.findViewById<ImageLoaderView>(R.id.lobi_joined_group_list_item_icon).loadImage(group.icon)
            view.findViewById<TextView>(R.id.lobi_joined_group_list_item_name).text =
                EmoticonUtil.getEmoticonSpannedText(context, group.name)
            return view
        }
    }

    companion object {
        private const val ARG_GROUP_TYPE = "ARG_GROUP_TYPE"
        private const val ARG_USER = "ARG_USER"

        @JvmStatic
        fun newInstance(type: GroupType, user: UserValue): JoinedGroupListFragment {
            val fragment = JoinedGroupListFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_GROUP_TYPE, type)
                putSerializable(ARG_USER, user)
            }
            return fragment
        }
    }
}
