/*
 * Serializable, mutable record of a friend list with its sequence number and timestamp; both
 * numbers default to zero and the list to empty.
 */
package net.mamoe.mirai.internal.network

import kotlinx.serialization.Serializable
import net.mamoe.mirai.internal.contact.info.FriendInfoImpl

@Serializable
internal data class FriendListCache(
    var friendListSeq: Long = 0,
    var timeStamp: Long = 0,
    var list: List<FriendInfoImpl> = listOf()
)
