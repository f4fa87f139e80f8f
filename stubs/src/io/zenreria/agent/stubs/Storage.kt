/*
 * Stand-in for the phone's storage size: the app's files folder on a 512 MiB tmpfs (mounting needs
 * root, as on these machines), whose free space a ballast file sets. Robolectric keeps the app's
 * files on this machine's disk, whose free space File.usableSpace would report as it is.
 */
package io.zenreria.agent.stubs

import java.io.File
import java.io.FileOutputStream

object Storage {
    private const val BALLAST = ".storage-ballast"

    fun mount(dir: File): Boolean {
        dir.mkdirs()
        return runCatching {
            ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=512m", "tmpfs", dir.path)
                .redirectErrorStream(true).start().waitFor() == 0
        }.getOrDefault(false)
    }

    fun unmount(dir: File) {
        ProcessBuilder("umount", "-l", dir.path).redirectErrorStream(true).start().waitFor()
    }

    /** Leaves about [bytes] free in the folder's file system by growing or shrinking the ballast. */
    fun leave(dir: File, bytes: Long) {
        val ballast = File(dir, BALLAST)
        val target = maxOf(0L, dir.usableSpace + ballast.length() - bytes)
        ballast.delete()
        FileOutputStream(ballast).use { out ->
            val chunk = ByteArray(1 shl 20)
            var left = target
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                out.write(chunk, 0, n)
                left -= n
            }
        }
    }
}
