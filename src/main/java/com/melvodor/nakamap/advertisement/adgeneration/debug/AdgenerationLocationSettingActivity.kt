/*
 * Debug screen that lists every AdGenerationAdType with its built-in location ID beside the ID
 * currently returned by DebugAdgenerationIdPrefManager. A tester can override an ID per row or
 * call clearLocationId from a single button. The preferences are the only shared state. Rows read
 * them again on every bind, so each write is followed by notifyDataSetChanged to make the new
 * values and colours appear.
 */
package com.melvodor.nakamap.advertisement.adgeneration.debug

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvodor.nakamap.R
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationAdType
import com.melvodor.nakamap.pref.DebugAdgenerationIdPrefManager

class AdgenerationLocationSettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debug_adgene_setting_activity)
        // Keeps the soft keyboard closed when the screen opens, even though each row contains an
        // EditText.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // One row per enum constant, in declaration order.
        val adGenerationTypes = AdGenerationAdType.values().toList()
        findViewById<RecyclerView>(R.id.debug_adgene_setting_activity_recyclerview).apply {
            adapter = RecyclerAdapter(this@AdgenerationLocationSettingActivity, adGenerationTypes)
            layoutManager = LinearLayoutManager(this@AdgenerationLocationSettingActivity, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(this@AdgenerationLocationSettingActivity, DividerItemDecoration.VERTICAL))
        }.also {
            // The click listener's view argument is ignored, so inside it 'it' is still the
            // RecyclerView from also, and 'this' is the activity.
            findViewById<Button>(R.id.debug_adgene_setting_activity_clear_button).setOnClickListener { _ ->
                DebugAdgenerationIdPrefManager.clearLocationId(this)
                // Because rows read preferences in onBindViewHolder, a full refresh shows the
                // cleared values and resets the colours.
                it.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Holds the activity context, which is used for preference access and colour lookups during
     * binding.
     */
    private class RecyclerAdapter(private val context: Context, private val itemList: List<AdGenerationAdType>) : RecyclerView.Adapter<RecyclerAdapter.RecyclerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            return RecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debug_adgene_setting_list_item, parent, false))
        }

        override fun getItemCount() = itemList.size

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            holder.adName.text = itemList[position].adName
            holder.defaultLocationId.text = itemList[position].locationId
            // Fetched fresh on each bind rather than cached, so it reflects the latest
            // setLocationId or clearLocationId call.
            holder.currentLocationId.text = DebugAdgenerationIdPrefManager.getLocationId(context, itemList[position])

            // Compares the two displayed texts: a row is white when the current ID matches the
            // default and orange when it differs. For example, default 111 with stored 222 gives
            // orange.
            holder.itemView.setBackgroundColor(if (holder.defaultLocationId.text == holder.currentLocationId.text) {
                ContextCompat.getColor(context, R.color.lobi_white_light)
            } else {
                ContextCompat.getColor(context, R.color.lobi_orange)
            })

            // A new listener replaces the old one on each bind, so it always uses the position and
            // holder of the latest bind.
            holder.changeButton.setOnClickListener {
                DebugAdgenerationIdPrefManager.setLocationId(context, itemList[position], holder.editLocationId.text.toString())
                // onBindViewHolder never resets the EditText, so clearing it here stops the typed
                // ID from lingering in the row after the refresh.
                holder.editLocationId.text.clear()
                // Rebinds every row so the current ID and background colour reflect the saved
                // value.
                notifyDataSetChanged()
            }
        }

        /**
         * Looks up the row's five child views once per inflated row so binding does not repeat the
         * findViewById calls.
         */
        private class RecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val adName : TextView = view.findViewById(R.id.debug_adgeneration_setting_list_item_ad_name)
            val defaultLocationId : TextView =  view.findViewById(R.id.debug_adgeneration_setting_list_item_default_location_id)
            val editLocationId : EditText = view.findViewById(R.id.debug_adgeneration_setting_list_item_edit_id)
            val changeButton : Button = view.findViewById(R.id.debug_adgeneration_setting_list_item_change_button)
            val currentLocationId : TextView = view.findViewById(R.id.debug_adgeneration_setting_list_item_current_id)
        }
    }
}
