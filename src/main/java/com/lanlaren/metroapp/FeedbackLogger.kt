package com.lanlaren.metroapp

import android.content.Context
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Best-effort logger intended for feedback uploads.
 *
 * Callers drop short breadcrumbs via [log], and [captureLogcatSnapshot]
 * returns the file the feedback flow attaches as `log`. If a logcat
 * snapshot of this process can be read, it replaces the breadcrumbs;
 * otherwise the breadcrumb log is uploaded as-is.
 */
object FeedbackLogger {

    private const val LOG_FILE_NAME = "log.txt"
    // Size cap: 2 MB.
    private const val MAX_LOG_BYTES: Long = 2 * 1024 * 1024
    /**
     * Passed straight to logcat's -t argument, hence a String rather than an Int.
     */
    private const val MAX_LOG_LINES = "5000"

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log().
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    fun getLogFile(context: Context): File = File(context.filesDir, LOG_FILE_NAME)

    /**
     * Append a breadcrumb to the on-device log. Failures are swallowed —
     * logging must never crash the calling feature.
     */
    @Synchronized
    fun log(context: Context, tag: String, message: String) {
        Log.d(tag, message)
        try {
            val file = getLogFile(context)
            file.appendText("${dateFormat.format(System.currentTimeMillis())} [$tag] $message\n")
            // Checked after every append, so the file exceeds the cap by at most one entry.
            trimIfNeeded(file)
        } catch (e: Exception) {
            Log.w("FeedbackLogger", "Failed to write log.txt: $e")
        }
    }

    /**
     * Overwrite log.txt with the most recent logcat snapshot if one can be
     * read. Otherwise fall back to whatever breadcrumbs [log] has
     * accumulated. Returns the file ready for upload.
     */
    @Synchronized
    fun captureLogcatSnapshot(context: Context): File {
        val file = getLogFile(context)

        try {
            val pid = Process.myPid()
            val process = ProcessBuilder(
                "logcat", "-d", "-v", "threadtime", "-t", MAX_LOG_LINES, "--pid=$pid",
            )
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.use { it.readBytes() }
            // The output is read to the end before waitFor, so a full pipe cannot stall logcat.
            process.waitFor()

            // Empty output leaves the breadcrumb log untouched.
            if (output.isNotEmpty()) {
                val trimmed = if (output.size > MAX_LOG_BYTES) {
                    // Keeps the newest 2 MB; e.g. 3 MB of output drops its first 1 MB.
                    output.copyOfRange(output.size - MAX_LOG_BYTES.toInt(), output.size)
                } else output
                file.writeBytes(trimmed)
            }
        } catch (e: Exception) {
            Log.w("FeedbackLogger", "logcat capture failed, falling back to breadcrumb log: $e")
        }

        return file
    }

    private fun trimIfNeeded(file: File) {
        if (file.length() <= MAX_LOG_BYTES) return
        // Keep the most recent MAX_LOG_BYTES.
        val all = file.readBytes()
        val keep = all.copyOfRange(all.size - MAX_LOG_BYTES.toInt(), all.size)
        // Skip a leading partial line so we don't write half of a row.
        val firstNewline = keep.indexOf('\n'.code.toByte())
        // If the kept bytes contain no newline, they are written whole.
        val out = if (firstNewline in 0..<keep.size) keep.copyOfRange(firstNewline + 1, keep.size) else keep
        file.writeBytes(out)
    }
}
