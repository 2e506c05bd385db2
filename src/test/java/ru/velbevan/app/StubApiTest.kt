/*
 * Exercises Api over real HTTP and WebSocket against StubServer, covering sign-in, messaging,
 * uploads, folders, realtime events, groups and channels, stickers and GIFs, stories, calls, bots
 * and settings. One server is started before the class and stopped after it. A shared OkHttpClient
 * serves raw GETs, bot calls and the socket. The account helper makes a new signed-in user on each
 * call, with a phone number taken from seq, so tests share the server without their accounts
 * colliding.
 */
package ru.velbevan.app

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velbevan.stub.StubServer

/** The Api against the in-memory stand-in of the server: requests it sends and answers it decodes. */
@RunWith(RobolectricTestRunner::class)
class StubApiTest {
    companion object {
        /**
         * Assigned in up before any test runs and used by every helper.
         */
        lateinit var srv: StubServer.Running
        /**
         * The 10-second read timeout bounds raw GETs, bot calls and socket reads.
         */
        val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
        /**
         * Shared counter: account increments it, and bot and channel usernames embed its current
         * value, keeping them unique within one run.
         */
        var seq = 0
        @BeforeClass @JvmStatic fun up() { srv = StubServer.start() }
        @AfterClass @JvmStatic fun down() { srv.stop() }
    }

    class Acc(val api: Api, val me: User, val token: String)

    /** A new account signed in with the logged code, named [name]. */
    private fun account(name: String): Acc = runBlocking {
        /**
         * The phone is the fixed prefix plus n padded to four digits, so n = 3 appends 0003.
         */
        val n = ++seq
        val phone = "+7999100%04d".format(n)
        var tok: String? = null
        /**
         * The provider reads tok on each call, so the same Api switches to authenticated calls
         * once verify has set it.
         */
        val api = Api(srv.url) { tok }
        api.requestCode(phone, "u$n@test.example")
        /**
         * The server logs the code it sent for the phone; !! fails the test if none was logged.
         */
        tok = api.verify(phone, srv.code(phone)!!).token
        /**
         * Sets the display name and a username built from n, returning the stored User.
         */
        Acc(api, api.updateMe(name, "user${n}_x"), tok!!)
    }

    /**
     * A random client id per send; tests check that the server echoes it back.
     */
    private fun cid() = "c" + Random.nextLong(1_000_000)
    /**
     * GETs a path relative to the server and fails with the path and HTTP code on any unsuccessful
     * status.
     */
    private fun get(path: String): ByteArray = http.newCall(Request.Builder().url(srv.url + path).build()).execute().use {
        assertTrue("GET $path: ${it.code}", it.isSuccessful); it.body!!.bytes()
    }
    /**
     * Encodes a blank RGB image of the given size as PNG for uploads and size checks.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** A call to the bot interface `/bot<token>/<method>`: the `result` of its answer. */
    private fun bot(token: String, method: String, body: String = "{}") =
        http.newCall(Request.Builder().url("${srv.url}/bot$token/$method").post(body.toRequestBody("application/json".toMediaType())).build()).execute().use {
            // Every bot reply is a JSON envelope; ok must be true, and the assertion message
            // prints the whole object on failure.
            val o = appJson.parseToJsonElement(it.body!!.string()).jsonObject
            assertEquals("$method: $o", "true", o["ok"].toString()); o["result"]!!
        }

    // ---------------------------------------------------------------- part 1

    @Test fun signInWithLoggedCode() = runBlocking {
        var tok: String? = null
        val api = Api(srv.url) { tok }
        val rc = api.requestCode("+79992000001", "new@test.example")
        // For a new phone the email is not required, the code has 6 digits, and the email's local
        // part is masked to its first two characters followed by three asterisks.
        assertFalse(rc.needEmail); assertTrue(rc.isNew); assertEquals(6, rc.codeLength); assertEquals("ne***@test.example", rc.emailMasked)
        val v = api.verify("+79992000001", srv.code("+79992000001")!!)
        // needsProfile holds because no name has been set yet.
        assertNotNull(v.token); assertTrue(v.needsProfile); assertEquals("+79992000001", v.user!!.phone)
        tok = v.token
        val me = api.me()
        assertEquals(v.user!!.id, me.id); assertEquals("new@test.example", me.email)
    }

