/*
 * Stands in for the Savant build tool, which loads the plugin: unpacking tar.gz files.
 */
package org.savantbuild.io.tar

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Tar helpers.
 */
class TarTools {
  /**
   * Unpacks a tar.gz into a directory, keeping file modes and links.
   *
   * @param file The tar.gz file.
   * @param to The directory to unpack into.
   * @param useGroup Whether to give each file the group ID that the archive names.
   * @param useOwner Whether to give each file the user ID that the archive names.
   */
  static void untar(Path file, Path to, boolean useGroup, boolean useOwner) {
    new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(Files.newInputStream(file)))).withCloseable { tar ->
      TarArchiveEntry entry
      while ((entry = tar.nextEntry) != null) {
        Path target = to.resolve(entry.name)
        if (entry.directory) {
          Files.createDirectories(target)
        } else {
          Files.createDirectories(target.parent)
          Files.deleteIfExists(target)
          if (entry.symbolicLink) {
            Files.createSymbolicLink(target, Paths.get(entry.linkName))
            continue
          }

          Files.copy(tar, target)
        }

        Files.setAttribute(target, "unix:mode", entry.mode & 07777)
        if (useOwner) {
          Files.setAttribute(target, "unix:uid", (int) entry.longUserId)
        }
        if (useGroup) {
          Files.setAttribute(target, "unix:gid", (int) entry.longGroupId)
        }
      }
    }
  }
}
