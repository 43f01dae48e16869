/*
 * Tracks the signed-in user through AccountDatastore and keeps the list of user ids that user
 * blocks, both in memory and as an observable LiveData. Each user's list is stored in
 * TransactionDatastore under "BLOCKING_USERS" as one comma-joined string, with a separate
 * "LAST_UPDATE_DATE" timestamp. Switching, signing out and deleting all go through
 * postBlockingUserIds, which reloads or clears the cache together with the LiveData. Writes for a
 * user who is not current change storage only.
 */
package com.melvodor.libnakamap.datastore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.value.UserValue
import kotlin.jvm.JvmStatic
import timber.log.Timber

object AccountRepository {
    @JvmStatic
    val currentUser: UserValue? get() = AccountDatastore.getCurrentUser()
    /**
     * Read fresh from AccountDatastore on every access, so it follows any change of user at once.
     */
    val currentUserUid: String? get() = currentUser?.uid

    private val blockingUserIdsMutableLiveData: MutableLiveData<List<String>> = MutableLiveData()
    @JvmStatic
    val blockingUserIdsLiveData: LiveData<List<String>> = blockingUserIdsMutableLiveData

    /**
     * Gives an empty list while the cache is null, for example with no user or after signOut or
     * deleteAll.
     */
    @JvmStatic
    val blockingUserIds: List<String> get() = blockingUserIdsCache ?: listOf()

    /**
     * Written synchronously by postBlockingUserIds and read from any thread, so isBlocking sees a
     * new list before the posted LiveData value arrives.
     */
    @Volatile
    private var blockingUserIdsCache: List<String>? = null


    /**
     * Runs on first access to the object and loads the stored list if a user is already signed in.
     */
    init {
        currentUserUid?.let {
            postBlockingUserIds(getBlockingUserIdsFromDatabase(it))
        }
    }

    @JvmStatic
    fun deleteAll() {
        AccountDatastore.deleteAll()
        // Posting null clears the cache, and observers receive null rather than an empty list.
        postBlockingUserIds(null)
    }

    @JvmStatic
    fun signOut(level: RemoveLevel) {
        AccountDatastore.signOut(level)
        postBlockingUserIds(null)
    }

    @JvmStatic
    fun switchUserTo(userId: String) {
        val currentUser = currentUser
        // Compares only uids, so choosing the current user again neither logs nor reloads.
        if (currentUser?.uid == userId) return

        Timber.i("switchUserTo ${userId}")
        Analytics.logSwitchUser()
        AccountDatastore.setCurrentUser(userId)
        postBlockingUserIds(getBlockingUserIdsFromDatabase(userId))
    }

    @JvmStatic
    fun switchUserTo(user: UserValue) {
        val currentUser = currentUser
        // Compares whole UserValue objects with ==, unlike the uid overload above.
        if (currentUser == user) return

        Timber.i("switchUserTo ${user.uid}")
        Analytics.logSwitchUser()
        AccountDatastore.setCurrentUser(user)
        postBlockingUserIds(getBlockingUserIdsFromDatabase(user.uid))
    }

    @JvmStatic
    fun switchUserToDefault(): UserValue? {
        val currentUser = currentUser
        // With no user, or one already default, it returns that user without logging or switching.
        if (currentUser == null || currentUser.isDefault) {
            return currentUser
        }

        Timber.i("switchUserToDefault")
        Analytics.logSwitchUserToDefault()
        return AccountDatastore.setCurrentUserToDefault()
            .also { defaultUser ->
                if (currentUser != defaultUser) {
                    postBlockingUserIds(getBlockingUserIdsFromDatabase(defaultUser!!.uid))
                }
            }
    }

    @JvmStatic
    fun isBlocking(user: UserValue): Boolean {
        return isBlocking(user.uid)
    }

    @JvmStatic
    fun isBlocking(userId: String): Boolean {
        return blockingUserIds.contains(userId)
    }

    @JvmStatic
    fun setBlockingUsers(userId: String = currentUserUid!!, blockingUserIds: Collection<String>) {
        Timber.d("setBlockingUsers of $userId")
        setBlockingUserIdsToDatabase(userId = userId, blockingUserIds = blockingUserIds)
        // Only this full replacement stamps LAST_UPDATE_DATE; putBlockingUser and
        // removeBlockingUser leave it unchanged.
        TransactionDatastore.setKKValue(
            "LAST_UPDATE_DATE",
            userId,
            System.currentTimeMillis()
        )
        postBlockingUserIdsIfCurrentUser(userId = userId, blockingUserIds = blockingUserIds)
    }

    @JvmStatic
    fun putBlockingUser(userId: String = currentUserUid!!, blockingUserId: String) {
        // Starts from the stored list, not the cache. The set drops duplicates and keeps insertion
        // order, so adding "c" to [a,b] stores "a,b,c".
        val blockingUserIds = getBlockingUserIdsFromDatabase(userId).toMutableSet().apply {
            add(blockingUserId)
        }
        setBlockingUserIdsToDatabase(userId = userId, blockingUserIds = blockingUserIds)
        postBlockingUserIdsIfCurrentUser(userId = userId, blockingUserIds = blockingUserIds.toList())
    }

    @JvmStatic
    fun removeBlockingUser(userId: String = currentUserUid!!, unblockingUserId: String) {
        val blockingUserIds = getBlockingUserIdsFromDatabase(userId).toMutableSet().apply {
            remove(unblockingUserId)
        }
        setBlockingUserIdsToDatabase(userId = userId, blockingUserIds = blockingUserIds)
        postBlockingUserIdsIfCurrentUser(userId = userId, blockingUserIds = blockingUserIds)
    }

    @JvmStatic
    fun getBlockingUserLastUpdatedAt(userId: String = currentUserUid!!): Long {
        // Gives 0L when no timestamp has ever been stored for this user.
        return TransactionDatastore.getKKValue("LAST_UPDATE_DATE", userId, 0L)
    }

    private fun getBlockingUserIdsFromDatabase(userId: String): List<String> {
        // Stored "a,b," splits into [a,b,""], and dropLastWhile removes the trailing empty entry
        // to give [a,b].
        return (TransactionDatastore.getKKValue("BLOCKING_USERS", userId, ""))
            .split(',').run {
                if (isEmpty()) emptyList()
                else this.dropLastWhile { it.isEmpty() }
            }
    }

    private fun setBlockingUserIdsToDatabase(userId: String, blockingUserIds: Collection<String>) {
        TransactionDatastore.setKKValue(
            "BLOCKING_USERS", userId, blockingUserIds.joinToString(",")
        )
    }

    private fun postBlockingUserIdsIfCurrentUser(userId: String, blockingUserIds: Collection<String>) {
        // Uses AccountDatastore's current uid at call time, so a list saved for another account
        // leaves the cache untouched.
        if (AccountDatastore.getCurrentUserUid() == userId) {
            postBlockingUserIds(blockingUserIds.toList())
        }
    }

    private fun postBlockingUserIds(ids: List<String>?) {
        blockingUserIdsCache = ids
        blockingUserIdsMutableLiveData.postValue(ids)
    }
}