    @Test fun sendPageAndRead() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        val chat = a.api.openChat(b.me.id)
        assertEquals(b.me.id, chat.peer!!.id)
        // Each send must echo back its client id and the sender's id.
        val sent = (1..5).map { val c = cid(); a.api.send(chat.id, "m$it", c).also { m -> assertEquals(c, m.clientId); assertEquals(a.me.id, m.senderId) } }
        assertEquals(5, b.api.chats().single { it.id == chat.id }.unreadCount)
        // limit alone returns the newest page in ascending order, m4 and m5; beforeId of m4 with
        // limit 2 gives m2 and m3; afterId of sent[2], which is m3, gives m4 and m5.
        val last = b.api.messages(chat.id, limit = 2)
        assertEquals(listOf("m4", "m5"), last.map { it.text })
        assertEquals(listOf("m2", "m3"), b.api.messages(chat.id, beforeId = last[0].id, limit = 2).map { it.text })
        assertEquals(listOf("m4", "m5"), b.api.messages(chat.id, afterId = sent[2].id).map { it.text })
        // Reading up to the last message clears b's unread count and sets a's peerLastRead to that
        // id.
        b.api.read(chat.id, sent[4].id)
        assertEquals(0, b.api.chat(chat.id).unreadCount)
        assertEquals(sent[4].id, a.api.chat(chat.id).peerLastRead)
    }

    @Test fun chunkedUploadResumes() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        val chat = a.api.openChat(b.me.id)
        // Seeded data of 250 000 bytes needs three chunks of at most 100 000.
        val data = Random(7).nextBytes(250_000)
        val t = a.api.uploadInit(chat.id, "report.pdf", data.size.toLong(), "application/pdf")
        // uploadChunk returns the new offset, 100 000 after the first chunk.
        assertEquals(100_000L, a.api.uploadChunk(t, 0, data.copyOfRange(0, 100_000)))
        // The connection "drops" here: the status tells where to go on.
        var off = a.api.uploadStatus(t)
        assertEquals(100_000L, off)
        // Offsets go from 100 000 to 200 000 to 250 000; the last slice is clipped at data.size to
        // 50 000 bytes.
        while (off < data.size) off = a.api.uploadChunk(t, off, data.copyOfRange(off.toInt(), minOf(data.size, off.toInt() + 100_000)))
        val up = a.api.uploadFinish(t)
        // Finishing yields a file attachment with the full size and the given mime type.
        assertEquals("file", up.attachment!!.kind); assertEquals(data.size.toLong(), up.attachment!!.size); assertEquals("application/pdf", up.attachment!!.mime)
        val m = a.api.send(chat.id, "", cid(), uploadId = up.uploadId)
        val got = b.api.messages(chat.id).single { it.id == m.id }.attachment!!
        assertEquals("report.pdf", got.name)
        assertArrayEquals(data, get(got.url))
    }

    @Test fun folders() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        val chat = a.api.openChat(b.me.id)
        val f = a.api.createFolder(ChatFolder(title = "Work", emoji = "💼", incGroups = true, include = listOf(chat.id)))
        // The created folder equals the request with only its id assigned.
        assertTrue(f.id > 0); assertEquals(ChatFolder(f.id, "Work", "💼", incGroups = true, include = listOf(chat.id)), f)
        // copy keeps id, emoji and include, and the update returns exactly the changed folder.
        val u = a.api.updateFolder(f.copy(title = "Job", incGroups = false, excludeMuted = true))
        assertEquals(f.copy(title = "Job", incGroups = false, excludeMuted = true), u)
        assertEquals(listOf(u), a.api.folders())
        a.api.deleteFolder(f.id)
        assertEquals(emptyList<ChatFolder>(), a.api.folders())
    }

    @Test fun realtimeDeliversNewMessage() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        val chat = a.api.openChat(b.me.id)
        val events = LinkedBlockingQueue<JsonObject>()
        // The socket URL swaps http for ws in the base URL, which also turns https into wss; the
        // bearer header signs in as b.
        val ws = http.newWebSocket(Request.Builder().url("${srv.url.replace("http", "ws")}/ws").header("Authorization", "Bearer ${b.token}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { events += appJson.parseToJsonElement(text).jsonObject }
                // A failure is queued as a type no test waits for, so next skips it and ends with
                // a timeout naming the awaited type.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { events += buildJsonObject { put("type", "failure: $t") } }
            })
        try {
            fun next(type: String): JsonObject {
                // Skips other event types; each poll waits up to 10 seconds, and a timeout fails
                // naming the missing type.
                while (true) { val e = events.poll(10, TimeUnit.SECONDS) ?: error("no $type"); if (e["type"]!!.jsonPrimitive.content == type) return e }
            }
            // The first event the server sends is ready, carrying the user id.
            assertEquals(b.me.id, next("ready")["user_id"]!!.jsonPrimitive.int)
            val sent = a.api.send(chat.id, "over the socket", cid())
            val e = next("message.new")
            assertEquals(chat.id, e["chat_id"]!!.jsonPrimitive.int)
            val m = appJson.decodeFromJsonElement(Message.serializer(), e["message"]!!)
            assertEquals(sent.id, m.id); assertEquals("over the socket", m.text); assertEquals(sent.clientId, m.clientId)
            // The embedded chat shows one unread message from b's side.
            assertEquals(1, appJson.decodeFromJsonElement(Chat.serializer(), e["chat"]!!).unreadCount)
        } finally { ws.close(1000, null) }
    }

    // ---------------------------------------------------------------- part 2

    @Test fun groupsAndChannels() = runBlocking {
        val a = account("Anna"); val b = account("Boris"); val c = account("Cyril"); val d = account("Dina")
        val g = a.api.createGroup("Team", listOf(b.me.id))
        // The group holds a and b, so 2 members; a is owner with the ban right.
        assertEquals("group", g.kind); assertEquals("owner", g.myRole); assertEquals(2, g.membersCount); assertTrue("ban" in g.myRights)
        // addMembers returns the full member list, now a, b and c.
        assertEquals(setOf(a.me.id, b.me.id, c.me.id), a.api.addMembers(g.id, listOf(c.me.id)).map { it.user.id }.toSet())
        val bm = a.api.setRole(g.id, b.me.id, "admin", title = "Deputy").single { it.user.id == b.me.id }
        assertEquals("admin", bm.role); assertEquals("Deputy", bm.title); assertTrue(bm.rights.isNotEmpty())
        // A new link with a usage limit of 5 is active, shown by a null state, and has an expiry.
        val link = a.api.createInviteLink(g.id, "promo", 24, 5, false)
        assertEquals("promo", link.title); assertEquals(5, link.usageLimit); assertEquals(null, link.state); assertNotNull(link.expiresAt)
        assertEquals(g.id, d.api.joinInvite(link.token)!!.id)
        a.api.inviteJoined(g.id, link.id).single().let { assertEquals(d.me.id, it.user.id); assertTrue(it.member); assertTrue(it.joinedAt.isNotEmpty()) }
        a.api.revokeInviteLink(g.id, link.id)
        // After revoking, the link reports one use, from d, and the revoked state.
        a.api.inviteLinks(g.id).single().let { assertTrue(it.revoked); assertEquals(1, it.uses); assertEquals("revoked", it.state) }
        // Removing with ban = true puts c on the ban list; unban empties it again.
        a.api.removeMember(g.id, c.me.id, ban = true)
        a.api.bans(g.id).single().let { assertEquals(c.me.id, it.user.id); assertNotNull(it.createdAt) }
        a.api.unban(g.id, c.me.id)
        assertEquals(emptyList<BanEntry>(), a.api.bans(g.id))
        val gs = a.api.chatStats(g.id)
        // Three subscribers remain, a, b and d, since c was removed and never re-added; growth and
        // views each span 30 days, starting at since.
        assertEquals(3, gs.subscribers); assertEquals(30, gs.growth.size); assertEquals(30, gs.views.size); assertEquals(gs.since, gs.growth[0].day)

        val ch = a.api.createChannel("News", "daily", "news${seq}chan")
        assertEquals("channel", ch.kind); assertEquals("news${seq}chan", ch.username)
        assertEquals(ch.id, b.api.joinChannel(ch.username!!)!!.id)
        val post = a.api.send(ch.id, "first post", cid())
        // b reading the channel counts as one view of the post; the subscribers are a and b.
        b.api.messages(ch.id)
        val st = a.api.chatStats(ch.id)
        assertEquals(2, st.subscribers)
        st.posts.single().let { assertEquals(post.id, it.id); assertEquals("first post", it.text); assertEquals(1, it.views) }
    }

    @Test fun stickersAndGifs() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        val chat = a.api.openChat(b.me.id)
        val pack = a.api.createStickerSet("Mine")
        assertTrue(pack.mine); assertEquals("Mine", pack.title)
        val img = png(8, 8)
        val st = a.api.addMySticker("smile.png", img, "image/png", "😀", pack.id).stickers.single()
        // A PNG sticker is not animated.
        assertEquals("😀", st.emoji); assertFalse(st.animated)
        assertEquals(listOf(st), a.api.stickerPacks().single { it.id == pack.id }.stickers)
        assertArrayEquals(img, get(st.url))
        val sm = a.api.send(chat.id, "", cid(), sticker = st.id)
        assertEquals("sticker", sm.attachment!!.kind); assertEquals(st.id, sm.attachment!!.stickerId)

        val gif = a.api.upload(chat.id, "dance.gif", img.toRequestBody("image/gif".toMediaType()))
        // An upload named with .gif is flagged as a GIF.
        assertTrue(gif.attachment!!.gif)
        a.api.send(chat.id, "dancing cat", cid(), uploadId = gif.uploadId)
        val url = gif.attachment!!.url
        b.api.saveGif(url, 8, 8)
        b.api.saveGif("https://gifs.example/wave.gif", 320, 240) // saved, never sent: no caption to search by
        // The GIF saved last comes first; the one sent in the chat also carries its byte size, the
        // outside one does not.
        assertEquals(listOf(SavedGif("https://gifs.example/wave.gif", 320, 240), SavedGif(url, 8, 8, img.size.toLong())), b.api.gifs())
        // The single match carries the caption of the message it was sent with and the saved
        // width.
        b.api.gifSearch("cat").results.single().let { assertEquals(url, it.url); assertEquals("dancing cat", it.caption); assertEquals(8, it.width) }
    }

    @Test fun storiesViewedWithReaction() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        a.api.send(a.api.openChat(b.me.id).id, "hi", cid())
        // The returned story has an image attachment 4 pixels wide, the caption and the contacts
        // audience.
        val s = a.api.postStory("sunset.png", png(4, 3).toRequestBody("image/png".toMediaType()), null, "sunset", false)
        assertEquals("image", s.attachment!!.kind); assertEquals(4, s.attachment!!.width); assertEquals("sunset", s.caption); assertEquals("contacts", s.audience)
        assertTrue(s.expiresAt > s.createdAt)
        val grp = b.api.stories().single { it.user.id == a.me.id }
        assertTrue(grp.unseen); assertEquals(listOf(s.id), grp.stories.map { it.id })
        assertEquals(listOf(s.id), b.api.userStories(a.me.id).stories.map { it.id })
        // Viewing with an emoji records both view and reaction, seen by b as viewed and myReaction
        // and by a in storyViewers.
        b.api.viewStory(s.id, "🔥")
        b.api.userStories(a.me.id).stories.single().let { assertTrue(it.viewed); assertEquals("🔥", it.myReaction) }
        val v = a.api.storyViewers(s.id).single()
        assertEquals(b.me.id, v.user.id); assertEquals("🔥", v.reaction); assertNotNull(v.viewedAt)
    }

    @Test fun callRingAcceptEnd() = runBlocking {
        val a = account("Anna"); val b = account("Boris")
        val chat = a.api.openChat(b.me.id)
        // The call goes from ringing to active once b accepts, and to ended once a ends it; b then
        // has no active call.
        val start = a.api.startCall(chat.id, video = true)
        val id = start.call!!.id
        start.call!!.let { assertEquals("ringing", it.status); assertTrue(it.outgoing); assertTrue(it.video); assertEquals(b.me.id, it.peer!!.id) }
        b.api.activeCall().call!!.let { assertEquals(id, it.id); assertFalse(it.outgoing); assertEquals(a.me.id, it.callerId) }
        assertEquals("active", b.api.acceptCall(id).call!!.status)
        assertEquals("ended", a.api.endCall(id).call!!.status)
        assertNull(b.api.activeCall().call)
        // Each account is new, so the first recent call is this one: outgoing, ended and answered
        // for a, incoming for b.
        a.api.recentCalls().first().let { assertEquals(id, it.id); assertEquals("ended", it.status); assertTrue(it.outgoing); assertNotNull(it.answeredAt) }
        assertFalse(b.api.recentCalls().first().outgoing)
    }

    @Test fun botButtonPress() = runBlocking {
        val a = account("Anna")
        val made = a.api.createBot("Helper", "helper${seq}bot")
        assertTrue(made.bot.isBot); assertNotNull(made.token)
        // A new token replaces the old one; myBots lists the bot only with the new token.
        val mb = a.api.newBotToken(made.bot.id)
        assertNotEquals(made.token, mb.token)
        assertEquals(listOf(mb), a.api.myBots())
        val tok = mb.token!!
        assertEquals("helper${seq}bot", bot(tok, "getMe").jsonObject["username"]!!.jsonPrimitive.content)
        val chat = a.api.openChat(mb.bot.id)
        // Bot API style inline keyboard with one row holding a callback button and a URL button.
        val sent = bot(tok, "sendMessage", """{"chat_id":${chat.id},"text":"Go?","reply_markup":{"inline_keyboard":[[{"text":"Yes","callback_data":"yes"},{"text":"Site","url":"https://example.org"}]]}}""")
        val mid = sent.jsonObject["message_id"]!!.jsonPrimitive.int
        val m = a.api.messages(chat.id).single { it.id == mid }
        assertEquals(listOf(InlineButton("Yes", callbackData = "yes"), InlineButton("Site", url = "https://example.org")), m.replyMarkup!!.inlineKeyboard.single())
        a.api.pressButton(chat.id, mid, "yes")
        // getUpdates returns an array; the single entry with callback_query carries the pressed
        // data, the presser and the source message.
        val cq = (bot(tok, "getUpdates") as JsonArray).map { it.jsonObject }.single { "callback_query" in it }["callback_query"]!!.jsonObject
        assertEquals("yes", cq["data"]!!.jsonPrimitive.content)
        assertEquals(a.me.id, cq["from"]!!.jsonObject["id"]!!.jsonPrimitive.int)
        assertEquals(mid, cq["message"]!!.jsonObject["message_id"]!!.jsonPrimitive.int)
    }

    @Test fun settingsReadBack() = runBlocking {
        val a = account("Anna")
        a.api.setPrivacy("privacy_last_seen", "nobody")
        // Only group notifications are turned off; private ones stay on.
        a.api.setNotify(groups = false)
        assertEquals(6, a.api.setSelfDestruct(6).deleteAfterMonths)
        a.api.me().let { assertEquals("nobody", it.privacyLastSeen); assertFalse(it.notifyGroups); assertTrue(it.notifyPrivate); assertEquals(6, it.deleteAfterMonths) }
        val q = a.api.saveQuickReply(null, "hi", "Hello there")
        // Saving with q.id updates the same reply instead of adding a second one.
        a.api.saveQuickReply(q.id, "hi", "Hello!")
        assertEquals(listOf(QuickReplyItem(q.id, "hi", "Hello!")), a.api.quickReplies())
        val biz = BusinessCfg(greetingOn = true, greetingText = "Welcome", awayMode = "offline", workDays = listOf(1, 2, 3))
        // The config round-trips unchanged through both saveBusiness and business.
        assertEquals(biz, a.api.saveBusiness(biz))
        assertEquals(biz, a.api.business())
    }
}
