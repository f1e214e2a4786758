package com.valrotor.hotel.oracleHospitality

import java.util.Date

/**
 * The Oracle module's log, on the console.
 */
object Logger {
    enum class LEVEL { INFO, WARN, ERROR }

    fun log(message: String, level: LEVEL = LEVEL.INFO) = println("${Date()} $level $message")

    fun log(e: Exception) = log(e.stackTraceToString(), LEVEL.ERROR)
}
