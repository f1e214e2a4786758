/*
 * Checks that FriendListCache and GroupMemberListCache survive a round trip through
 * kotlinx.serialization Json, and how each decodes an object that lacks some of its keys.
 */
package net.mamoe.mirai.internal.network

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.mamoe.mirai.internal.contact.info.FriendInfoImpl
import net.mamoe.mirai.internal.contact.info.MemberInfoImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ListCacheTest {
    @Test
    fun `caches go to JSON and back, a friend cache without keys reads as defaults, a member cache needs its seq`() {
        val friends = FriendListCache(3, 1700000000, listOf(FriendInfoImpl(42, "Ann", "work")))
        assertEquals(friends, Json.decodeFromString<FriendListCache>(Json.encodeToString(friends)))
        // An empty object decodes to FriendListCache(0, 0, empty list), so every field has a
        // default.
        assertEquals(FriendListCache(0, 0, listOf()), Json.decodeFromString<FriendListCache>("{}"))

        val members = GroupMemberListCache(7, listOf(MemberInfoImpl(42, "Ann", "Annie")))
        assertEquals(members, Json.decodeFromString<GroupMemberListCache>(Json.encodeToString(members)))
        // An object holding only list, without the other key, fails to decode.
        assertThrows<SerializationException> { Json.decodeFromString<GroupMemberListCache>("""{"list":[]}""") }
    }
}
