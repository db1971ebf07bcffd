/*
 * Stands in for the Savant build tool, which loads the plugin: a remote repository of artifacts.
 */
package org.savantbuild.dep.workflow.process

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.workflow.PublishWorkflow
import org.savantbuild.output.Output

/**
 * Downloads artifacts from url/group-with-slashes/project/version/project-version.type and hands
 * them to the publish workflow.
 */
class URLProcess implements Process {
  final Output output

  final String url

  /**
   * username and password are ignored in this stub, unlike Savant's URLProcess, which sends them
   * to the server for authentication.
   */
  URLProcess(Output output, String url, String username, String password) {
    this.output = output
    this.url = url
  }

  Path fetch(Artifact artifact, PublishWorkflow publishWorkflow) {
    URL location = new URL("${url}/${artifact.group.replace('.', '/')}/${artifact.project}/${artifact.version}/${artifact.fileName}")
    Path temp = Files.createTempFile("artifact", artifact.fileName)
    try {
      location.withInputStream { stream -> Files.copy(stream, temp, StandardCopyOption.REPLACE_EXISTING) }
    } catch (FileNotFoundException ignore) {
      output.debug("URL [%s] doesn't contain [%s]", url, artifact)
      Files.delete(temp)
      return null
    }

    output.info("Downloaded [%s] from [%s]", artifact, location)
    Path file = publishWorkflow.publish(artifact, temp)
    Files.delete(temp)
    return file
  }

  Path publish(Artifact artifact, Path file) {
    throw new UnsupportedOperationException("Publishing to a URL is not supported")
  }
}
