/*
 * Stands in for the Savant build tool, which loads the plugin: a local cache of artifacts.
 */
package org.savantbuild.dep.workflow.process

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.workflow.PublishWorkflow
import org.savantbuild.output.Output

/**
 * Keeps artifacts under dir/group-with-slashes/project/version/project-version.type.
 */
class CacheProcess implements Process {
  final Output output

  final Path dir

  /**
   * integrationDir is ignored in this stub, unlike Savant's CacheProcess, which keeps integration
   * builds there.
   */
  CacheProcess(Output output, String dir, String integrationDir) {
    this.output = output
    this.dir = Paths.get(dir)
  }

  Path fetch(Artifact artifact, PublishWorkflow publishWorkflow) {
    Path file = location(artifact)
    if (!Files.isRegularFile(file)) {
      output.debug("Cache doesn't contain [%s] at [%s]", artifact, file)
      return null
    }

    output.debug("Found [%s] in the cache at [%s]", artifact, file)
    return file
  }

  Path publish(Artifact artifact, Path file) {
    Path target = location(artifact)
    Files.createDirectories(target.parent)
    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
    return target
  }

  private Path location(Artifact artifact) {
    return dir.resolve(artifact.group.replace('.', '/')).resolve(artifact.project).resolve(artifact.version)
        .resolve(artifact.fileName)
  }
}
