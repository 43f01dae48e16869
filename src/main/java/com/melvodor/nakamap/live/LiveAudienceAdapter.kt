/*
 * Keeps the live audience shown as icons in a RecyclerView, and stamps each member with an expiry
 * time. An audience member not yet in the list is added at the front, or at the end on request,
 * and expires after the survival duration. A member already present is matched with equals and
 * only has its expiry pushed forward. Callers are expected to call removeExpiredAudience regularly
 * to drop members whose expiry has passed.
 */
package com.melvodor.nakamap.live

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.libnakamap.value.LiveAudienceValue
import com.melvodor.nakamap.R

class LiveAudienceAdapter : RecyclerView.Adapter<LiveAudienceViewHolder>() {

    private val audienceList = mutableListOf<LiveAudienceValue>()

    private var audienceSurvivalExpireDuration: Long = AUDIENCE_SURVIVAL_EXPIRE_DURATION_DEFAULT

    /**
     * Gives the absolute expiry time in milliseconds. With the default of 40 seconds, a member
     * stamped now expires 40000 ms from the current time.
     */
    private val expireDate: Long
        get() = System.currentTimeMillis() + (1000 * audienceSurvivalExpireDuration)

    init {
        // Survival duration in seconds; non-positive remote values keep the default
        FirebaseRemoteConfig.getInstance().getLong(REMOTE_CONFIG_KEY_AUDIENCE_SURVIVAL_EXPIRE_DURATION).let {
            if (it > 0L) {
                audienceSurvivalExpireDuration = it
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveAudienceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lobi_live_thread_audience_list_item, parent, false)
        return LiveAudienceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return audienceList.size
    }

    override fun onBindViewHolder(holder: LiveAudienceViewHolder, position: Int) {
        holder.userIcon.loadImage(audienceList[position].userIcon)
    }

    /**
     * Returns true only when a new member was inserted. A message without an audience, or one
     * whose member is already listed, returns false.
     */
    fun addAudience(message: LiveSignalingMessageValue, isAddToEnd: Boolean = false): Boolean {
        if (message.hasAudience()) {
            // Throws if hasAudience reports true but the audience field is null.
            val audience = message.info.audience ?: throw NullPointerException()
            if (!audienceList.contains(audience)) {
                addAudience(audience, isAddToEnd)
                return true
            } else {
                updateExpire(audience)
            }
        }
        return false
    }

    fun addAudience(audienceList: List<LiveAudienceValue>, isAddToEnd: Boolean = false) {
        audienceList.forEach {
            if (!this.audienceList.contains(it)) {
                addAudience(it, isAddToEnd)
            } else {
                updateExpire(it)
            }
        }
    }

    /**
     * A member with a null expiry counts as 0 and is always removed. The whole list is refreshed
     * even when nothing was deleted, and the method returns how many members were removed.
     */
    fun removeExpiredAudience(): Int {
        val deleteList = audienceList.filter {
            (it.expireDate ?: 0L) < System.currentTimeMillis()
        }
        audienceList.removeAll(deleteList)
        notifyDataSetChanged()
        return deleteList.size
    }

    private fun addAudience(audience: LiveAudienceValue, isAddToEnd: Boolean = false) {
        audience.expireDate = expireDate
        if (isAddToEnd) {
            audienceList.add(audience)
        } else {
            audienceList.add(0, audience)
        }
        notifyDataSetChanged()
    }

    private fun updateExpire(audience: LiveAudienceValue) {
        // Only the first equal entry is refreshed, and the stored instance is updated rather than
        // the argument.
        for (it in audienceList) {
            if (it == audience) {
                it.expireDate = expireDate
                break
            }
        }
    }
}
