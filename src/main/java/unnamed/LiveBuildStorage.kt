package unnamed

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Where the live build lives: the installed build is the offline build that the WebView serves
 * (filesDir/offline_build); a synced build is unpacked into live_build/build and staged until the
 * next start promotes it.
 */
object LiveBuildStorage {
    fun isLiveBuildEnabled(context: Context): Boolean = LocalStorage.getBoolean("live_build_enabled", false)

    fun currentVersion(): String? = LocalStorage.getString("live_build_version", null)?.takeIf { it.isNotEmpty() }

    fun rootDir(context: Context): File = File(context.filesDir, "live_build")

    fun buildDir(context: Context): File = File(rootDir(context), "build")

    fun installedDir(context: Context): File = File(context.filesDir, "offline_build")

    fun resetBuildDir(context: Context, dir: File) {
        dir.deleteRecursively()
        dir.mkdirs()
    }

    fun extractionOptions(): BuildExtractor.Options = BuildExtractor.Options(bufferSize = 64 * 1024)

    /** Makes a staged, complete build the installed one; called on start before the WebView loads. */
    fun promoteStagedBuild(context: Context) {
        val staged = LocalStorage.getString("live_build_staged_version", null)
        if (staged.isNullOrEmpty()) return
        val buildDir = buildDir(context)
        if (!File(buildDir, "index.html").isFile) return
        val installedDir = installedDir(context)
        installedDir.deleteRecursively()
        if (!buildDir.renameTo(installedDir)) {
            buildDir.copyRecursively(installedDir, overwrite = true)
            buildDir.deleteRecursively()
        }
        LocalStorage.putString("live_build_version", staged)
        LocalStorage.putString("live_build_staged_version", null)
        AppLogger.logStatus("[LiveBuildStorage] Build $staged installed")
    }
}

/** Unpacks a build zip over a directory and removes the files the build no longer has. */
class BuildExtractor(context: Context) {
    class Options(val bufferSize: Int)

    fun extract(zip: File, dir: File, deleteList: List<String>, options: Options) {
        dir.mkdirs()
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                val target = File(dir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                zipFile.getInputStream(entry).use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output, options.bufferSize) }
                }
            }
        }
        for (path in deleteList) File(dir, path).delete()
    }
}

/** The index of a build's files (relative path to SHA-256 of the content) that the update request sends. */
object BuildFileIndex {
    fun collect(dir: File, excluded: Set<String>): Map<String, String> {
        if (!dir.isDirectory) return emptyMap()
        return dir.walkTopDown()
            .onEnter { it == dir || it.name !in excluded }
            .filter { it.isFile && it.name !in excluded }
            .associate { it.relativeTo(dir).invariantSeparatorsPath to sha256(it) }
            .toSortedMap()
    }

    fun toJson(index: Map<String, String>): JSONObject = JSONObject(index)

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}

/** The X-Delete-Files header: a comma-separated list of relative paths. */
object DeletedFiles {
    fun parse(header: String?): List<String> =
        header?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
