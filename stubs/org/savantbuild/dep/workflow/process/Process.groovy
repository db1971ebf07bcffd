/*
 * Stands in for the Savant build tool, which loads the plugin: one place artifacts come from.
 */
package org.savantbuild.dep.workflow.process

import java.nio.file.Path

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.workflow.PublishWorkflow

/**
 * Fetches artifacts from, and publishes them to, one location.
 */
interface Process {
  /**
   * @return The local file of the artifact, or null when this process does not have it.
   */
  Path fetch(Artifact artifact, PublishWorkflow publishWorkflow)

  /**
   * Stores the file of the artifact and returns where it now is.
   */
  Path publish(Artifact artifact, Path file)
}
