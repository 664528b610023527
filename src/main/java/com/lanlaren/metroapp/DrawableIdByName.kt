package com.lanlaren.metroapp

import android.content.res.Resources

/** Id of the drawable named [name] in package [pkg]; 0 when there is none. */
fun drawableIdByName(name: String, res: Resources, pkg: String): Int =
    res.getIdentifier(name, "drawable", pkg)
