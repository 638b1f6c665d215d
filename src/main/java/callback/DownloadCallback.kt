/*
 * Receives the File that a finished download produced.
 */
package callback

import java.io.File

interface DownloadCallback {
    fun onComplete(file: File)
}
