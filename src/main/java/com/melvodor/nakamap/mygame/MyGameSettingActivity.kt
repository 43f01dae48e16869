/*
 * Shows a searchable, paged list of FilterSettingValue entries that the user switches on and off,
 * forwarding each UI event to MyGameSettingViewModel and drawing whatever its LiveData emits.
 * Typing writes editingQuery, reaching the list bottom calls fetchMore, and tapping a row calls
 * toggleEnabled; the activity itself never edits the list. Observers in subscribeUi replace the
 * adapter's items, toggle the clear button, progress bar, list and empty view, and pass API errors
 * to ActivityUtils. subscribeUi must run after the adapter is installed, because its settings
 * observer casts listView.adapter to ListAdapter.
 */
package com.melvodor.nakamap.mygame

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.value.FilterSettingValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils
import com.melvodor.nakamap.utils.KeyboardUtil
import kotlinx.android.synthetic.main.activity_mygame_setting.*

class MyGameSettingActivity : AppCompatActivity() {
    // Assigned in onCreate before any listener or observer can read it.
    private lateinit var viewModel: MyGameSettingViewModel

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, MyGameSettingActivity::class.java))
        }

        @JvmStatic
        fun startAsNewTask(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an Activity.
            context.startActivity(Intent(context, MyGameSettingActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mygame_setting)
        supportActionBar?.setTitle(R.string.lobi_my_game_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Scoped to this activity, so the same ViewModel and its query and list state survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(MyGameSettingViewModel::class.java)

        listView.layoutManager = LinearLayoutManager(this)
        // A tap only reports the item; the row redraws once settings emits the updated list.
        listView.adapter = ListAdapter {
            viewModel.toggleEnabled(it)
        }

        listView.addOnScrollListener(
            RecyclerViewBottomScrollDetector(listView, object : RecyclerViewBottomScrollDetector.Callback {
                override fun onScrollBottom() {
                    // Reaching the bottom asks for the next page.
                    viewModel.fetchMore()
                }
            })
        )

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change sends the whole current text, so editingQuery always mirrors the
                // field.
                viewModel.editingQuery.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The search key only hides the keyboard and consumes the action, since the query
                // already reached the ViewModel while typing; other actions return false and get
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtil.hideSoftKeyboard(this@MyGameSettingActivity, listView)
                    return true
                }
                return false
            }

        })

        clearButton.setOnClickListener {
            // Clearing the text fires onTextChanged, so an empty query travels the same
            // editingQuery path as typing.
            searchEditText.setText("")
        }

        subscribeUi()
    }

    private fun subscribeUi() {
        viewModel.settings.observe(this, Observer {
            // A null list is shown as empty.
            val adapter = listView.adapter as ListAdapter
            adapter.items = it ?: listOf()
        })
        viewModel.hasQuery.observe(this, Observer {
            // Comparing with true treats a null value as false.
            clearButton.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        viewModel.isLoadingNewList.observe(this, Observer {
            // The progress bar and the list are shown one at a time.
            loadingProgress.visibility = if (it == true) View.VISIBLE else View.GONE
            listView.visibility = if (it == true) View.GONE else View.VISIBLE
        })
        viewModel.isEmptySearchResult.observe(this, Observer {
            emptyView.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        viewModel.apiStatus.observe(this, Observer {
            if (it is ApiStatus.Error) {
                // Statuses other than Error are ignored here.
                ActivityUtils.handleApiError(this, it)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // The Up button just finishes this activity.
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private class ListAdapter(private val onItemClick: (FilterSettingValue) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        /**
         * Assigning a new list redraws every row through notifyDataSetChanged; there is no
         * item-level diffing.
         */
        var items = listOf<FilterSettingValue>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        private class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The !! makes construction fail at once if the row layout lacks one of these ids.
             */
            val icon: ImageLoaderRoundCornerView = itemView.findViewById<ImageLoaderRoundCornerView>(R.id.icon)!!
            val name: TextView = itemView.findViewById<TextView>(R.id.name)!!
            val groupCount: TextView = itemView.findViewById<TextView>(R.id.groupCount)!!
            val userCount: TextView = itemView.findViewById<TextView>(R.id.userCount)!!
            val mark: ImageView = itemView.findViewById<ImageView>(R.id.mark)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.lobi_filter_setting_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.icon.loadImage(item.icon)
            holder.name.text = item.name
            holder.groupCount.text = item.groupsCount.toString()
            holder.userCount.text = item.totalUsers.toString()
            holder.mark.setImageResource(if (item.enabled) R.drawable.lobi_icn_mygame_added else R.drawable.lobi_icn_mygame_add)
            // The listener is set again on every bind, so a recycled view always reports the item
            // it currently shows.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount(): Int = items.size
    }
}
