/*
 * Queues one feedback submission with WorkManager and later uploads it as a multipart request in
 * the background. enqueue packs the form fields and attachment paths into the work input, and
 * doWork reads them back, drops paths whose files are gone, builds text and file parts, and maps
 * the HTTP status to success, retry or failure. Status 401 and 422 fail at once, while 429, 502,
 * other codes and thrown exceptions retry until the attempt count reaches MAX_ATTEMPTS. Every
 * final outcome goes through notifyResult, which picks between an in-app snackbar and a system
 * notification on the main thread.
 */
package com.lanlaren.metroapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads one feedback submission as a multipart request and reports the outcome in the app or as
 * a notification. The attachment files are deleted after the last run.
 */
class FeedbackUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * enqueue writes and doWork reads these keys, so a key renamed on only one side makes doWork
     * see null for that field.
     */
    companion object {
        const val KEY_USER_UUID = "user_uuid"
        const val KEY_USERNAME = "username"
        const val KEY_USER_EMAIL = "user_email"

        const val KEY_TOPIC = "topic"
        const val KEY_DESCRIPTION = "description"
        const val KEY_CONTACT = "contact"
        const val KEY_APP_VERSION = "app_version"
        const val KEY_DEVICE_MODEL = "device_model"
        const val KEY_OS_VERSION = "os_version"
        const val KEY_SCREENSHOT_PATHS = "screenshot_paths"
        const val KEY_LOG_PATH = "log_path"

        const val KEY_FEEDBACK_ID = "feedback_id"

        /**
         * runAttemptCount is 0 on the first run, so retrying while it is below 5 allows up to six
         * runs in total: the first plus five retries.
         */
        private const val MAX_ATTEMPTS = 5

        fun enqueue(
            context: Context,
            topic: String,
            description: String,
            contact: String?,
            appVersion: String,
            deviceModel: String,
            osVersion: String,
            userUuid: String?,
            username: String?,
            userEmail: String?,
            screenshotPaths: List<String>,
            logPath: String?
        ) {
            // WorkManager caps serialized Data at 10 KB, so a very long description counts against
            // that limit. Null optional values come back as null from getString, and doWork then
            // passes null for those parts.
            val data = Data.Builder()
                .putString(KEY_TOPIC, topic)
                .putString(KEY_DESCRIPTION, description)
                .putString(KEY_CONTACT, contact)
                .putString(KEY_APP_VERSION, appVersion)
                .putString(KEY_DEVICE_MODEL, deviceModel)
                .putString(KEY_OS_VERSION, osVersion)
                .putString(KEY_USER_UUID, userUuid)
                .putString(KEY_USERNAME, username)
                .putString(KEY_USER_EMAIL, userEmail)
                .putStringArray(KEY_SCREENSHOT_PATHS, screenshotPaths.toTypedArray())
                .putString(KEY_LOG_PATH, logPath)
                .build()

            // The CONNECTED constraint holds each run until a network is available. Retry delays
            // start at 10 s and double each time, for example 10, 20, then 40 s.
            val request = OneTimeWorkRequestBuilder<FeedbackUploadWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000L,
                    TimeUnit.MILLISECONDS
                )
                .build()

            // No unique work name is used, so two calls queue two independent uploads.
            WorkManager.getInstance(context)
                .enqueue(request)
        }
    }

    /**
     * Runs on the IO dispatcher because it reads attachment files and waits on a network call.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing required field becomes an empty string and is still sent. Optional fields stay
        // null.
        val topic = inputData.getString(KEY_TOPIC).orEmpty()
        val description = inputData.getString(KEY_DESCRIPTION).orEmpty()
        val contact = inputData.getString(KEY_CONTACT)
        val appVersion = inputData.getString(KEY_APP_VERSION).orEmpty()
        val deviceModel = inputData.getString(KEY_DEVICE_MODEL).orEmpty()
        val osVersion = inputData.getString(KEY_OS_VERSION).orEmpty()
        val userUuid = inputData.getString(KEY_USER_UUID)
        val username = inputData.getString(KEY_USERNAME)
        val userEmail = inputData.getString(KEY_USER_EMAIL)

        // Paths whose file no longer exists are dropped without error, and if none remain the
        // request carries no screenshot parts.
        val screenshotPaths = inputData.getStringArray(KEY_SCREENSHOT_PATHS)
            ?.toList()
            .orEmpty()
            .map { File(it) }
            .filter { it.exists() }

        val logFile = inputData.getString(KEY_LOG_PATH)
            ?.let { File(it) }
            ?.takeIf { it.exists() }

        try {
            val api = buildFeedbackApi()

            val screenshotParts = mutableListOf<MultipartBody.Part>()

            // The index comes from the filtered list, so paths [a, missing b, c] produce
            // screenshot_0.jpg and screenshot_1.jpg. Every file is labelled image/jpeg whatever
            // its content.
            screenshotPaths.forEachIndexed { index, file ->
                val requestFile = file.asRequestBody(
                    "image/jpeg".toMediaType()
                )
                screenshotParts.add(
                    MultipartBody.Part.createFormData(
                        name = "screenshots",
                        filename = "screenshot_$index.jpg",
                        body = requestFile
                    )
                )
            }

            val logPart = logFile?.let { file ->
                MultipartBody.Part.createFormData(
                    "log",
                    "log.txt",
                    file.asRequestBody("text/plain".toMediaType())
                )
            }

            val response = api.submitFeedback(
                apiKey = "FEEDBACK_API_KEY_PLACEHOLDER",
                topic = topic.toTextPart(),
                description = description.toTextPart(),
                contact = contact?.toTextPart(),
                appVersion = appVersion.toTextPart(),
                deviceModel = deviceModel.toTextPart(),
                osVersion = osVersion.toTextPart(),
                userUuid = userUuid?.toTextPart(),
                username = username?.toTextPart(),
                userEmail = userEmail?.toTextPart(),
                screenshots = screenshotParts,
                log = logPart
            )

            val httpStatusCode: Int = response.code()

            // Only 201 counts as success, so any other 2xx code falls into the else branch and is
            // retried.
            when (httpStatusCode) {
                201 -> {
                    // A missing body or id leaves feedbackId null, and the success message then
                    // has no id suffix.
                    val feedbackId = response.body()?.feedback_id
                    notifyResult(success = true, feedbackId = feedbackId)
                    FeedbackLogger.log(
                        applicationContext,
                        "Feedback",
                        "Sent successfully, id=${feedbackId}"
                    )
                    Result.success()
                }

                // A rejected key cannot change between attempts, so this fails at once instead of
                // retrying and records an analytics event first.
                401 -> {
                    FirebaseAnalytics.getInstance(applicationContext)
                        .logEvent("feedback_401_config_error", null)
                    FeedbackLogger.log(
                        applicationContext,
                        "Feedback",
                        "401 Unauthorized — invalid FEEDBACK_API_KEY"
                    )
                    notifyResult(
                        success = false,
                        messageRes = R.string.feedback_error_401
                    )
                    Result.failure()
                }

                // Validation errors are not retried. string() consumes the error body, so it is
                // read only once.
                422 -> {
                    val errorBodyText = response
                        .errorBody()
                        ?.string()

                    // An unparseable error body is only logged as nulls
                    val parsedBody = try {
                        Gson().fromJson(errorBodyText, FeedbackErrorResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    FeedbackLogger.log(
                        applicationContext,
                        "Feedback",
                        "Validation error 422: status=${parsedBody?.status}, errors=${parsedBody?.errors}"
                    )

                    notifyResult(
                        success = false,
                        messageRes = R.string.feedback_error_502
                    )

                    Result.failure()
                }

                429 -> {
                    // This check sees the current run's count, so the fifth retry (count 5)
                    // reports failure instead of retrying again.
                    if (runAttemptCount >= MAX_ATTEMPTS) {
                        notifyResult(
                            success = false,
                            messageRes = R.string.feedback_error_429
                        )
                        Result.failure()
                    } else {
                        Result.retry()
                    }
                }

                502 -> {
                    if (runAttemptCount >= MAX_ATTEMPTS) {
                        notifyResult(
                            success = false,
                            messageRes = R.string.feedback_error_502
                        )
                        Result.failure()
                    } else {
                        Result.retry()
                    }
                }

                else -> {
                    FeedbackLogger.log(
                        applicationContext,
                        "Feedback",
                        "Unexpected HTTP ${response.code()}"
                    )
                    // The same limit as the named branches, written with < instead of >=.
                    if (runAttemptCount < MAX_ATTEMPTS) Result.retry()
                    else {
                        notifyResult(success = false, messageRes = R.string.feedback_error_502)
                        Result.failure()
                    }
                }
            }

        } catch (e: Exception) {
            // Any exception while building the API, reading files or making the call lands here
            // and is handled like a retryable status.
            FeedbackLogger.log(applicationContext, "Feedback", "Network error: ${e.message}")
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry()
            else {
                notifyResult(success = false, messageRes = R.string.feedback_error_network)
                Result.failure()
            }
        }.also { result ->
            // The files stay while a retry is due, so later attempts still send them.
            if (result !is Result.Retry) {
                // Deletion also follows 401 and 422 failures, so a rejected submission cannot be
                // resent from these files.
                screenshotPaths.forEach { it.delete() }
                logFile?.delete()
            }
        }
    }

    /**
     * Turns a field value into a text/plain body for a multipart form part.
     */
    private fun String.toTextPart(): RequestBody {
        return toRequestBody("text/plain".toMediaType())
    }

    /**
     * When messageRes is omitted on failure, the network-error text is used.
     */
    private suspend fun notifyResult(
        success: Boolean,
        feedbackId: String? = null,
        messageRes: Int? = null
    ) {
        // Message building, the foreground check and the snackbar all run on the main thread.
        withContext(Dispatchers.Main) {
            val finalMessage = if (success) {
                buildString {
                    append(applicationContext.getString(R.string.feedback_success))
                    // A null or blank id gives just the success text. An id gives the success text
                    // followed by the formatted id in parentheses.
                    if (!feedbackId.isNullOrBlank()) {
                        append(" (")
                        append(
                            applicationContext.getString(
                                R.string.feedback_success_id,
                                feedbackId
                            )
                        )
                        append(")")
                    }
                }
            } else {
                applicationContext.getString(
                    messageRes ?: R.string.feedback_error_network
                )
            }

            // Exactly one channel is used: a foreground app gets only the snackbar and no system
            // notification.
            if (AppForegroundTracker.isInForeground()) {
                FeedbackSnackbarController.show(finalMessage)
            } else {
                showResultNotification(finalMessage)
            }
        }
    }

    private fun showResultNotification(message: String) {
        if (
            !AppNotificationManager.hasNotificationPermission(
                context = applicationContext
            )
        ) {
            // Without notification permission, a background result is dropped and the user sees
            // nothing.
            return
        }

        val launchIntent = applicationContext
            .packageManager
            .getLaunchIntentForPackage(applicationContext.packageName)
            ?.apply {
                // NEW_TASK is needed to start an activity from the application context. SINGLE_TOP
                // reuses an instance already at the top instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every result notification share one
        // PendingIntent, refreshed with the latest launch intent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(
            applicationContext,
            AppNotificationManager.CHANNEL_FEEDBACK
        )
            .setSmallIcon(R.drawable.ic_feedback_notification)
            .setContentTitle(applicationContext.getString(R.string.feedback))
            .setContentText(message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The id is the current time in milliseconds cut to an Int, so results posted at different
        // moments usually appear as separate notifications instead of replacing each other.
        NotificationManagerCompat
            .from(applicationContext)
            .notify(
                System.currentTimeMillis().toInt(),
                notification
            )
    }
}
