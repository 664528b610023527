package com.lanlaren.metroapp

/**
 * Every property has a default, so the class also gets a no-argument constructor on the JVM.
 * Optional values use null when absent, and text fields use an empty string. Generated equals and
 * copy cover every field.
 */
data class Station(
    val id: String = "",
    val name: String = "",
    val lineId: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val transferGroupId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val displayX: Float? = null,
    val displayY: Float? = null,
    val textPlace: TextPlace = TextPlace.RIGHT,
    val isClosed: Boolean = false,         //станция закрыта или нет
    val isVisible: Boolean = true,         //отображать ли станцию на схеме
    val annotation: String = "",           //аннотация к станции
    val openHours: String = "",            //режим работы станции
    val addInfo: String = "",              //доп информация
    val addInfoDeadline: Long? = null,     //дедлайн отображения addInfo
    val exit: String? = null,              //выход станции
    val orderIndex: Int? = null,           //оригинальный номер станции на линии
    val transferExit: String? = null,      //переход на выход другой станции
    val transferName: String? = null,      //название станции, куда совершается переход
    val addIcon: String? = null,           //имя ресурса иконки
    val addTitle: String? = null,          //название для addIcon
    val addTitlePlace: TextPlace = TextPlace.TOP
) {
    // A route's stations are the stations themselves, and their hints are keyed by the same id.
    val stationId: String get() = id
    val sourceStationId: String get() = id
}
