/*
 * Holds a list of MetroMessage items as one response value.
 */
package com.lanlaren.metroapp

data class MessagesResponse(val messages: List<MetroMessage>)
