/*
 * Runs MainActivity under Robolectric against a local HttpServer and checks both download paths: a
 * JSON "request" saved into the device Download folder with a notification, and a "target" file
 * under filesDir reported by toast. Each test starts the activity through launch, then inspects
 * files, the latest toast and posted notifications. The server is stopped after every test.
 */
package app.download

import android.app.Notification
import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val downloads = File("/storage/emulated/0/Download")
    /**
     * Port 0 lets the system choose a free port, which url then reads back from the server
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // the query as body, chunked for /chunked; 404 for /missing, and for /req without its header
        createContext("/") { ex ->
            val body = ex.requestURI.query.toByteArray()
            val path = ex.requestURI.path
            // Because && binds tighter than ||, the X-Key header is checked only for /req, while
            // /file and /chunked always succeed.
            val ok = path == "/file" || path == "/chunked" || path == "/req" && ex.requestHeaders.getFirst("X-Key") == "k1"
            ex.responseHeaders.add("Content-Type", "application/pdf")
            // A length of 0 makes HttpServer send a chunked body without Content-Length, so
            // /chunked?no-length streams its 9 bytes that way. A 404 still sends the query as its
            // body.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (path == "/chunked") 0 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

    private fun request(path: String, name: String) = Intent().putExtra("request",
        """{"url": "$url$path?n=$name", "headers": {"X-Key": "k1"}}""")

    @Test
    fun downloadByRequestSavesFileAndNotifies() {
        // Deleting first keeps a file left by an earlier run from passing the content check.
        val file = File(downloads, "report.pdf").apply { delete() }
        // request adds X-Key k1, so /req answers 200 and the body "n=report" should land in
        // report.pdf.
        assertEquals(context.getString(R.string.apk_loaded), launch(request("/req", "report")))
        assertEquals("n=report", file.readText())
        val notification = notifications().single()
        assertEquals("report.pdf", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(context.getColor(R.color.notification_color), notification.color)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("content://app.download.provider/download/report.pdf", tap.data.toString())
        assertEquals("application/pdf", tap.type)
        file.delete()
    }

    @Test
    fun downloadByRequestFailsOnErrorStatusAndEscapingName() {
        val failed = context.getString(R.string.apk_failure_loaded)
        assertEquals(failed, launch(request("/missing", "gone")))
        assertFalse(File(downloads, "gone.pdf").exists())
        File(downloads.parentFile, "escaped.pdf").delete()
        // "../escaped" would resolve outside the Download folder, so the test expects the failure
        // toast and no file in the parent directory.
        assertEquals(failed, launch(request("/req", "../escaped")))
        assertFalse(File(downloads.parentFile, "escaped.pdf").exists())
        assertEquals(emptyList<Notification>(), notifications())
    }

    @Test
    fun downloadToFileSavesBodyAndCallsBack() {
        val file = File(context.filesDir, "saved.bin")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$url/file?body")).putExtra("target", "saved.bin")
        assertEquals(file.path, launch(intent))
        assertArrayEquals("body".toByteArray(), file.readBytes())
        val chunked = File(context.filesDir, "chunked.bin") // a body with no Content-Length
        intent.setData(Uri.parse("$url/chunked?no-length")).putExtra("target", "chunked.bin")
        assertEquals(chunked.path, launch(intent))
        assertArrayEquals("no-length".toByteArray(), chunked.readBytes())
    }

    @Test
    fun downloadToFileCallsNothingOnErrorStatus() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$url/missing?x")).putExtra("target", "none.bin")
        // A null toast shows that onComplete was never called for the 404 response.
        assertNull(launch(intent))
        assertFalse(File(context.filesDir, "none.bin").exists())
    }
}
