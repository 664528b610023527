/*
 * Checks whether a newer app build is published by reading one Firestore document, mapping it to
 * AppVersionInfo and comparing its versionCode with the installed one, at most once per ViewModel
 * instance. Only a strictly larger remote code is published through updateRequired, so the flow
 * stays null when no update is needed.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.firestore.FirebaseFirestore

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AppVersionViewModel @Inject constructor(application: Application) : AndroidViewModel(application) {
    private val _updateRequired = MutableStateFlow<AppVersionInfo?>(null)
    val updateRequired: StateFlow<AppVersionInfo?> = _updateRequired

    private val firestore = FirebaseFirestore.getInstance()

    // Флаг, чтобы проверка запускалась только один раз
    private var checkStarted = false

    fun checkAppVersion() {
        // The flag is set before the request finishes, so this instance does not retry after a
        // failed or empty read.
        if (checkStarted) return
        checkStarted = true

        viewModelScope.launch {
            // The try block only catches errors thrown while starting the request. Results and
            // failures arrive later in the Task listeners.
            try {
                firestore.collection("appVersion").document("appVersion")
                    .get()
                    .addOnSuccessListener { document ->
                        if (document.exists()) {
                            val info = document.toObject(AppVersionInfo::class.java)
                            if (info != null) {
                                val currentVersionCode = getCurrentVersionCode()
                                // A non-numeric remote code becomes 0, which never exceeds the
                                // installed code. For example, "abc" against 12 gives no update,
                                // while "15" against 12 sets updateRequired.
                                val remoteVersionCode = info.versionCode.toIntOrNull() ?: 0

                                Log.d("AppVersion", "Current: $currentVersionCode, Remote: $remoteVersionCode")

                                if (remoteVersionCode > currentVersionCode) {
                                    _updateRequired.value = info
                                }
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e("AppVersion", "Error checking version", e)
                    }
            } catch (e: Exception) {
                Log.e("AppVersion", "Error in checkAppVersion", e)
            }
        }
    }

    /**
     * Reads the installed version code with the PackageManager overload that suits the API level.
     * On any error it returns 0, so any positive remote code then counts as newer.
     */
    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
            }
            // toInt keeps the low 32 bits of the long code, which hold the plain versionCode.
            packageInfo.longVersionCode.toInt()
        } catch (e: Exception) {
            Log.e("AppVersion", "Error getting version code", e)
            0
        }
    }

}
