/*
 * Downloads wallpaper images over HTTP into several places: the shared Pictures collection for
 * saving, the app cache for the wallpaper file, app-private storage for a "set as" chooser, and
 * Glide's disk cache for sharing. Most paths call downloadToStream, which opens an
 * HttpURLConnection, pipes its body through copyStream and reports whole percentages when the
 * server sends a length. saveImage uses MediaStore on Android Q and later and a plain file in
 * Pictures before that. setWallpaper and shareImage finish by handing a content or file Uri to a
 * system chooser.
 */
package app.favorites

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.qualano.alessio.topwallpapers.R.string
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.floor
import wallpaper.WallpaperFiles
import wallpaper2.WallpaperItem
import wallpaper.WallpaperUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Inserts the row, streams the download into its file descriptor on the IO dispatcher, and only
 * then clears IS_PENDING, so the image is published only after its bytes are complete.
 */
private suspend fun writeToMediaStore(context: Context, fileName: String, imageUrl: String) {
    // The entry stays pending until the download has finished
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        // RELATIVE_PATH and IS_PENDING exist only from Android Q, which matches the SDK check in
        // saveImage that routes here.
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Walloop")
        put(MediaStore.MediaColumns.MIME_TYPE, "image/*")
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    val resolver = context.contentResolver
    val contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val item = resolver.insert(contentUri, values)

    try {
        withContext(Dispatchers.IO) {
            resolver.openFileDescriptor(item!!, "w", null).use {
                val os = ParcelFileDescriptor.AutoCloseOutputStream(it)
                downloadToStream(imageUrl, os)
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
        // A failed download is not published: the pending entry is dropped and the caller told.
        resolver.delete(item!!, null, null)
        throw e
    }

    // The same ContentValues is reused; clearing it first means the update changes only IS_PENDING
    // and leaves the name and path as inserted.
    values.clear()
    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
    resolver.update(item!!, values, null, null)
}

/**
 * Loops until read returns -1. The callback gets the running total and this batch's size, and the
 * total is returned. For example, reads of 8192 and 100 bytes give callbacks (8192, 8192) and
 * (8292, 100) and return 8292.
 */
private fun copyStream(input: InputStream, output: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE,
                       onProgress: ((bytesCopied: Long, bytesInBatch: Int) -> Unit)? = null): Long {
    var bytesCopied = 0L
    val buffer = ByteArray(bufferSize)
    var bytes = input.read(buffer)

    while (bytes >= 0) {
        output.write(buffer, 0, bytes)
        bytesCopied += bytes
        onProgress?.invoke(bytesCopied, bytes)
        bytes = input.read(buffer)
    }
    return bytesCopied
}

suspend fun downloadToStream(imageUrl: String, stream: OutputStream, onProgress: ((Int) -> Unit)? = null) {
    withContext(Dispatchers.IO) {
        // The stream passed in is closed here, even on failure, so callers must not write to it
        // afterwards.
        stream.use {
            val conn = URL(imageUrl).openConnection() as HttpURLConnection
            conn.connect()
            // contentLengthLong exists only from API 24. Below that, the Int length is widened, so
            // -1 for an unknown length stays -1.
            val length = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) conn.contentLengthLong else conn.contentLength.toLong()
            conn.inputStream.use { input ->
                copyStream(input, stream) { bytes, _ ->
                    if (length > 0) {
                        // 100 * bytes is Long arithmetic, so large files do not overflow. For
                        // example, 250000 of 1000000 bytes gives 25. A length of 0 or -1 sends no
                        // progress at all.
                        val percentage = floor(((100 * bytes).toDouble()) / length).toInt()
                        onProgress?.invoke(percentage)
                    }
                }
            }
        }
    }
}

private fun fileInDir(dir: File, name: String): File {
    val file = File(dir, name)
    // Comparing canonical paths rejects names such as "../x" that resolve outside dir.
    // File.startsWith compares whole path components, not string prefixes.
    if (!file.canonicalFile.startsWith(dir.canonicalFile)) {
        throw IOException("File name resolves outside of its directory: $name")
    }
    return file
}

private fun cacheFileName(url: String): String {
    // The extension is taken from the last dot: the first one is in the host name.
    val ext = url.substring(url.lastIndexOf('.'))
    return "mciekdjma".plus(ext)
}

suspend fun saveImage(context: Context, wallpaperItem: WallpaperItem) : File? {
    val url = wallpaperItem.imageId
    // Only a ".png" ending keeps PNG. For example, "abc.gif" is saved with ".jpg".
    val ext =  if (!url.endsWith(".png")) ".jpg" else ".png"
    val fileName = System.currentTimeMillis().toString() + ext
    val imgurUrl = WallpaperUtils.buildImgurUrl(url)

    // On Q and later no File path exists, so null is returned. Older versions return the written
    // file.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        writeToMediaStore(context, fileName, imgurUrl)
        null
    }
    else writeToPictures(fileName, imgurUrl)
}

