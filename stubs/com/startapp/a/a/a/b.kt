/*
 * Stand-in for the bit set that StartApp's obfuscated a_2 fills: b(size), a() its size, a(index)
 * sets that bit. The bits themselves are a java.util.BitSet's.
 */
package com.startapp.a.a.a

import java.util.BitSet

class b(private val size: Int) : BitSet(size) {

    fun a(): Int = size

    fun a(index: Long) {
        set(index.toInt())
    }
}
