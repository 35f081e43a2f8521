/*
 * Pins down the behaviour expected from a_2's static and extension helpers. The cases cover a word
 * sketch split into equal slices and a seeded hash over a byte range. They also cover an HTTP PUT
 * upload that reports success as a boolean, and small permission, reader and class helpers.
 */
package com.startapp.a.a.a

import android.Manifest
import com.dormelio.sym.AppTest
import com.startapp.a.a.a.a_2.Companion.copyTo
import com.startapp.a.a.a.a_2.Companion.isPermissionGranted
import com.startapp.a.a.a.a_2.Companion.javaObjectType
import com.startapp.a.a.a.a_2.Companion.readText
import com.startapp.a.a.a.a_2.Companion.uploadTo
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.io.StringWriter
import java.nio.ByteBuffer

class A2Test : AppTest() {

    @Test
    fun sketchSetsOneBitPerSliceForEachWord() {
        // With 4 slices of 64 bits the sketch is 4 × 64 = 256 bits, and one word sets exactly one
        // bit in each slice, so 4 bits in all. The same word gives the same bits, and a second
        // word only adds bits.
        val sketch = a_2(4, 64).a(listOf("alpha"))
        assertEquals(256, sketch.a())
        assertEquals(4, sketch.cardinality())
        for (slice in 0 until 4) assertEquals(1, sketch.get(slice * 64, slice * 64 + 64).cardinality())
        assertEquals(sketch, a_2(4, 64).a(listOf("alpha")))
        val both = a_2(4, 64).a(listOf("alpha", "omega"))
        assertTrue(sketch.stream().allMatch { both.get(it) } && both.cardinality() > 4)
    }

    @Test
    fun hashReadsOnlyItsRangeAndDependsOnSeedAndEveryByte() {
        val word = "thirteen-byte".toByteArray()
        val padded = ByteBuffer.wrap(byteArrayOf(9, 9) + word + byteArrayOf(9))
        // Offset 2 and length 13 into the padded buffer must give the same hash as the bare word,
        // so bytes outside the range never count; seed 8 or a changed last byte must give a
        // different hash.
        val hash = a_2.a(ByteBuffer.wrap(word), 0, word.size, 7)
        assertEquals(hash, a_2.a(padded, 2, word.size, 7))
        assertNotEquals(hash, a_2.a(ByteBuffer.wrap(word), 0, word.size, 8))
        assertNotEquals(hash, a_2.a(ByteBuffer.wrap("thirteen-bytf".toByteArray()), 0, word.size, 7))
        assertEquals("é", a_2.a("é".toByteArray(Charsets.UTF_8)))
        assertNull(a_2.a(null))
    }

    @Test
    fun uploadPutsTheBytesAndReportsTheStatus() {
        val statuses = ArrayDeque(listOf(200, 500))
        serve { MockResponse().setResponseCode(statuses.removeFirst()) }
        val bytes = ByteArrayOutputStream().apply { write(byteArrayOf(1, 2, 3)) }
        // The first upload gets 200 and returns true; the 500 and the unreachable address on port
        // 1 both return false rather than throwing.
        assertTrue(bytes.uploadTo(server.url("/shot").toString()))
        val put = server.takeRequest()
        assertEquals(listOf("PUT", "image/jpeg"), listOf(put.method, put.getHeader("Content-Type")))
        assertEquals(3L, put.bodySize)
        assertFalse(bytes.uploadTo(server.url("/shot").toString()))
        assertFalse(bytes.uploadTo("http://127.0.0.1:1/none"))
    }

    @Test
    fun permissionReadersAndClassReferences() {
        assertFalse(app.isPermissionGranted(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(app.isPermissionGranted(Manifest.permission.CAMERA))

        val text = "x".repeat(20_000) + "end"
        assertEquals(text, StringReader(text).readText())
        val out = StringWriter()
        // copyTo must return the number of characters copied, here 20,003.
        assertEquals(text.length.toLong(), StringReader(text).copyTo(out))
        assertEquals(text, out.toString())

        // javaObjectType maps Int to the boxed Integer class and leaves String as it is.
        assertEquals(Integer::class.java, Int::class.javaObjectType())
        assertEquals(String::class.java, String::class.javaObjectType())
        assertEquals(listOf(1, "b"), a_2.a(1, "b").let { listOf(it.first, it.second) })
    }
}
