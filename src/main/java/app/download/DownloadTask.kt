/*
 * Downloads a file in the background in one of two modes, picked by the constructor and stored in
 * type. In mode 0, fetch reads a JSON request, streams the HTTP response into the device's
 * Download folder and reports progress. On the main thread, onPostExecute then shows a toast and,
 * on success, posts a notification that opens the file. In mode 1, downloadToFile copies a URL
 * into a given File and passes that File to the DownloadCallback when the copy returns true. Both
 * modes share uri, path and extension: fetch sets uri and extension, and onPostExecute reads them
 * to rebuild the saved file's path.
 */
package app.download

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import callback.DownloadCallback
import org.json.JSONException
import org.json.JSONObject

class DownloadTask : AsyncTask<Any?, Any?, Any?> {

    /**
     * In mode 1 this is the source URL; in mode 0 it starts empty and fetch overwrites it with the
     * base file name.
     */
    private var uri: String
    /**
     * Holds a WeakReference<Context> when type is 0 and the target File when type is 1; every use
     * casts it according to type.
     */
    private var path: Any
    private var callback: Any
    private var type = 0

    constructor(uri: String, target: File, callback: DownloadCallback) {
        type = 1
        this.uri = uri
        path = target
        this.callback = callback
    }

    constructor(context: Context) {
        type = 0
        uri = ""
        // A weak reference lets the context be collected while the task runs, so get() may later
        // return null.
        path = WeakReference<Context>(context)
        callback = ""
    }

    override fun doInBackground(vararg params: Any?): Any? {
        if (type == 0) {
            // Every param is cast to String; fetch only reads params[0], a JSON object with "url"
            // and optional "headers".
            return fetch(params.map { it as String? }.toTypedArray())
        } else {
            // If the handler reports this object as crashing, the download is skipped and
            // onPostExecute receives null.
            if (CrashShieldHandler.isObjectCrashing(this)) return null
            return try {
                // downloadToFile ignores these strings and reads the uri and path fields instead.
                downloadToFile(*params.map { it as String }.toTypedArray())
            } catch (t: Throwable) {
                CrashShieldHandler.handleThrowable(t, this)
                null
            }
        }

    }

