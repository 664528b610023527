package com.lanlaren.metroapp

/**
 * The elements the first-launch tutorial highlights, one per step (step 3 uses either route field).
 */
enum class TutorialTarget {
    STATION_HINT,
    DIRECTION_BUTTONS,
    ROUTE_FIELD_FROM,
    ROUTE_FIELD_TO,
    ROUTE_VARIANTS_AND_DETAILS,
    ROUTE_CLOSE,
    NAV_CARDS,
    CARDS_INFO,
    NAV_NEWS
}
