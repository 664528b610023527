/*
 * Holds a version code and update URL as strings.
 */
package com.lanlaren.metroapp

data class AppVersionInfo(
    val versionCode: String = "",
    val updateUrl: String = ""
)
