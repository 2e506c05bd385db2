/*
 * Unit tests of Api's error parsing and story upload against a MockWebServer. failWith queues one
 * error response and requires me() to throw ApiException. The tests then check how the detail
 * field becomes the message, that an unreachable server maps to status 0, and what the multipart
 * story request contains.
 */
package ru.velbevan.app

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: on this classpath kotlinx.coroutines probes android.os.Build, which needs the sandbox.
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer().apply { start() }
    /**
     * trimEnd drops the trailing slash, so Api gets a bare origin; the token lambda always returns
     * tok.
     */
    private val api = Api(server.url("/").toString().trimEnd('/')) { "tok" }

    @After fun stop() = server.shutdown()

    private fun failWith(status: Int, body: String): ApiException {
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        return assertThrows(ApiException::class.java) { runBlocking { api.me() } }
    }

    @Test
    fun detailAsString() {
        val e = failWith(403, """{"detail":"Нет доступа"}""")
        assertEquals(403, e.status)
        assertEquals("Нет доступа", e.message)
        // takeRequest fetches the request that failWith made, so its bearer header can be checked.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun detailAsListOfMsg() {
        // Several msg entries are joined with «; », and a lone email-format msg is replaced by a
        // Russian hint.
        assertEquals("too short; too long",
            failWith(422, """{"detail":[{"msg":"too short"},{"msg":"too long"}]}""").message)
        assertEquals("Проверьте адрес почты",
            failWith(422, """{"detail":[{"msg":"value is not a valid email"}]}""").message)
    }

    @Test
    fun detailAsObjectWithMessage() {
        val e = failWith(409, """{"detail":{"message":"Имя занято","retry":3}}""")
        assertEquals("Имя занято", e.message)
        assertEquals(3, e.detailInt("retry"))
    }

    @Test
    fun noConnectionIsStatusZero() {
        val gone = MockWebServer().apply { start() }
        val url = gone.url("/").toString().trimEnd('/')
        // Shutting the server down first leaves a URL that nothing answers, and that must give
        // status 0.
        gone.shutdown()
        val e = assertThrows(ApiException::class.java) { runBlocking { Api(url) { null }.me() } }
        assertEquals(0, e.status)
    }

    @Test
    fun postStoryPhotoWithoutVideoMeta() {
        server.enqueue(MockResponse().setBody("""{"id":7,"user_id":1,"close":true}"""))
        var sent = 0L
        val jpeg = ByteArray(5000).toRequestBody("image/jpeg".toMediaType())
        // The progress callback keeps the last done value, which must reach the full 5000 bytes.
        val s = runBlocking { api.postStory("story.jpg", jpeg, null, "привет", true) { done, _ -> sent = done } }
        assertEquals(7, s.id)
        assertEquals(5000L, sent)
        val req = server.takeRequest()
        assertEquals("POST /api/stories HTTP/1.1", req.requestLine)
        val body = req.body.readUtf8()
        // Passing true must send audience close as a 5-byte form field, and the null argument must
        // leave out any thumb part.
        assertTrue(body.contains("name=\"audience\"\r\nContent-Length: 5\r\n\r\nclose"))
        assertFalse(body.contains("name=\"thumb\""))
    }
}
