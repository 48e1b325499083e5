package fi.selbenix.common

import java.util.Date

interface Clock {
    fun currentTimeMillis(): Long

    fun now(): Date = Date(currentTimeMillis())
}

/** The system wall clock. */
class NormalClock : Clock {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
