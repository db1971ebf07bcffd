/*
 * Stands in for the Savant build tool, which loads the plugin: file helpers of build files.
 */
package org.savantbuild.io

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * File helpers.
 */
class FileTools {
  /**
   * Deletes a directory tree if it exists. Symbolic links are deleted, never followed.
   */
  static void prune(Path dir) {
    if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
      return
    }

    Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
      FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
        Files.delete(file)
        return FileVisitResult.CONTINUE
      }

      FileVisitResult postVisitDirectory(Path directory, IOException exception) {
        if (exception != null) {
          throw exception
        }

        Files.delete(directory)
        return FileVisitResult.CONTINUE
      }
    })
  }
}
