package app.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts MainActivity, waits for its DownloadTask and returns the toast it showed, if any. */
fun launch(intent: Intent): String? {
    File("/storage/emulated/0/Download").mkdirs() // the device's Download folder
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val done = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    done.await(30, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getTextOfLatestToast()
}

/** The notifications that the app has posted. */
fun notifications(): List<Notification> = shadowOf(
    RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

/**
 * The app's start under Robolectric, which stands in for Android here (see README):
 * mvn -B -q test -Dtest=StartApp -Drequest=JSON, or -Durl=URL -Dtarget=NAME.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN, System.getProperty("url")?.let(Uri::parse))
            .putExtra("request", System.getProperty("request"))
            .putExtra("target", System.getProperty("target"))
        println("toast: " + launch(intent))
        val context = RuntimeEnvironment.getApplication()
        for (n in notifications()) {
            val tap = shadowOf(n.contentIntent).savedIntent
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}, colour #${Integer.toHexString(n.color)}, " +
                "tap ${tap.action} ${tap.data} ${tap.type}")
        }
        val target = File(context.filesDir, intent.getStringExtra("target") ?: return)
        println("target: $target, ${if (target.exists()) "${target.length()} bytes" else "absent"}")
    }
}
