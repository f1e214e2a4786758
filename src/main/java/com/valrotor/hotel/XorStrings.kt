package com.valrotor.hotel

// XORs each character with the key `that`, repeating the key as needed.
internal infix fun String.xor(that: String): String =
    mapIndexed { index, c -> that[index % that.length].toInt() xor c.toInt() }
        .joinToString(separator = "") { it.toChar().toString() }
