package com.lanlaren.metroapp

/**
 * One tutorial step: its number as shown, the highlighted target, the caption and whether the
 * caption card has a "next" button.
 */
data class TutorialStepDef(
    val displayIndex: Int,
    val target: TutorialTarget,
    val textRes: Int,
    val hasNextButton: Boolean,
)
