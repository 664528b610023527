/*
 * Builds the main screen's bottom navigation bar from four items that share one template. Each
 * item is selected when selectedTab equals its index. A tap runs the item's own onTap before it
 * reports the index through onTabSelected, so tutorial progress is recorded before the tab
 * changes. The news item carries the unread count as a badge.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * The main screen's four tabs: 0 map, 1 cards, 2 news (with the unread count), 3 settings. The
 * cards and news items are tutorial targets, and tapping them moves the tutorial on; the tap on
 * news that ends it calls [onTutorialCompleted].
 */
@Composable
fun RowScope.MainScreenNavBarContent(
    tutorialState: TutorialState,
    selectedTab: Int,
    navBarContentColor: Color,
    unreadCount: Int,
    onTabSelected: (Int) -> Unit,
    onTutorialCompleted: () -> Unit,
) {
    // One colour set is shared by all four items, and labels use navBarContentColor whether
    // selected or not; the other colours stay at the library defaults.
    val colors = NavigationBarItemDefaults.colors(
        selectedTextColor = navBarContentColor,
        unselectedTextColor = navBarContentColor,
    )

    // The map tab has no onTap and no modifier, so a tap only switches the tab.
    NavItem(selectedTab, colors, onTabSelected, 0, R.string.nav_scheme, R.drawable.ic_scheme_active, R.drawable.ic_scheme_inactive)
    NavItem(
        selectedTab, colors, onTabSelected, 1, R.string.nav_cards, R.drawable.ic_cards_active, R.drawable.ic_cards_inactive,
        modifier = Modifier.tutorialTarget(tutorialState, TutorialTarget.NAV_CARDS),
        onTap = { tutorialState.onNavCardsTapped() },
    )
    // onNavNewsTapped's result decides completion: only when it is true does onTutorialCompleted
    // run, and it runs before onTabSelected(2).
    NavItem(
        selectedTab, colors, onTabSelected, 2, R.string.nav_updates, R.drawable.ic_news_active, R.drawable.ic_news_inactive,
        modifier = Modifier.tutorialTarget(tutorialState, TutorialTarget.NAV_NEWS),
        onTap = { if (tutorialState.onNavNewsTapped()) onTutorialCompleted() },
        badge = unreadCount,
    )
    // Settings, like the map tab, only switches the tab.
    NavItem(selectedTab, colors, onTabSelected, 3, R.string.nav_settings, R.drawable.ic_settings_active, R.drawable.ic_settings_inactive)
}

/**
 * tab is the index compared with selectedTab. label, active and inactive are resource ids for the
 * label string and the two icon drawables. A badge of zero or less shows nothing.
 */
@Composable
private fun RowScope.NavItem(
    selectedTab: Int,
    colors: NavigationBarItemColors,
    onTabSelected: (Int) -> Unit,
    tab: Int,
    label: Int,
    active: Int,
    inactive: Int,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    badge: Int = 0,
) {
    // onClick calls onTap first and then onTabSelected(tab); with the empty default onTap, only
    // the tab switch happens.
    NavigationBarItem(
        selected = selectedTab == tab,
        onClick = { onTap(); onTabSelected(tab) },
        icon = {
            BadgedBox(badge = { if (badge > 0) Badge { Text(badge.toString()) } }) {
                // The icon swaps between the active and inactive drawables, and Color.Unspecified
                // leaves the drawables in their own colours.
                Icon(painterResource(if (selectedTab == tab) active else inactive), contentDescription = null, tint = Color.Unspecified)
            }
        },
        label = { Text(stringResource(label)) },
        modifier = modifier,
        colors = colors,
    )
}
