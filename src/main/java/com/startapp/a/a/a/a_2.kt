/*
 * Turns each word into a_5 positions, one inside each slice of width sketch.a() / a_5, and passes
 * every position to a b created with a_5 * b. The positions come from a seeded 64-bit multiply and
 * xor-shift hash run twice per word. The companion also holds separate helpers: an HTTP PUT
 * upload, a permission check, a WebView screenshot, Reader copying and primitive-to-wrapper class
 * lookup.
 */
package com.startapp.a.a.a

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebView
import com.startapp.a.a.c.c
import java.io.ByteArrayOutputStream
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.lang.Boolean as JavaBoolean
import java.lang.Character as JavaCharacter
import java.lang.Byte as JavaByte
import java.lang.Short as JavaShort
import java.lang.Integer as JavaInteger
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Double as JavaDouble
import java.lang.Void as JavaVoid
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.math.abs
import kotlin.reflect.KClass

/**
 * a_5 is the number of positions made per word, and a_5 * b is the size given to each new b.
 */
class a_2(
    @JvmField val a_5: Int,
    @JvmField val b: Int
) {

    fun a(words: List<String>): b {
        val sketch = b(a_5 * b)
        for (word in words) {
            val buffer =
                ByteBuffer.wrap(word.toByteArray(Charset.defaultCharset()))
            // This is recomputed for each word. If sketch.a() returns less than a_5 it is 0, and
            // the % below throws ArithmeticException.
            val bigBucketSize = sketch.a() / a_5
            val hashValues = LongArray(a_5)
            val seed0 = a(buffer, buffer.position(), buffer.remaining(), 0)
            // Absolute get(index) reads never move the buffer, so both calls hash the whole word.
            // Seeding the second call with the first result gives a second, different hash for the
            // combination below.
            val seed1 = a(buffer, buffer.position(), buffer.remaining(), seed0)
            // One position per hash inside its own slice of the set
            for (i in hashValues.indices) {
                val k = i.toLong()
                // abs keeps the offset within 0 until bigBucketSize even when the sum wraps
                // negative. Example: a_5 = 3 and sketch.a() = 30 give width 10, so position i
                // falls in 10*i..10*i+9.
                hashValues[i] = k * bigBucketSize + abs((k * seed1 + seed0) % bigBucketSize)
            }
            for (hashVal in hashValues) {
                sketch.a(hashVal)
            }
        }
        return sketch
    }

    companion object {

        /**
         * Splits the input from offset into length / 8 little-endian 8-byte blocks. Each block is
         * mixed by multiply, xor-shift 47 and multiply, then folded into the running hash; the
         * tail bytes and a closing avalanche finish the value. The same bytes and seed always give
         * the same result.
         */
        @JvmStatic
        fun a(buf: ByteBuffer, offset: Int, length: Int, seed: Long): Long {
            val M = -0x395b586ca42e166bL
            // Infix and/xor apply left to right, so only the low 32 bits of the seed are kept
            // before the length term is XORed in.
            var hash = seed and 0xffffffffL xor (length * M)
            val end = length shr 3
            for (i in 0 until end) {
                val off = offset + (i shl 3)
                var k = 0L +
                        (buf.get(off + 0).toLong() and 0xffL) +
                        ((buf.get(off + 1).toLong() and 0xffL) shl 8) +
                        ((buf.get(off + 2).toLong() and 0xffL) shl 16) +
                        ((buf.get(off + 3).toLong() and 0xffL) shl 24) +
                        ((buf.get(off + 4).toLong() and 0xffL) shl 32) +
                        ((buf.get(off + 5).toLong() and 0xffL) shl 40) +
                        ((buf.get(off + 6).toLong() and 0xffL) shl 48) +
                        ((buf.get(off + 7).toLong() and 0xffL) shl 56)
                k *= M
                k = k xor (k ushr 47)
                k *= M
                hash = hash xor k
                hash *= M
            }

            // Example: length 13 leaves one full block (bytes 0–7) and remainingLen 5, so the
            // checks below fold bytes 12 down to 8 into bits 32 down to 0.
            val remainingLen = length and 0x7

            // Trailing bytes are sign-extended, not masked
            if (remainingLen >= 7) hash = hash xor (buf.get(offset + length - remainingLen + 6).toLong() shl 48)
            if (remainingLen >= 6) hash = hash xor (buf.get(offset + length - remainingLen + 5).toLong() shl 40)
            if (remainingLen >= 5) hash = hash xor (buf.get(offset + length - remainingLen + 4).toLong() shl 32)
            if (remainingLen >= 4) hash = hash xor (buf.get(offset + length - remainingLen + 3).toLong() shl 24)
            if (remainingLen >= 3) hash = hash xor (buf.get(offset + length - remainingLen + 2).toLong() shl 16)
            if (remainingLen >= 2) hash = hash xor (buf.get(offset + length - remainingLen + 1).toLong() shl 8)
            // The tail gets one multiply, and only when at least one byte is left over.
            if (remainingLen >= 1) {
                hash = hash xor buf.get(offset + length - remainingLen).toLong()
                hash *= M
            }
            // With zero-length input, the result here depends on the seed alone.
            hash = hash xor (hash ushr 47)
            hash *= M
            hash = hash xor (hash ushr 47)
            return hash
        }

        /**
         * A null input gives null; otherwise the bytes are decoded with c.a.
         */
        @JvmStatic
        fun a(bytes: ByteArray?): String? {
            return if (bytes == null) null else String(bytes, c.a)
        }

        /**
         * Sends the stream's bytes as a JPEG PUT body and returns true only for a 2xx response
         * code. Any exception, from a bad URL to an I/O error, gives false, and the connection is
         * disconnected on every path.
         */
        @JvmStatic
        fun ByteArrayOutputStream.uploadTo(url: String): Boolean {
            var urlConnection: HttpURLConnection? = null
            return try {
                urlConnection = URL(url).openConnection() as HttpURLConnection

                urlConnection.doOutput = true
                urlConnection.requestMethod = "PUT"
                urlConnection.setRequestProperty(
                    "Content-Type",
                    "image/jpeg"
                )

                writeTo(urlConnection.outputStream)

                with(urlConnection) {
                    outputStream.flush()

                    responseCode in 200..299
                }
            } catch (ex: Exception) {
                false
            } finally {
                urlConnection?.disconnect()
            }
        }

        @JvmStatic
        fun Context.isPermissionGranted(permission: String): Boolean {
            return com.startapp.common.a.c.a(this, permission)
        }


        /**
         * Lays the view out at full display size and builds its drawing cache. It then blocks the
         * calling thread for 500 ms, returns a bitmap made from that cache, and turns the cache
         * off. On API 21 and up, whole-document drawing is enabled first.
         */
        @JvmStatic
        fun WebView.takeScreenshot(): Bitmap {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                WebView.enableSlowWholeDocumentDraw()

            val displayMetrics = DisplayMetrics()
            (this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                .getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels

            measure(width, height)
            layout(0, 0, width, height)
            isDrawingCacheEnabled = true
            buildDrawingCache(true)

            Thread.sleep(500)

            return Bitmap.createBitmap(drawingCache).apply {
                isDrawingCacheEnabled = false
            }
        }


        @JvmStatic
        fun <A, B> a(first: A, second: B): Pair<A, B> {
            return Pair(first, second)
        }

        @JvmStatic
        fun a(i: Int, numHashes: Int): Int {
            return if (i >= numHashes) {
                numHashes
            } else numHashes - b(
                b(
                    numHashes,
                    1
                ) - b(i, 1), 1
            )
        }

        @JvmStatic
        fun b(x: Int, base: Int): Int {
            return 0
        }


        /**
         * Reads to the end of the stream and leaves the reader open.
         */
        @JvmStatic
        fun Reader.readText(): String {
            val writer = StringWriter()
            copyTo(writer)
            return writer.toString()
        }


        /**
         * Returns the number of chars written. The loop ends only when read returns -1; a read of
         * 0 just loops again.
         */
        @JvmStatic
        fun Reader.copyTo(out: Writer): Long {
            val buffer = CharArray(DEFAULT_BUFFER_SIZE)
            var bytesCopied: Long = 0

            var bytes = read(buffer)
            while (bytes >= 0) {
                out.write(buffer, 0, bytes)
                bytesCopied += bytes
                bytes = read(buffer)
            }

            return bytesCopied
        }


        /**
         * Maps a primitive class to its wrapper, so Int::class gives java.lang.Integer, and
         * returns other classes unchanged. A KClass that is not a ClassBasedDeclarationContainer
         * fails the cast with ClassCastException.
         */
        @JvmStatic
        fun <T : Any> KClass<T>.javaObjectType(): Class<T> =
            (this as ClassBasedDeclarationContainer).jClass.let {
                if (it.isPrimitive)
                    when (it.name) {
                        "boolean" -> JavaBoolean::class.java
                        "char" -> JavaCharacter::class.java
                        "byte" -> JavaByte::class.java
                        "short" -> JavaShort::class.java
                        "int" -> JavaInteger::class.java
                        "float" -> JavaFloat::class.java
                        "long" -> JavaLong::class.java
                        "double" -> JavaDouble::class.java
                        "void" -> JavaVoid::class.java
                        else -> it
                    }
                else it
            } as Class<T>
    }
}
