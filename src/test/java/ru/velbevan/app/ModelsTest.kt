/*
 * Unit-tests the pure model helpers without Robolectric. ChatFolder.has decides folder membership,
 * and plainText and previewText strip message markup. The chat() helper builds a Chat with only
 * the fields the folder rules read. By default it is an unmuted, unarchived direct chat with no
 * unread messages.
 */
package ru.velbevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    private fun chat(id: Int, kind: String = "direct", unread: Int = 0, muted: Boolean = false, archived: Boolean = false) =
        Chat(id = id, kind = kind, unreadCount = unread, muted = muted, archived = archived)

    @Test
    fun folderIncludesByTypeAndLists() {
        // Only groups are taken by type here. Ids 1 and 9 are listed in include, and 9 is also
        // listed in exclude, so the checks below can separate type rules from id lists.
        val f = ChatFolder(title = "Работа", incGroups = true, include = listOf(1, 9), exclude = listOf(9))
        assertTrue(f.has(chat(1)))                       // listed private chat
        assertFalse(f.has(chat(9, "group")))             // exclude wins over include
        assertTrue(f.has(chat(2, "group")))
        assertFalse(f.has(chat(3)))                      // private chats not taken
        assertFalse(f.has(chat(4, "channel")))           // a channel is not a group here
        // An archived group is left out even though groups are taken by type. The next check shows
        // that a listed id still brings in an archived chat.
        assertFalse(f.has(chat(5, "group", archived = true)))
        assertTrue(f.has(chat(1, archived = true)))      // archived, but listed
    }

    @Test
    fun folderExcludesMutedAndReadButKeepsTheOpenChat() {
        // excludeRead drops a chat with zero unread messages. Passing activeChatId equal to the
        // chat's id keeps it, so the chat being read stays in the folder.
        val f = ChatFolder(title = "Новые", incPrivate = true, excludeMuted = true, excludeRead = true)
        // A muted chat is excluded even when it has unread messages.
        assertFalse(f.has(chat(1, unread = 2, muted = true)))
        assertFalse(f.has(chat(2)))
        assertTrue(f.has(chat(2), activeChatId = 2))
        assertTrue(f.has(chat(3, unread = 1)))
    }

    @Test
    fun plainTextStripsMarkup() {
        // Each marker pair is removed and its inner text kept. A link keeps only its label, and
        // the emoji reference becomes the emoji itself.
        assertEquals(
            "bold it code spoiler link 🙂",
            plainText("**bold** __it__ `code` ||spoiler|| [link](https://a.example/x) [[e:pack/smile]]"),
        )
        // previewText applies the same stripping, shown here for strikethrough.
        assertEquals("x", Message(id = 1, chatId = 1, senderId = 1, text = "~~x~~", createdAt = "").previewText())
    }
}
