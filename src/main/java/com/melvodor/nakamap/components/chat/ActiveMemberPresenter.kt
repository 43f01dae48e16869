/*
 * Keeps a RecyclerView of active member icons in step with an ActiveMemberRepository. Incoming
 * members are added or refreshed, and the whole list is redrawn. A main-thread task started at
 * construction prunes expired members once a second and redraws again. release() must be called to
 * stop that loop; otherwise it keeps rescheduling and holds the repository and adapter.
 */
package com.melvodor.nakamap.components.chat

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.melvodor.libnakamap.value.ActiveMemberValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderCircleView

/**
 * アクティブユーザ
 */
class ActiveMemberPresenter(view: RecyclerView) {
    private val repository = ActiveMemberRepository()

    /**
     * Attached to the view at construction, so the list is bound before the first member arrives.
     */
    private val adapter: Adapter = Adapter(repository).also {
        view.adapter = it
    }

    /** 期限切れユーザーを削除するタスク */
    private val removeExpiredItemTask = RemoveExpiredItemTask()

    init {
        removeExpiredItemTask.start()
    }

    fun addMember(activeMember: ActiveMemberValue) {
        repository.add(activeMember)
        // A full refresh is used because add may either insert a new entry or replace an existing
        // one.
        adapter.notifyDataSetChanged()
    }

    fun release() {
        removeExpiredItemTask.release()
    }

    /** 期限切れユーザを削除するタスク */
    inner class RemoveExpiredItemTask {
        private var handler: Handler? = null

        private val task = object : Runnable {
            override fun run() {
                repository.removeExpiredItems()
                adapter.notifyDataSetChanged()
                // The sweep runs every second regardless of the expiry duration, and ends once
                // release() nulls the handler.
                handler?.postDelayed(this, 1000)
            }
        }

        /** 期限切れユーザーを削除するタスクの起動 */
        fun start() {
            // Clearing any earlier handler first keeps a single sweep loop running if start() is
            // called again.
            release()
            handler = Handler(Looper.getMainLooper())

            handler?.post(task)
        }

        /** タスクの終了 */
        fun release() {
            handler?.removeCallbacksAndMessages(null)
            handler = null
        }
    }

    /** アダプタ */
    private class Adapter(private val repository: ActiveMemberRepository) : RecyclerView.Adapter<Adapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.lobi_chat_active_member_list_item, parent, false)

            return Holder(view)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageLoaderCircleView = itemView.findViewById(R.id.user_icon)
        }

        override fun getItemCount(): Int {
            return repository.items.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Binds straight from the repository's list, so any change to it needs a notify before
            // the next layout.
            val item = repository.items[position]

            holder.icon.loadImage(item.icon)
        }
    }
}
