package com.lanlaren.metroapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The About screen: the installed version and its update date, the notice, the support button and
 * the links. The RuStore row appears once the store address (the update URL of the app-version
 * document) has arrived. Closing plays the exit animation, then calls onBack.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val adViewModel: AdViewModel = hiltViewModel()
    // Read on each recomposition, but this is no Compose state, so a sign-in or sign-out alone
    // does not redraw the screen.
    val currentUser = FirebaseAuth.getInstance().currentUser
    // Stays "" until the LaunchedEffect below fills it in on the first frame.
    val fetchedVersion = remember { mutableStateOf("") }
    val fetchedUpdateDate = remember { mutableStateOf("") }
    val showSupportMeDialog = remember { mutableStateOf(false) }
    // Stays "" when the Firestore read fails or the document has no updateUrl string, since only a
    // success listener is attached.
    val fetchedRustoreUrl = remember { mutableStateOf("") }
    val fetchedCopyright = remember { mutableStateOf("") }
    // The initial value is taken only on the first composition; a later change of user does not
    // reach it unless something writes to it.
    val userEmail = remember { mutableStateOf(currentUser?.email ?: "") }
    val adsEnabled = adViewModel.adsEnabledForUser.collectAsState()
    // Starts false so that setting it to true in the effect plays the enter animation instead of
    // showing the content at once.
    var visible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) {
        visible = true
        // The getPackageInfo(String, int) overload is deprecated on newer Android versions, but it
        // still returns the fields read here.
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionName can be null, and the label then shows an empty version.
        fetchedVersion.value = info.versionName ?: ""
        // lastUpdateTime is in epoch milliseconds; it is formatted in the device's default locale,
        // in the medium date style.
        fetchedUpdateDate.value = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(info.lastUpdateTime))
        // The year comes from the device clock when the screen opens.
        fetchedCopyright.value = "© ${Calendar.getInstance().get(Calendar.YEAR)} ${context.getString(R.string.app_name)}"
        FirebaseFirestore.getInstance().collection("appVersion").document("appVersion").get()
            .addOnSuccessListener { doc -> fetchedRustoreUrl.value = doc.getString("updateUrl") ?: "" }
    }

    // The exit animation (200 ms) runs before the screen leaves the back stack.
    val close: () -> Unit = remember(onBack) {
        {
            // Once visible is false, a close is already under way, so a second back press or tap
            // is ignored and onBack runs only once.
            if (visible) {
                visible = false
                // The coroutine belongs to the screen's composition, so if the screen leaves
                // composition before the delay ends, onBack is not called.
                scope.launch {
                    // 20 ms longer than the 200 ms exit animation, so the animation has finished
                    // before navigation removes the screen.
                    delay(220)
                    onBack()
                }
            }
        }
    }
    // Sends the system back gesture through close, so it plays the same exit animation instead of
    // popping the screen at once.
    BackHandler(onBack = close)

    Box(modifier = Modifier.fillMaxSize()) {
        // AboutScreenVisibilityContent returns a composable lambda; the trailing () calls it right
        // away inside this Box.
        AboutScreenVisibilityContent(
            visible, context, adViewModel, currentUser, close, fetchedVersion, fetchedUpdateDate,
            showSupportMeDialog, fetchedRustoreUrl, fetchedCopyright, adsEnabled, userEmail,
        )()
    }
}

/**
 * Runs inside the AnimatedVisibilityScope of the enter and exit animation and passes that scope on
 * as the receiver of the content lambda (this@AboutScreenBody).
 */
@Composable
internal fun AnimatedVisibilityScope.AboutScreenBody(
    context: Context,
    adViewModel: AdViewModel,
    currentUser: FirebaseUser?,
    onClose: () -> Unit,
    fetchedVersion: MutableState<String>,
    fetchedUpdateDate: MutableState<String>,
    showSupportMeDialog: MutableState<Boolean>,
    fetchedRustoreUrl: MutableState<String>,
    fetchedCopyright: MutableState<String>,
    adsEnabled: State<Boolean>,
    userEmail: MutableState<String>,
) {
    // An opaque background over the whole screen, so nothing behind it shows through during the
    // animation.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AboutScreenContent(
            context, adViewModel, currentUser, onClose, fetchedVersion, fetchedUpdateDate,
            showSupportMeDialog, fetchedRustoreUrl, fetchedCopyright, adsEnabled, userEmail,
        )(this@AboutScreenBody)
    }
}

/** The header (logo, title, version pill, notice) as the content of the About screen's surface. */
internal fun AboutScreenSurfaceContent(
    fetchedVersion: MutableState<String>,
    fetchedUpdateDate: MutableState<String>,
): @Composable () -> Unit = { AboutScreenColumnContent(fetchedVersion, fetchedUpdateDate)() }

/**
 * The warning icon has no content description, so screen readers read only the notice text.
 */
@Composable
internal fun AboutScreenNoticeContent() {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_warning), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Text(text = stringResource(R.string.about_notice), style = MaterialTheme.typography.bodyMedium)
    }
}

/** A full-width row button with an icon, a title and a subtitle; highlighted ones use the primary container colour. */
@Composable
internal fun AboutActionButton(title: String, subtitle: String, icon: Int, onClick: () -> Unit, highlighted: Boolean = false) {
    // Passing onClick to Surface makes the whole row one click target, with the rounded shape as
    // its bounds.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = if (highlighted) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer,
        contentColor = if (highlighted) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(16.dp))
            Column {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                // The subtitle sets its own onSurfaceVariant colour, so it does not follow
                // contentColor, even on a highlighted button.
                Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Opens a link in the browser; without one a short toast says the link could not be opened. */
internal fun openUrl(context: Context, url: String) {
    // Only ActivityNotFoundException, thrown when no installed app handles the link, is caught and
    // turned into the toast.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
    }
}

/** Prebuilt lambdas of AboutScreenContent: closeButtonLabel is the close button's label. */
internal object AboutScreenComposables {
    /**
     * Created once in an object, so every recomposition reuses the same lambda instance instead of
     * allocating a new one.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }
}
