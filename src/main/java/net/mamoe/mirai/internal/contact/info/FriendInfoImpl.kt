package net.mamoe.mirai.internal.contact.info

import kotlinx.serialization.Serializable

/**
 * One friend of a [net.mamoe.mirai.internal.network.FriendListCache].
 */
@Serializable
internal data class FriendInfoImpl(val uin: Long, val nick: String = "", val remark: String = "")
