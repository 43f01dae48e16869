/*
 * Holds the current active members, stamping each with an absolute expiry time when it is added or
 * refreshed. Members past that time are dropped whenever a sweep is requested.
 */
package com.melvodor.nakamap.components.chat

import com.melvodor.libnakamap.value.ActiveMemberValue

import timber.log.Timber

open class ActiveMemberRepository(private val expireDuration: Long = ActiveMemberConfig.expireDuration) {
    val items: MutableList<ActiveMemberValue> = mutableListOf()

    /**　ユーザーの有効期限を取得 */
    private fun getExpireDate(): Long {
        // Seconds become milliseconds: with 40 s, the member expires 40000 ms from now.
        return System.currentTimeMillis() + expireDuration * 1000
    }

    /** 有効期限切れのメンバーを削除 */
    fun removeExpiredItems() {
        // A member with no expiry time counts as 0, so the first sweep removes it.
        val targets = items.filter { (it.expireDate ?: 0L) < System.currentTimeMillis() }
        items.removeAll(targets)

        Timber.d("remove expired ${targets.size} items")
    }

    /**  アクティブユーザーをリストに追加する */
    fun add(activeMember: ActiveMemberValue) {
        activeMember.expireDate = getExpireDate()
        // indexOf relies on ActiveMemberValue's equals; a match is replaced in place, keeping its
        // list position while taking the new expiry.
        val index = items.indexOf(activeMember)
        if (index == -1) {
            items.add(activeMember)
        } else {
            items[index] = activeMember
        }
    }
}
