// Stand-in for the RxDownload4 library (String.download(), String.file(), Progress), written from
// this app's calls only. download() fetches the URL with OkHttp on Schedulers.io() into the
// public Downloads folder under the URL's last path segment (written to a ".part" file first and
// renamed when complete), emitting Progress as bytes arrive and completing once the file is in
// place. Cancelling the subscription stops the transfer and deletes the partial file.
package zlc.season.rxdownload4

import android.net.Uri
import android.os.Environment
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.Locale

/** Bytes written so far and the total (-1 when the server does not say). */
class Progress(val downloadSize: Long = 0L, val totalSize: Long = -1L) {
    /** Percentage 0..100; 0 while the total is unknown. */
    fun percent(): Double = if (totalSize > 0) downloadSize * 100.0 / totalSize else 0.0

    /** The percentage with two decimals, e.g. "42.00%". */
    fun percentStr(): String = String.format(Locale.US, "%.2f%%", percent())

    override fun toString(): String = "Progress(downloadSize=$downloadSize, totalSize=$totalSize, ${percentStr()})"
}

private val client: OkHttpClient by lazy { OkHttpClient() }

/** Where download() puts this URL: Downloads/<last path segment>. */
fun String.file(): File {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val name = Uri.parse(this).lastPathSegment?.takeIf { it.isNotEmpty() } ?: "download"
    return File(dir, name)
}

fun String.download(): Flowable<Progress> {
    val url = this
    return Flowable.create<Progress>({ emitter ->
        val target = url.file()
        val part = File(target.parentFile, target.name + ".part")
        val call = client.newCall(Request.Builder().url(url).build())
        emitter.setCancellable { call.cancel() }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
                val body = response.body ?: throw IOException("Empty response for $url")
                val total = body.contentLength()
                target.parentFile?.mkdirs()
                var done = 0L
                var lastEmitted = -1L
                emitter.onNext(Progress(0L, total))
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (!emitter.isCancelled) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // One emission per hundredth of a percent (or per chunk when the size is unknown).
                            val step = if (total > 0) done * 10000 / total else done
                            if (step != lastEmitted) {
                                lastEmitted = step
                                emitter.onNext(Progress(done, total))
                            }
                        }
                    }
                }
                if (emitter.isCancelled) {
                    part.delete()
                    return@create
                }
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) throw IOException("Could not move download to $target")
                // A size the server did not give is known now; otherwise the last chunk already said 100%.
                if (total <= 0) emitter.onNext(Progress(done, done))
                emitter.onComplete()
            }
        } catch (e: Exception) {
            part.delete()
            if (!emitter.isCancelled) emitter.tryOnError(e)
        }
    }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
}
