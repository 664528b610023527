package com.lanlaren.metroapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser

/**
 * Every constructor value is held for the object's lifetime; the MutableState and State fields are
 * read during composition, so changes made elsewhere redraw the parts that read them.
 */
@Suppress("DEPRECATION")
class AboutScreenContent(
    private val context: Context,
    private val adViewModel: AdViewModel,
    private val currentUser: FirebaseUser?,
    private val onClose: () -> Unit,
    private val fetchedVersion: MutableState<String>,
    private val fetchedUpdateDate: MutableState<String>,
    private val showSupportMeDialog: MutableState<Boolean>,
    private val fetchedRustoreUrl: MutableState<String>,
    private val fetchedCopyright: MutableState<String>,
    private val adsEnabled: State<Boolean>,
    private val userEmail: MutableState<String>,
    ) {
        /**
         * The operator invoke lets callers write content(scope) as if this object were a
         * composable function.
         */
        @Composable
        operator fun invoke(
            animatedVisibilityScope: AnimatedVisibilityScope,
        ) {
            // The outer column fills the screen, and the inner column is weighted, so the close
            // button stays at the bottom however long the content grows.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.about_app),
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.headlineMedium,
                )

                Spacer(modifier = Modifier.height(16.dp))

                // weight(1f) gives this column all the height left after the header and button,
                // and verticalScroll lets its content scroll inside that space instead of pushing
                // the button off screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With a transparent color and zero elevation, the Surface adds only its
                    // rounded shape around content built from the version and update-date states.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(28.dp),
                        color = Color.Transparent,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        content = AboutScreenSurfaceContent(fetchedVersion, fetchedUpdateDate),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // remember keeps one lambda across recompositions, so the button gets a stable
                    // onClick; the lambda only sets the shared flag, and the dialog block further
                    // down reacts to it.
                    val onDonate = remember { { showSupportMeDialog.value = true } }
                    AboutActionButton(
                        title = stringResource(R.string.support_title),
                        subtitle = stringResource(R.string.about_support_subtitle),
                        icon = R.drawable.ic_donate,
                        onClick = onDonate,
                        highlighted = true,
                    )

                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = stringResource(R.string.about_links),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, bottom = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each link lambda is keyed on context, so it is rebuilt only if the
                        // context instance changes.
                        val onSite = remember(context) { { openUrl(context, "https://project.example") } }
                        AboutActionButton(
                            title = stringResource(R.string.about_site_title),
                            subtitle = "project.example",
                            icon = R.drawable.ic_web,
                            onClick = onSite,
                        )
                        val onScheme = remember(context) { { openUrl(context, "https://map.project.example") } }
                        AboutActionButton(
                            title = stringResource(R.string.about_web_map_title),
                            subtitle = "map.project.example",
                            icon = R.drawable.ic_scheme_active,
                            onClick = onScheme,
                        )
                        // This button is composed only while the fetched URL is non-blank; when
                        // the value later becomes non-blank, the recomposition adds the button.
                        if (!fetchedRustoreUrl.value.isBlank()) {
                            // The lambda reads fetchedRustoreUrl.value when clicked, not when
                            // remembered, so it opens the current URL even though its only key is
                            // context.
                            val onRustore = remember(context) {
                                { openUrl(context, fetchedRustoreUrl.value) }
                            }
                            AboutActionButton(
                                title = stringResource(R.string.about_rustore_title),
                                subtitle = stringResource(R.string.about_rustore_subtitle),
                                icon = R.drawable.ic_rustore,
                                onClick = onRustore,
                            )
                        }

                        val onGithub = remember(context) { { openUrl(context, "https://github.com/example-dev") } }
                        AboutActionButton(
                            title = stringResource(R.string.about_github_title),
                            subtitle = "github.com/example-dev",
                            icon = R.drawable.ic_github,
                            onClick = onGithub,
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = fetchedCopyright.value,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // The close button spans 40% of the width, is centered, and calls onClose
                // directly; its label comes from a prebuilt composable lambda.
                Button(
                    onClick = onClose,
                    modifier = Modifier
                        .fillMaxWidth(0.4f)
                        .align(Alignment.CenterHorizontally),
                    content = AboutScreenComposables.closeButtonLabel,
                )
            }

            // Launchers must be registered on every composition, before any launch, so this call
            // stays outside the dialog condition. Its callback handles only RESULT_OK and
            // RESULT_CANCELED; any other result code produces nothing.
            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                when (result.resultCode) {
                    // A successful payment shows a short toast and hands off to
                    // adViewModel.pollUntilAdsDisabled. Either its onDone or its onTimeout
                    // callback then shows a long toast with the outcome.
                    Activity.RESULT_OK -> {
                        Toast.makeText(context, R.string.about_payment_accepted, Toast.LENGTH_SHORT).show()
                        // Timeout and interval use the view model's defaults
                        adViewModel.pollUntilAdsDisabled(
                            onDone = {
                                Toast.makeText(
                                    context,
                                    R.string.about_ads_disabled,
                                    Toast.LENGTH_LONG,
                                ).show()
                            },
                            onTimeout = {
                                Toast.makeText(
                                    context,
                                    R.string.about_payment_processing,
                                    Toast.LENGTH_LONG,
                                ).show()
                            },
                        )
                    }
                    Activity.RESULT_CANCELED -> {
                        // A cancelled payment only shows a toast; ad state and polling are left
                        // untouched.
                        Toast.makeText(context, R.string.about_payment_cancelled, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Registered but never launched from this screen
            rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    Toast.makeText(context, R.string.about_thanks_checking, Toast.LENGTH_LONG).show()
                }
            }

            // The dialog exists only while the shared flag is true; both onDismiss and the donate
            // action clear it, which removes the dialog on the next recomposition.
            if (showSupportMeDialog.value) {
                // Reading adsEnabled.value here subscribes this block, so the dialog redraws when
                // the ad state changes.
                val isAdsEnabled = adsEnabled.value
                val onDismiss = remember { { showSupportMeDialog.value = false } }
                // The keys are currentUser, context and launcher, so the lambda is rebuilt
                // whenever one changes and never keeps a stale user. userEmail is read at click
                // time, so no key is needed for it.
                val onDonate =
                    remember<() -> Unit>(
                        currentUser,
                        context,
                        launcher,
                    ) {
                        return@remember donate@{
                            // The flag is cleared before the user check, so the dialog closes even
                            // when the donation cannot start.
                            showSupportMeDialog.value = false

                            val uid = currentUser?.uid
                            // Without a signed-in user, the action shows a toast and returns
                            // through the donate label, and nothing is launched.
                            if (uid == null) {
                                Toast.makeText(context, R.string.authorization_required, Toast.LENGTH_SHORT).show()
                                return@donate
                            }

                            val intent = Intent(
                                context,
                                YooMoneyDonationActivity::class.java,
                            )
                            // The uid and the current email value are passed as string extras
                            // under the keys USER_ID and USER_EMAIL.
                            intent.putExtra(YooMoneyDonationActivity.EXTRA_USER_ID, uid)
                            intent.putExtra(YooMoneyDonationActivity.EXTRA_USER_EMAIL, userEmail.value)
                            // The activity's result arrives in the callback of the launcher
                            // registered above, which decides between polling and the cancel
                            // toast.
                            launcher.launch(intent)
                            Unit
                        }
                    }
                val onNoop = remember<() -> Unit> { {} }
                SupportDeveloperDialog(
                    adsEnabled = isAdsEnabled,
                    onDismiss = onDismiss,
                    onDonate = onDonate,
                    onRemoveAds = onNoop,
                )
            }
        }
    }
