package com.lanlaren.metroapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

// ================== UI state ==================

/**
 * Holds the runtime state of the first-launch tutorial overlay.
 *
 * Single-source-of-truth is `stepIndex`. The rest of the UI interacts with it
 * through explicit transition methods called from the corresponding user
 * actions (station selected, direction chosen, route built, cards tapped,
 * news tapped) plus [registerBounds] so the overlay knows where each target is.
 */
class TutorialState {
    /** null = tutorial not active. Non-null values are `displayIndex`es. */
    var stepIndex by mutableStateOf<Int?>(null)
        /**
         * Only the transition methods change the step, and each checks the current step first, so
         * events arriving out of order are ignored.
         */
        private set

    /**
     * Set while the details panel is open during step 4; the overlay is hidden
     * meanwhile. Cleared in [onDetailsVisibilityChanged] once the panel collapses.
     */
    private var inDetailsSentinel by mutableStateOf(false)

    /**
     * The target highlighted on step 3, picked in [onDirectionChosen].
     */
    private var step3Target by mutableStateOf(TutorialTarget.ROUTE_FIELD_FROM)

    // When true the overlay is hidden, while [bounds] are kept.
    var suppressed by mutableStateOf(false)

    /** Registry of measured rects keyed by target id. */
    val bounds: SnapshotStateMap<TutorialTarget, Rect> = mutableStateMapOf()

    // ================== Read accessors ==================

    val isActive: Boolean get() = stepIndex != null

    /**
     * Steps are matched by displayIndex, not list position. An index with no matching definition
     * gives no text, no target and no Next button.
     */
    private val currentStepDef: TutorialStepDef?
        get() = stepIndex?.let { idx -> TUTORIAL_STEPS.firstOrNull { it.displayIndex == idx } }

    val currentDisplayIndex: Int? get() = stepIndex
    val currentTextRes: Int? get() = currentStepDef?.textRes
    val currentHasNextButton: Boolean get() = currentStepDef?.hasNextButton == true

    /**
     * Target of the current step; step 3 uses the field picked in [onDirectionChosen].
     */
    val currentTarget: TutorialTarget?
        get() {
            val def = currentStepDef ?: return null
            // The step 3 target depends on which route field was left empty, so the definition's
            // own target is not used.
            if (def.displayIndex == 3) {
                return step3Target
            }
            return def.target
        }

    /** Overlay should paint right now. */
    val visible: Boolean
        get() = isActive && !suppressed && !inDetailsSentinel

    // ================== Bounds API ==================

    fun registerBounds(target: TutorialTarget, rect: Rect) {
        bounds[target] = rect
    }

    // ================== Transitions ==================

    fun start() {
        // Also clears a leftover details sentinel so a restarted tutorial isn't hidden.
        stepIndex = 1
        inDetailsSentinel = false
    }

    fun skip() {
        stepIndex = null
        inDetailsSentinel = false
    }

    /** A station was selected. */
    fun onStationSelected() {
        if (stepIndex == 1) stepIndex = 2
    }

    /**
     * A direction was chosen. The caller passes the still-empty route field, or
     * null if both fields are filled and the tutorial goes straight to displayIndex=4.
     */
    fun onDirectionChosen(emptyFieldTarget: TutorialTarget?) {
        // Ignored outside step 2, so choosing a direction later never rewinds the tutorial.
        if (stepIndex != 2) return
        if (emptyFieldTarget == null) {
            // Both fields filled: step 3 is skipped.
            stepIndex = 4
        } else {
            step3Target = emptyFieldTarget
            stepIndex = 3
        }
    }

    /**
     * Both route points are set: step 3 advances to step 4.
     */
    fun onBothRoutePointsSet() {
        if (stepIndex == 3) stepIndex = 4
    }

    /**
     * Details were opened on step 4. Sets the in-details sentinel.
     */
    fun onDetailsOpened() {
        if (stepIndex == 4) inDetailsSentinel = true
    }

    /**
     * Observed the details panel's expanded flag.
     * - While in the sentinel and the panel collapsed → route present → display 5;
     *   no route → skip to display 6.
     */
    fun onDetailsVisibilityChanged(isDetailsExpanded: Boolean, hasRoute: Boolean) {
        // Only a collapse moves on. Expanding again while the sentinel is set keeps the overlay
        // hidden.
        if (!inDetailsSentinel) return
        if (!isDetailsExpanded) {
            inDetailsSentinel = false
            // Without a route, step 5, which waits for the route to close, could never advance, so
            // it is skipped.
            stepIndex = if (hasRoute) 5 else 6
        }
    }

    /**
     * Route closed.
     */
    fun onRouteClosed() {
        if (stepIndex == 5) {
            stepIndex = 6
        }
    }

    /**
     * Cards icon tapped in the bottom navigation.
     */
    fun onNavCardsTapped() {
        if (stepIndex == 6) stepIndex = 7
    }

    /**
     * User acknowledged the cards-intro text; moves on to step 8.
     */
    fun onCardsInfoNext() {
        if (stepIndex == 7) stepIndex = 8
    }

    /**
     * News tapped in the bottom navigation. Ends the tutorial and returns true
     * only when on step 8.
     */
    fun onNavNewsTapped(): Boolean {
        // Read before clearing so the caller learns whether this tap ended the tutorial. On any
        // other step the tap changes nothing and returns false.
        val wasLastStep = stepIndex == TUTORIAL_TOTAL_STEPS
        if (wasLastStep) stepIndex = null
        return wasLastStep
    }
}
