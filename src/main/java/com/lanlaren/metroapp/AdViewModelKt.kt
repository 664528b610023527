/*
 * Declares file-private constants: a preferences file name and two key names.
 */
package com.lanlaren.metroapp

private const val PREFS_NAME = "ads_prefs"

private const val KEY_HIDDEN_UNTIL = "ad_hidden_until"

private const val KEY_ADS_ENABLED_CACHE = "cached_ads_enabled"
