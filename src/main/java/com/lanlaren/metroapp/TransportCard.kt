/*
 * Carries a transit card's balance, payment, trip and monthly-pass data, and flattens it into an
 * Android Parcel so it can pass between components. writeToParcel writes the fields in constructor
 * order and the nested Creator reads them back in that same order, so the two must change
 * together. Nullable Long and Boolean fields are preceded by an int flag.
 */
package com.lanlaren.metroapp

import android.os.Parcel
import android.os.Parcelable

/**
 * Only isManual lacks a default, so every caller must pass it.
 */
data class TransportCard(
    val id: String = "",
    val name: String = "Транспортная карта",
    val fullNumber: String = "",
    val suffix: String? = null,
    val balanceKopecks: Long = 0,
    val lastPaymentDate: String? = null,
    val lastPaymentKopecks: Long? = null,
    val type: String = "standart",
    val onGroundCount: Int = 0,
    val subwayCount: Int = 0,
    val lastTravelDate: String? = null,
    val lastTravelCost: String? = null,
    val monthlyStartDate: String? = null,
    val monthlyEndDate: String? = null,
    val createdAt: String? = null,
    val isManual: Boolean,
    val notificationsEnabled: Boolean = false,
    val podorozhnik: Boolean? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(fullNumber)
        dest.writeString(suffix)
        dest.writeLong(balanceKopecks)
        dest.writeString(lastPaymentDate)
        // The flag tells the reader whether a long follows: null writes only 0, while a value
        // writes 1 and then the long.
        if (lastPaymentKopecks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(lastPaymentKopecks)
        }
        dest.writeString(type)
        dest.writeInt(onGroundCount)
        dest.writeInt(subwayCount)
        dest.writeString(lastTravelDate)
        dest.writeString(lastTravelCost)
        dest.writeString(monthlyStartDate)
        dest.writeString(monthlyEndDate)
        dest.writeString(createdAt)
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats any non-zero int
        // as true.
        dest.writeInt(if (isManual) 1 else 0)
        dest.writeInt(if (notificationsEnabled) 1 else 0)
        // Three states use one or two ints: null writes 0, true writes 1 then 1, and false writes
        // 1 then 0.
        if (podorozhnik == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (podorozhnik) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TransportCard> {
        override fun createFromParcel(parcel: Parcel): TransportCard {
            // Arguments are read by position in exactly the order writeToParcel wrote them. The !!
            // reads match fields that are never null, so they throw if such a string comes back
            // null.
            return TransportCard(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(), // monthlyStartDate
                parcel.readString(), // monthlyEndDate
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<TransportCard?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransportCard> = Creator()
    }
}
