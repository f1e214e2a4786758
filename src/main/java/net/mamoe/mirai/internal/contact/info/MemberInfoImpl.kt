package net.mamoe.mirai.internal.contact.info

import kotlinx.serialization.Serializable

/**
 * One member of a [net.mamoe.mirai.internal.network.GroupMemberListCache].
 */
@Serializable
internal data class MemberInfoImpl(val uin: Long, val nick: String = "", val nameCard: String = "")
