/*
 * Shows the logged-in accounts in a bottom sheet list, with a footer row for logging in with
 * another account. It passes the tapped row to the target fragment. The current user and the
 * account list are read once from AccountDatastore when the fragment is built. The same list fills
 * the adapter and maps tap positions back to accounts, so the two stay aligned. After a tap
 * reaches a listener, the sheet dismisses itself.
 */
package com.melvodor.nakamap.activity.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.view.BottomSheetListView

class AccountListBottomSheetDialog : BottomSheetDialogFragment() {

    private val currentUser: UserValue
    private val accountList: List<UserValue>
    /**
     * This is lazy because context exists only once the fragment is attached. Its first use is in
     * onViewCreated.
     */
    private val accountListAdapter: AccountListAdapter by lazy {
        AccountListAdapter(context!!, currentUser, accountList)
    }

    init {
        currentUser = AccountDatastore.getCurrentUser()
        accountList = AccountDatastore.getDefaultUsers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.account_list_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val footer = LayoutInflater.from(context)
                .inflate(
                        android.R.layout.simple_list_item_1,
                        view.findViewById<BottomSheetListView>(R.id.listView),
                        false) as TextView
        footer.setText(R.string.lobi_switch_account_login_with_other)
        footer.setBackgroundResource(R.drawable.lobi_background_white_selector)

        view.findViewById<BottomSheetListView>(R.id.listView).run {
            adapter = accountListAdapter
            // The footer comes after all adapter rows, so its position equals accountList.size.
            // Passing true makes it selectable, so it fires the item click listener.
            addFooterView(footer, null, true)
            setOnItemClickListener { _, _, position, _ ->
                onItemClick(position)
            }
        }
    }

    private fun onItemClick(position: Int) {
        // If the target fragment does not implement the listener, the tap is ignored and the sheet
        // stays open.
        if (targetFragment !is OnAccountItemClickListener) {
            return
        }
        val listener = targetFragment as OnAccountItemClickListener
        // For example, with two accounts, positions 0 and 1 are accounts and position 2 is the
        // footer.
        if (position < accountList.size) {
            val selectedAccount = accountList[position]
            listener.onLoggedInAccountClick(selectedAccount, currentUser)
        } else {
            // フッター（他のアカウントでログイン）が押された
            listener.onLoginOtherAccountClick()
        }
        dismiss()
    }
}
