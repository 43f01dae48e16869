/*
 * Debug screen that lists every AdGenerationAdType with its built-in location id and the id
 * currently stored by DebugAdgenerationIdPrefManager. Each row can save a typed id for its type,
 * and the clear button wipes the stored ids. After either action the whole list is rebound, so the
 * shown ids and row colours always come from the preferences just read.
 */
package com.melvodor.nakamap.adgeneration

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.melvodor.nakamap.R
import com.melvodor.nakamap.pref.DebugAdgenerationIdPrefManager

class DebugAdgenerationLocationSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debug_adgene_setting_activity)
        // Keeps the soft keyboard from opening on entry, even though each row holds an EditText.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Rows follow enum declaration order, and the list is fixed for the life of the screen.
        val list = AdGenerationAdType.values().toList()
        val recyclerView = findViewById<RecyclerView>(R.id.debug_adgene_setting_activity_recyclerview).apply {
            adapter = RecyclerAdapter(this@DebugAdgenerationLocationSettingActivity, list)
            layoutManager = LinearLayoutManager(this@DebugAdgenerationLocationSettingActivity, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(this@DebugAdgenerationLocationSettingActivity, DividerItemDecoration.VERTICAL))
        }

        findViewById<Button>(R.id.debug_adgene_setting_activity_clear_button).apply {
            setOnClickListener {
                DebugAdgenerationIdPrefManager.clearLocationId(this@DebugAdgenerationLocationSettingActivity)
                // Rebinds every row so the current ids and highlight colours reflect the cleared
                // preferences.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Caches the row's view lookups once per inflated row instead of on every bind.
     */
    private class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adName: TextView = itemView.findViewById(R.id.debug_adgeneration_setting_list_item_ad_name)
        val defaultLocationId: TextView = itemView.findViewById(R.id.debug_adgeneration_setting_list_item_default_location_id)
        val editLocationId: EditText = itemView.findViewById(R.id.debug_adgeneration_setting_list_item_edit_id)
        val changeButton: Button = itemView.findViewById(R.id.debug_adgeneration_setting_list_item_change_button)
        val currentLocationId: TextView = itemView.findViewById(R.id.debug_adgeneration_setting_list_item_current_id)
    }

    /**
     * Uses the context both for preference reads and writes and for resolving colours.
     */
    private class RecyclerAdapter(private val context: Context, private val itemList: List<AdGenerationAdType>) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.debug_adgene_setting_list_item, parent, false)
            return RecyclerViewHolder(view)
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            holder.adName.text = itemList[position].adName
            holder.defaultLocationId.text = itemList[position].locationId
            // Read again on every bind, so a row always shows the latest saved value for its type.
            holder.currentLocationId.text = DebugAdgenerationIdPrefManager.getLocationId(context, itemList[position])

            // A row is light white when the shown current id equals the default and orange
            // otherwise. For example, a stored "123" against a default "456" turns the row orange.
            holder.itemView.setBackgroundColor((if (holder.defaultLocationId.text == holder.currentLocationId.text) ContextCompat.getColor(context, R.color.lobi_white_light) else ContextCompat.getColor(context, R.color.lobi_orange)))
            // The listener is replaced on each bind, and it captures this bind's position. This
            // stays correct because the item list never changes.
            holder.changeButton.setOnClickListener {
                // Saves whatever text is in the field, then empties the field and rebinds all rows
                // so the new id and colour appear.
                DebugAdgenerationIdPrefManager.setLocationId(context, itemList[position], holder.editLocationId.text.toString())
                holder.editLocationId.text.clear()
                notifyDataSetChanged()
            }
        }
    }
}
