/*
 * Every property has a default, so an FAQ item can be constructed without arguments.
 */
package com.lanlaren.metroapp

data class FaqItem(
    val id: String = "",
    val title: String = "",
    val questions: List<String> = emptyList(),
    val answers: List<String> = emptyList(),
)
