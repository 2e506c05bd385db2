/*
 * Plays audio from uploaded messages through the real UI and view model on Robolectric. Before
 * each test a fake MP3 decoder is registered so that the player in the host JVM can decode silent
 * frames. Each test signs in a fresh user, uploads files straight through vm.api into the
 * saved-messages chat, renders AppRoot and clicks nodes by their text. play() then advances the
 * main looper until playingVoice, voicePaused, voiceProgress or playQueue reach the expected
 * state. Voice messages are toggled by clicking the same bubble, while music goes through the peer
 * profile and the mini-player bar.
 */
package ru.velbevan.app

import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import ru.velbevan.app.StubSession.model
import ru.velbevan.app.StubSession.signIn
import ru.velbevan.app.ui.SvoiTheme
import java.time.Duration

/** Голосовые и музыка: файл с заглушки сервера играет ExoPlayer из VoicePlayer, звук идёт в AudioTrack Robolectric. */
@RunWith(RobolectricTestRunner::class)
class MediaDeviceTest {
    @get:Rule val rule = createComposeRule()

    /** Аудиодекодер MP3 для ExoPlayer в хосте: на каждый кадр — тишина, 1152 отсчёта (моно, 16 бит). */
    @Before
    fun mp3Decoder() {
        // The codec is registered only for the audio/mpeg MIME type, so it is the decoder chosen
        // for these files.
        val fmt = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(fmt).build()).build())
        // Input and output buffers are 4096 bytes each. Every call consumes the whole input and
        // writes 2304 zero bytes, which is 1152 mono samples × 2 bytes, so each frame decodes to
        // the same length of silence. An empty input buffer produces no output.
        ShadowMediaCodec.addDecoder("test.mp3", ShadowMediaCodec.CodecConfig(4096, 4096) { inp, out ->
            if (inp.hasRemaining()) { inp.position(inp.limit()); out.put(ByteArray(2304)) }
        })
    }

    /** MP3 (MPEG-1 Layer III, 128 кбит/с, 44,1 кГц, моно) из [frames] пустых кадров по 26 мс. */
    private fun mp3(frames: Int) = ByteArray(417 * frames).also { b ->
        for (i in 0 until frames) { b[i * 417] = -1; b[i * 417 + 1] = -5; b[i * 417 + 2] = -112; b[i * 417 + 3] = -64 }
    }

    /** Плеер и опрос прогресса идут по часам Robolectric: двигает их по 50 мс, пока [cond] не выполнится. */
    private fun play(what: String, cond: () -> Boolean) {
        // The condition is checked before each step, so a state that already holds returns at
        // once. 600 steps of 50 ms allow up to 30 s of looper time. The 5 ms real sleep gives
        // threads outside the main looper a chance to run between steps.
        repeat(600) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        throw AssertionError("не дождались: $what")
    }

    /**
     * Uploads first, then sends the upload as a message with empty text, and returns the message
     * id the server assigned. Voice files are 80 frames and carry a voice Attachment of 2.0 s,
     * matching their length. Music files are 400 frames and carry no attachment.
     */
    private fun send(vm: AppViewModel, chatId: Int, name: String, voice: Boolean) = runBlocking {
        val up = vm.api.upload(chatId, name, mp3(if (voice) 80 else 400).toRequestBody(null), voice = if (voice) Attachment(kind = "voice", duration = 2.0) else null)
        vm.api.send(chatId, "", "c-$name", uploadId = up.uploadId).id
    }

    @Test
    fun voiceMessagePlaysPausesAndShowsProgress() {
        val vm = model()
        signIn(vm, "+7 900 160-00-01", "Вера")
        vm.acceptConsent()
        vm.openSaved()
        StubSession.await("избранное") { vm.activeChatId != null }
        val chatId = vm.activeChatId!!
        val id = send(vm, chatId, "v.mp3", voice = true)
        vm.openChat(chatId)
        // The message must be in vm.messages before AppRoot is rendered, or the bubble text
        // clicked next would not exist.
        StubSession.await("голосовое в чате") { vm.messages.any { it.id == id } }
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        rule.onNodeWithText("🎤 Голосовое сообщение").performClick()
        // playingVoice is "v" followed by the message id, which ties playback to this exact
        // message. Progress above zero shows that the looper steps actually moved the player.
        play("играет") { vm.playingVoice == "v$id" && !vm.voicePaused && vm.voiceProgress > 0f }
        // A second click on the same bubble pauses playback instead of restarting it.
        rule.onNodeWithText("🎤 Голосовое сообщение").performClick()
        play("пауза") { vm.voicePaused }
        // Progress is read while paused so that it can be checked to lie strictly inside the clip,
        // between 1 % and 99 %.
        val at = vm.voiceProgress
        // A third click resumes, and playback runs to the end of the roughly 2 s file. At the end
        // playingVoice is cleared.
        rule.onNodeWithText("🎤 Голосовое сообщение").performClick()
        play("дослушано") { vm.playingVoice == null }
        assertTrue(at in 0.01f..0.99f)
    }

    @Test
    fun musicPlaysAsAPlaylistWithTheMiniPlayer() {
        val vm = model()
        signIn(vm, "+7 900 160-00-02", "Марк")
        vm.acceptConsent()
        vm.openSaved()
        StubSession.await("избранное") { vm.activeChatId != null }
        val chatId = vm.activeChatId!!
        val a = send(vm, chatId, "a.mp3", voice = false)
        val b = send(vm, chatId, "b.mp3", voice = false)
        vm.openChat(chatId)
        rule.setContent { SvoiTheme { AppRoot(vm) } }
        // The profile is opened through the view model. Both uploaded tracks are expected in
        // peerMusic before the section is clicked.
        vm.openPeerProfile()
        StubSession.await("музыка собеседника") { vm.peerMusic?.size == 2 }
        // The music section may be below the visible area, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("Музыка").performScrollTo().performClick()
        // Новейший трек сверху; очередь — от старого к новому.
        rule.onNodeWithText("b.mp3").performClick()
        // Starting from the newest track b puts it at position 2 of 2 in the queue, which the
        // mini-player label then shows.
        play("второй трек") { vm.playingVoice == "v$b" && vm.voiceProgress > 0f }
        // Closing the profile leaves the mini-player bar as the only player control on screen.
        vm.closePeerProfile()
        // Мини-плеер: ⏮ ▶/❚❚ ⏭, трек (открывает плейлист), ✕.
        fun bar(i: Int) = rule.onNodeWithText("Плейлист", substring = true).onParent().onChildren()[i]
        rule.onNodeWithText("Плейлист · 2 из 2").assertExists()
        // Child 0 is the previous-track button. From b it steps back to a, so the label changes to
        // 1 of 2.
        bar(0).performClick()
        play("первый трек") { vm.playingVoice == "v$a" && vm.voiceProgress > 0f }
        rule.onNodeWithText("Плейлист · 1 из 2").assertExists()
        // Child 1 toggles between play and pause.
        bar(1).performClick()
        play("пауза") { vm.voicePaused }
        // Clicking the label opens the playlist. Choosing b there must resume with b playing and
        // not paused.
        rule.onNodeWithText("Плейлист · 1 из 2").performClick()
        rule.onNodeWithText("b.mp3").performClick()
        play("снова второй") { vm.playingVoice == "v$b" && !vm.voicePaused }
        // Closes the playlist so that the bar can be reached again.
        rule.onNodeWithText("Закрыть").performClick()
        // Index 4 is the close button in the order given above. It must stop playback and empty
        // the queue, after which the bar is gone.
        bar(4).performClick()
        play("плеер закрыт") { vm.playingVoice == null && vm.playQueue.isEmpty() }
        rule.onNodeWithText("Плейлист", substring = true).assertDoesNotExist()
    }
}
