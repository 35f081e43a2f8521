/*
 * Stand-in for StartApp's charset holder that a_2 decodes with: c.a is UTF-8.
 */
package com.startapp.a.a.c

import java.nio.charset.Charset

object c {
    @JvmField
    val a: Charset = Charsets.UTF_8
}
