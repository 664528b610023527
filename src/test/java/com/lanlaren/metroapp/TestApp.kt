package com.lanlaren.metroapp

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubdevice.ShadowCredentialManager
import stubserver.StubServer

/**
 * Runs the app's surroundings for a test: the stub server (on a free port, with the example data of
 * stubs/data), the app's URLs pointed at it (`StubServer.urlProperties`), the Firestore seed
 * (stubs/data/firestore.json) and Auth seed (stubs/data/auth.json: demo@metroapp.example /
 * demo123), a fresh in-memory Firestore and Auth, an empty password manager, and no FirebaseApp
 * left from an earlier test.
 *
 * Use it as the first rule, before anything that starts the app's activity:
 * ```
 * @get:Rule(order = 0) val app = TestApp()
 * @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 * ```
 * or call `TestApp.start()` / `TestApp.stop()` yourself. The application is MetroApp (from the
 * manifest). `app.port` is the server's port; `TestApp.root` the repository root. As a rule it also
 * registers androidx's ComponentActivity (library manifests are not merged here), so that
 * `createAndroidComposeRule<ComponentActivity>()` can host a single screen after it.
 */
class TestApp : ExternalResource() {
    var port = 0
        private set

    override fun before() {
        port = start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        startLikeAndroid(context)
    }

    override fun after() = stop()

    companion object {
        val root = File(System.getProperty("metroapp.root") ?: ".")
        private var server: StubServer? = null

        /** Starts the stub server and resets Firestore/Auth to their seeds; returns the port. */
        fun start(): Int {
            stop()
            val stub = StubServer()
            val port = stub.start(0, File(root, "stubs/data"))
            server = stub
            StubServer.urlProperties(port).forEach { (key, value) -> System.setProperty(key, value) }
            System.setProperty(FirebaseFirestore.SEED_PROPERTY, File(root, "stubs/data/firestore.json").path)
            System.setProperty(FirebaseAuth.SEED_PROPERTY, File(root, "stubs/data/auth.json").path)
            FirebaseFirestore.resetForTests()
            FirebaseAuth.resetForTests()
            FirebaseApp.clearInstancesForTest()
            ShadowCredentialManager.reset()
            return port
        }

        /**
         * What Android does before the first activity: the network is up, the app runs in the process
         * named after its package, and androidx.startup's provider (WorkManager, the process lifecycle)
         * runs. Robolectric leaves the process name unset once the manifest's application has
         * meta-data, and WorkManager then takes the app for a secondary process and runs no work.
         */
        fun startLikeAndroid(context: Context) {
            context.applicationInfo.processName = context.packageName
            val network = context.getSystemService(ConnectivityManager::class.java)!!
            val online = ShadowNetworkCapabilities.newInstance()
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanlaren.metroapp.androidx-startup")
        }

        fun stop() {
            server?.stop()
            server = null
        }
    }
}
