/*
 * Serializable, mutable record of group members; its sequence number must be given, while the list
 * defaults to empty.
 */
package net.mamoe.mirai.internal.network

import kotlinx.serialization.Serializable
import net.mamoe.mirai.internal.contact.info.MemberInfoImpl

@Serializable
internal data class GroupMemberListCache(var troopMemberNumSeq: Long, var list: List<MemberInfoImpl> = listOf())
