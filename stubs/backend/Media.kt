// Stand-in for the station's backend: the media it makes in memory (WAV tones, a tiny PNG, ICY metadata blocks).
package standin.backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin

/** Generated media. Audio is 16-bit mono PCM at 8 kHz: 16,000 bytes a second. */
internal object Media {
    const val SAMPLE_RATE = 8000
    const val BYTES_PER_SECOND = SAMPLE_RATE * 2

    /** Data length written in the live stream's header: the largest a RIFF file can say (about 74 hours). */
    const val ENDLESS = 0xFFFFFFFFL - 36

    /** The 44-byte header of a 16-bit mono PCM WAV file holding [dataBytes] bytes of samples. */
    fun wavHeader(dataBytes: Long): ByteArray {
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        b.putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataBytes.toInt())
        return b.array()
    }

    /**
     * Writes [count] samples of a sine tone starting at sample [from] into [out] at [offset]. Every
     * tenth second opens with a short tone an octave up, so a listener can hear where a seek landed.
     */
    fun tone(frequency: Double, from: Long, count: Int, out: ByteArray, offset: Int = 0) {
        for (i in 0 until count) {
            val n = from + i
            val inSecond = n % SAMPLE_RATE
            val marker = (n / SAMPLE_RATE) % 10 == 0L && inSecond < SAMPLE_RATE / 5
            val f = if (marker) frequency * 2 else frequency
            val v = (sin(2 * PI * f * n / SAMPLE_RATE) * 0.3 * Short.MAX_VALUE).toInt()
            out[offset + 2 * i] = v.toByte()
            out[offset + 2 * i + 1] = (v shr 8).toByte()
        }
    }

    /** A whole WAV file of [seconds] seconds, its pitch picked from [name] so files sound apart. */
    fun wav(name: String, seconds: Int): ByteArray {
        val samples = seconds * SAMPLE_RATE
        val bytes = ByteArray(44 + samples * 2)
        wavHeader(samples * 2L).copyInto(bytes)
        tone(frequencyFor(name), 0, samples, bytes, 44)
        return bytes
    }

    fun frequencyFor(name: String): Double = 330.0 + Math.floorMod(name.hashCode(), 8) * 55.0

    /**
     * One ICY metadata block: a length byte (in units of 16 bytes), then "StreamTitle='...';"
     * padded with zeros. A null title gives the empty block, a single zero byte.
     */
    fun icyBlock(title: String?): ByteArray {
        if (title == null) return byteArrayOf(0)
        var text = "StreamTitle='$title';".toByteArray(Charsets.UTF_8)
        if (text.size > 255 * 16) text = text.copyOf(255 * 16)
        val units = (text.size + 15) / 16
        val block = ByteArray(1 + units * 16)
        block[0] = units.toByte()
        text.copyInto(block, 1)
        return block
    }

    /** A 16 x 16 PNG in one colour. */
    val PNG: ByteArray by lazy { png(16, 16, 0x33, 0x66, 0x99) }

    private fun png(w: Int, h: Int, r: Int, g: Int, b: Int): ByteArray {
        val raw = ByteArray(h * (1 + w * 3))
        for (y in 0 until h) {
            val row = y * (1 + w * 3)
            for (x in 0 until w) {
                raw[row + 1 + 3 * x] = r.toByte(); raw[row + 2 + 3 * x] = g.toByte(); raw[row + 3 + 3 * x] = b.toByte()
            }
        }
        val deflater = Deflater()
        deflater.setInput(raw); deflater.finish()
        val buf = ByteArray(raw.size + 64)
        val idat = buf.copyOf(deflater.deflate(buf))
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
        chunk(out, "IHDR", ihdr); chunk(out, "IDAT", idat); chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray()
        val crc = CRC32().apply { update(typeBytes); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(typeBytes); out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}
