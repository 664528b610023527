package com.lanlaren.metroapp

/** Direction of travel. */
enum class TravelDirection { SOUTH, NORTH }
