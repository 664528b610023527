/*
 * Serves messages.json from a temporary directory through StubServer and loads it into
 * MetroApiRepository. It then checks the rules AlertViewModel applies to the warning banner and
 * the rules NotificationBadgeViewModel applies to the unread count. A separate raw-socket test
 * checks that stop() closes an open event stream. A new view model plays a new app start, and
 * dismissed banners and seen messages carry over between them.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

/** The warning banner's and the unread badge's rules, over messages served by the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer()
    private lateinit var repository: MetroApiRepository

    @After fun stop() = server.stop()

    /**
     * Dates are now minus age, so a negative age dates a message in the future; a null station
     * renders as JSON null, as in "station":null.
     */
    private fun msg(id: String, type: String, age: Duration, station: String? = null) =
        """{"id":"$id","source":"","body":"$id","date":"${Instant.now().minus(age)}","type":"$type",""" +
            """"station":${station?.let { "\"$it\"" }}}"""

    /** Serves [messages] and loads them into a fresh repository. */
    private fun serve(vararg messages: String) {
        val dir = Files.createTempDirectory("messages").toFile()
        File(dir, "messages.json").writeText("""{"messages":[${messages.joinToString(",")}]}""")
        // A new repository on a new server each time; tests that serve twice stop the server in
        // between.
        repository = MetroApiRepository("http://127.0.0.1:${server.start(0, dir)}")
        runBlocking { repository.refresh() }
    }

    private fun banner(): String? {
        val vm = AlertViewModel(app, repository)
        shadowOf(Looper.getMainLooper()).idle()
        return vm.bannerMessage.value?.id
    }

    private fun unread(vm: NotificationBadgeViewModel): Int {
        // A collector is kept on unreadCount, and its value is read only after the main looper is
        // idled.
        CoroutineScope(Dispatchers.Main).launch { vm.unreadCount.collect {} }
        shadowOf(Looper.getMainLooper()).idle()
        return vm.unreadCount.value
    }

    @Test fun bannerShowsTheNewestWarningAndADismissedOneStaysAway() {
        serve(msg("old", "warning", Duration.ofHours(2)), msg("new", "warning", Duration.ofHours(1)),
            msg("upd", "update", Duration.ofMinutes(1)))
        val vm = AlertViewModel(app, repository)
        shadowOf(Looper.getMainLooper()).idle()
        // The newer of the two warnings wins; the update, though newest, never becomes the banner.
        assertEquals("new", vm.bannerMessage.value?.id)
        vm.dismissBanner()
        assertNull(vm.bannerMessage.value)
        // On the next start the dismissed one stays away, and the older warning takes its place.
        assertEquals("old", banner())
    }

    @Test fun warningsOlderThanFourHoursOrSupersededShowNoBanner() {
        serve(msg("stale", "warning", Duration.ofHours(4).plusMinutes(1)))
        // 4 h 1 min is past the four-hour limit.
        assertNull(banner())
        server.stop()
        serve(msg("w", "warning", Duration.ofHours(2), "Горьковская"), msg("u", "update", Duration.ofHours(1), "Горьковская"))
        // A later update for the same station supersedes the warning; an update for another
        // station does not.
        assertNull(banner())
        server.stop()
        serve(msg("w", "warning", Duration.ofHours(2), "Горьковская"), msg("u", "update", Duration.ofHours(1), "Невский проспект"))
        assertEquals("w", banner())
    }

    @Test fun bannerClearsItselfAtFourHours() {
        serve(msg("w", "warning", Duration.ofHours(4).minusMinutes(1)))
        val vm = AlertViewModel(app, repository)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("w", vm.bannerMessage.value?.id)
        // The warning is 3 h 59 min old at start; advancing the main looper two minutes crosses
        // four hours, and the banner clears by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNull(vm.bannerMessage.value)
    }

    @Test fun stopClosesTheOpenEventStream() {
        // A raw loopback socket lets the test read the request and see when the connection ends.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            System.setProperty("metroapp.url.stream", "http://127.0.0.1:${server.localPort}/stream")
            // The stream URL comes from the metroapp.url.stream property, so port 1 in the base
            // URL is not used for it.
            val stream = MetroApiRepository("http://127.0.0.1:1")
            try {
                stream.start()
                server.accept().use { client ->
                    val fromApp = client.getInputStream().bufferedReader()
                    while (fromApp.readLine().isNotEmpty()) Unit // the request's head
                    // An event-stream header and one comment line keep the stream open until
                    // stop().
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n: ping\n\n".toByteArray())
                    stream.stop()
                    client.soTimeout = 5_000
                    // The app hangs up (an end or a reset), rather than reading on until the timeout.
                    val end = runCatching { fromApp.read() }
                    assertTrue(end.getOrNull() == -1 || end.exceptionOrNull() is SocketException)
                }
            } finally {
                // destroy and clearing the property run even when an assertion fails.
                stream.destroy()
                System.clearProperty("metroapp.url.stream")
            }
        }
    }

    @Test fun badgeCountsNewMessagesButNotOtherOnesUntilSeen() {
        serve(msg("a", "warning", Duration.ofMinutes(5)), msg("b", "announcement", Duration.ofMinutes(4)),
            msg("c", "other", Duration.ofMinutes(3)))
        val vm = NotificationBadgeViewModel(app, repository)
        // The warning and the announcement count; the "other" type does not.
        assertEquals(2, unread(vm))
        vm.markAllSeen()
        assertEquals(0, unread(vm))
        // Seen stays seen for the next start; only later messages count.
        server.stop()
        serve(msg("a", "warning", Duration.ofMinutes(5)), msg("d", "update", Duration.ofMinutes(-1)))
        // a was seen before; d, dated a minute ahead, is newer and counts, so an update counts
        // too.
        assertEquals(1, unread(NotificationBadgeViewModel(app, repository)))
    }
}