private suspend fun writeToPictures(fileName: String, imageUrl: String): File {
    val wppDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Walloop")
    if (!wppDir.exists()) wppDir.mkdirs()

    val file = File(wppDir, fileName)
    // downloadToStream closes this stream itself.
    val outputStream = FileOutputStream(file)
    downloadToStream(imageUrl, outputStream)
    return file
}

private fun startAttachIntent(context: Context, imageUri: Uri) {
    val intent = Intent.createChooser(Intent(), context.getString(string.set_as_wallpaper)).apply {
        action = Intent.ACTION_ATTACH_DATA
        setDataAndType(imageUri, "image/*")
        putExtra("mimeType", "image/*")
        // NEW_TASK lets a non-Activity context start the chooser, and the read grant lets the
        // chosen app open a content Uri.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    context.startActivity(intent)
}

private fun startShareIntent(context: Context, imageUri: Uri) {
    val intent = Intent.createChooser(Intent(), context.getString(string.share_wallpaper)).apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_STREAM, imageUri)
        type = "image/*"
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    context.startActivity(intent)
}

/**
 * Suspends until the scanner's completion callback, which resumes the coroutine once for the
 * single path given. setReadable(true, false) makes the file readable by every user.
 */
suspend fun scanMedia(context: Context, file: File): Unit = suspendCoroutine { continuation ->
    file.setReadable(true, false)
    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, object: MediaScannerConnection.MediaScannerConnectionClient {
        override fun onMediaScannerConnected() {}
        override fun onScanCompleted(path: String, uri: Uri?) { continuation.resume(Unit) }
    })
}

suspend fun cacheImage(context: Context, wallpaperItem: WallpaperItem, onProgress: ((Int) -> Unit)?) {
    val imgurUrl = WallpaperUtils.buildImgurVideoUrl(wallpaperItem.imageId)
    val cacheFile = fileInDir(context.cacheDir, wallpaperItem.imageId)

    // A non-empty cache file counts as complete and is reused without downloading.
    if (!cacheFile.exists() || cacheFile.length() == 0L) {
        val stream = FileOutputStream(cacheFile)
        try {
            downloadToStream(imgurUrl, stream, onProgress)
        } catch (e: Exception) {
            // A cut-off download leaves no partial file to be taken as complete next time.
            cacheFile.delete()
            throw e
        }
    }

    withContext(Dispatchers.IO) {
        // The copy runs on a cache hit too, and overwrite=true replaces any earlier wallpaper
        // file.
        cacheFile.copyTo(WallpaperFiles.getWallpaperFile(context), true)
    }
}

suspend fun setWallpaper(context: Context, wallpaperItem: WallpaperItem) {
    val imgurUrl = WallpaperUtils.buildImgurUrl(wallpaperItem.imageId)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val downloadDir = File(context.filesDir, "downloadimages")
        if (!downloadDir.exists()) downloadDir.mkdir()

        val file = fileInDir(downloadDir, cacheFileName(imgurUrl))
        val stream = FileOutputStream(file)
        downloadToStream(imgurUrl, stream)

        // The authority must match the FileProvider declared for this app, or getUriForFile
        // throws.
        val imageUri = FileProvider.getUriForFile(
            context,
            "com.example.topwallpapers",
            file
        )
        startAttachIntent(context, imageUri)
    }
    else {
        val ext = if (!imgurUrl.endsWith(".png")) ".jpg" else ".png"
        // The fixed name means each set-as overwrites the previous download.
        val fileName = "acmtioc338mdm" + ext

        val file = File(context.filesDir, fileName)
        val stream = FileOutputStream(file)
        downloadToStream(imgurUrl, stream)

        file.setReadable(true, false)
        val imageUri = Uri.fromFile(file)
        startAttachIntent(context, imageUri)
    }
}

/** For a share or set as that reports to no one: its failure is printed instead of stopping the app. */
val printFailure = CoroutineExceptionHandler { _, e -> e.printStackTrace() }

suspend fun shareImage(wallpaperItem: WallpaperItem, context: Context) {
    val imgurUrl = WallpaperUtils.buildImgurUrl(wallpaperItem.imageId)

    val file = withContext(Dispatchers.IO) {
        // downloadOnly returns the file from Glide's disk cache at original size. get() blocks,
        // which is why this runs on the IO dispatcher.
        with(context) { Glide.with(this).downloadOnly().load(imgurUrl).submit(SIZE_ORIGINAL, SIZE_ORIGINAL).get() }
    }

    val imageUri = FileProvider.getUriForFile(
        context,
        context.packageName.plus(".fileprovider"),
        file
    )

    startShareIntent(context, imageUri)
}
