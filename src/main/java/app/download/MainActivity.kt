/*
 * Starts one download when the activity is created. With a "target" extra it gives DownloadTask
 * the intent's data string and a file of that name under filesDir; otherwise it passes the
 * "request" extra. onComplete toasts the resulting path.
 */
package app.download

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import callback.DownloadCallback
import java.io.File

class MainActivity : Activity(), DownloadCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = intent.getStringExtra("target")
        if (target != null) {
            // A missing data URI becomes an empty string here.
            DownloadTask(intent.dataString ?: "", File(filesDir, target), this).execute()
        } else {
            DownloadTask(this).execute(intent.getStringExtra("request"))
        }
    }

    override fun onComplete(file: File) {
        Toast.makeText(this, file.path, Toast.LENGTH_SHORT).show()
    }
}
