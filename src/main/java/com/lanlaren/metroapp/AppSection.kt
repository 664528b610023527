/*
 * Lists three app sections, each with a string apiId.
 */
package com.lanlaren.metroapp

enum class AppSection(val apiId: String) {
    MAP("map"),
    NEWS("news"),
    TRANSPORT_CARDS("transport_cards")
}
