/*
 * Shows the group's tags as a multiple-choice list in a dialog and writes each check or uncheck
 * into the hosting activity's view model, so the dialog and the settings screen share one tag
 * state. The list is rebuilt from tagStates whenever they change. Clicks go back through checkTag
 * and clearTag, and the neutral button calls clearAllTags.
 */
package com.melvodor.nakamap.components.group

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatGroupSettingsViewModel

/**
 * Lets the user pick the group's tags in the settings screen's [TagEditorViewModel]; the screen
 * posts them when its settings are saved.
 */
class TagEditorDialogFragment : DialogFragment() {

    companion object {
        private val TAG = TagEditorDialogFragment::class.java.simpleName

        @JvmStatic
        fun showDialog(activity: FragmentActivity) {
            // The tag lookup keeps a second tap from stacking another copy of the dialog over the
            // first.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) == null) {
                TagEditorDialogFragment().show(activity.supportFragmentManager, TAG)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the activity rather than the dialog, so the state outlives the dialog; the
        // assignment compiles only because ChatGroupSettingsViewModel is a TagEditorViewModel.
        val viewModel: TagEditorViewModel = ViewModelProviders.of(requireActivity()).get(ChatGroupSettingsViewModel::class.java)
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_multiple_choice)
        val listView = ListView(requireContext()).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            this.adapter = adapter
        }
        viewModel.tagStates.observe(this, Observer { states ->
            adapter.clear()
            adapter.addAll(states.orEmpty().map { it.tag })
            // Check marks are set by index after the adapter is refilled, so row i and states[i]
            // are the same tag; a null list leaves the dialog empty.
            states.orEmpty().forEachIndexed { i, state -> listView.setItemChecked(i, state.isChecked) }
        })
        listView.setOnItemClickListener { _, _, position, _ ->
            val tag = adapter.getItem(position) ?: return@setOnItemClickListener
            // In multiple-choice mode the ListView flips the row's check before it calls this
            // listener, so isItemChecked already gives the new state.
            if (listView.isItemChecked(position)) viewModel.checkTag(tag) else viewModel.clearTag(tag)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.lobi_tag_editor_title)
            .setView(listView)
            .setPositiveButton(R.string.lobi_tag_editor_done, null)
            .setNeutralButton(R.string.lobi_tag_editor_clear_all) { _, _ -> viewModel.clearAllTags() }
            .create()
    }
}