    @SuppressLint("MissingPermission")
    override fun onPostExecute(result: Any?) {
        if (type == 0) {
            super.onPostExecute(result as String?)
            // fetch returns null on success and a message string on any failure, so a non-null
            // result means failure.
            if (result != null) {
                Toast.makeText((path as WeakReference<*>).get() as Context?, ((path as WeakReference<*>).get() as Context?)?.resources?.getString(R.string.apk_failure_loaded), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText((path as WeakReference<*>).get() as Context?, ((path as WeakReference<*>).get() as Context?)?.resources?.getString(R.string.apk_loaded), Toast.LENGTH_SHORT).show()
                // The !! throws if the context has been collected since the task started.
                val context = (path as WeakReference<*>).get()!! as Context
                val CHANNEL_ID = context.getString(R.string.app_name)
                // Rebuilds the name fetch wrote: uri "abc" with extension "pdf" gives
                // /storage/emulated/0/Download/abc.pdf.
                val filePath = "/storage/emulated/0/Download/" + uri + '.' + extension
                var file = File(filePath)
                // On Android N and later, the file is exposed through FileProvider with the
                // authority "<package>.provider"; getUriForFile throws if no matching provider is
                // declared.
                var uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file)
                } else {
                    Uri.fromFile(file)
                }
                context.grantUriPermission(context.getApplicationContext().getPackageName(), uri, FLAG_GRANT_READ_URI_PERMISSION)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substringAfterLast("."))
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(FLAG_GRANT_READ_URI_PERMISSION)
                // From Android S a mutability flag is mandatory, so FLAG_IMMUTABLE is used there
                // and FLAG_ONE_SHOT on older versions.
                val filePending: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
                }
                // Notifications need a channel from Android O; its id is the app name, matching
                // CHANNEL_ID, and recreating an existing channel has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val descriptionText = context.getString(R.string.app_name);
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val channel = NotificationChannel(context.getString(R.string.app_name), descriptionText, importance);
                    val notificationManager: NotificationManager = context.getSystemService(
                            Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel);
                }
                val builder = context.let { ctx ->
                    NotificationCompat.Builder(ctx, CHANNEL_ID).apply {
                        setContentTitle("File Downloaded")
                        setShowWhen(true)
                        setContentText(filePath.substringAfterLast("/"))
                        setChannelId(context.getString(R.string.app_name))
                        setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        setContentIntent(filePending)
                        setAutoCancel(true)
                        setSmallIcon(R.drawable.ic_service_notification)
                        setColor(ContextCompat.getColor(context, R.color.notification_color))
                    }
                };

                val notificationManagerCompat = NotificationManagerCompat.from(context)
                val notification = builder.build()
                // The fixed id 1001 makes each new download notification replace the previous one.
                notificationManagerCompat.notify(1001, notification)
            }
        } else {
            if (CrashShieldHandler.isObjectCrashing(this)) return
            try {
                // A null result fails this cast, and the throwable goes to the handler below;
                // onComplete runs only when the result is true.
                if (result as Boolean)
                    (callback as DownloadCallback).onComplete(path as File)
            } catch (t: Throwable) {
                CrashShieldHandler.handleThrowable(t, this)
            }
        }
    }

    /**
     * Returns true after writing the whole body, false if any Exception occurs, and null when the
     * crash handler intervenes.
     */
    fun downloadToFile(vararg strs: String?): Boolean? {
        if (CrashShieldHandler.isObjectCrashing(this)) return null
        try {
            try {
                val url = URL(uri)
                val urlConnection: URLConnection = url.openConnection();
                val contentLength = urlConnection.getContentLength()
                val dataInputStream = DataInputStream(url.openStream())
                // A content length of -1 means unknown, so the stream is read to its end.
                // Otherwise exactly that many bytes are read, and readFully throws if the stream
                // ends early, giving false.
                val fileInputBuffer: ByteArray = if (contentLength < 0) dataInputStream.readBytes()
                        else ByteArray(contentLength).also { dataInputStream.readFully(it) }
                dataInputStream.close()
                val dataOuputStream = DataOutputStream(FileOutputStream((path as File)))
                dataOuputStream.write(fileInputBuffer)
                dataOuputStream.flush()
                dataOuputStream.close()
                return true
            } catch (e: Exception) {
                return false
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, this)
            return null
        }
    }

    private var extension = ""

    /**
     * Resolves name inside the Download folder. A name such as "../x" has a canonical path outside
     * it and raises IOException, which fetch returns as its failure message.
     */
    private fun downloadTarget(name: String): File {
        val base = File("/storage/emulated/0/Download/")
        val file = File(base, name)
        if (!file.canonicalPath.startsWith(base.canonicalPath + File.separator)) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    fun fetch(params: Array<String?>): Any? {
        var input: InputStream? = null
        var output: FileOutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            var urlTask = URL(JSONObject(params[0]!!).get("url").toString())
            uri = urlTask.toString().substringAfterLast("=")
            connection = urlTask.openConnection() as HttpURLConnection
            // Headers are applied only when the "headers" value parses as a JSON object; any other
            // value is ignored.
            val test = JSONObject(params[0]!!).get("headers").toString()
            var isObject = try {
                JSONObject(test);
                true
            } catch (e: JSONException) {
                false
            }
            if (isObject) {
                var headers = JSONObject(JSONObject(params[0]!!).get("headers").toString());
                var nextKey = headers.keys();
                while (nextKey.hasNext()) {
                    var key = nextKey?.next()
                    connection.setRequestProperty(key, headers.get(key)?.toString())
                }
            }
            connection.connect()
            // The extension is the text after the last '/' of the content type, so "image/png"
            // gives "png".
            extension = connection.contentType.toString().substringAfterLast("/")
            // A non-200 status returns a message without creating a file, so onPostExecute shows
            // the failure toast.
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection!!.responseCode
                        .toString() + " " + connection.responseMessage
            }
            val fileLength = connection.contentLength
            input = connection.inputStream
            output = FileOutputStream(downloadTarget(uri + '.' + extension))
            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            while (input.read(data).also { count = it } != -1) {
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so this string
                // produces no toast.
                if (isCancelled()) {
                    input.close()
                    return "Cancelled"
                }
                total += count
                // Progress is reported only when the length is known; 2048 of 8192 bytes gives 25.
                // Total is a Long, so total * 100 is computed before dividing without Int
                // overflow.
                if (fileLength > 0){
                            publishProgress((total * 100 / fileLength).toInt())
                }
                output.write(data, 0, count)
            }
        } catch (e: Exception) {
            // Any exception, including bad JSON or the path check in downloadTarget, becomes the
            // failure message.
            return e.toString();
        } finally {
            // This runs on every exit, including success, failure and cancellation, so both
            // streams and the connection are always released.
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
                ignored.printStackTrace()
            }
            connection?.disconnect()
        }
        // Null tells onPostExecute the download succeeded.
        return null
    }

}
