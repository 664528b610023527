/*
 * Shows the add-card screen behind a maintenance gate: the transport-cards section and the current
 * config go to MaintenanceSectionGate, which receives the content as a lambda.
 */
package com.lanlaren.metroapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AddCardDestination(
    metroNavController: NavHostController
) {
    val config by hiltViewModel<MaintenanceViewModel>().config.collectAsState()

    MaintenanceSectionGate(
        section = AppSection.TRANSPORT_CARDS,
        config = config,
        content = { AddCardContent(metroNavController) }
    )
}

/** What the gate above guards: the add-card screen, which returns to the cards tab when done. */
@Composable
internal fun AddCardContent(metroNavController: NavHostController) {
    // remember keyed on the controller keeps one route object across recompositions and builds a
    // new one only when a different controller is passed in.
    val route = remember(metroNavController) { AddCardRoute(metroNavController) }
    route()
}
