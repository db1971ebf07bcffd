/*
 * Stands in for the Savant build tool, which loads the plugin: a project's dependency workflow.
 */
package org.savantbuild.dep.workflow

import java.nio.file.Path

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.output.Output

/**
 * Fetches artifacts, keeping what is downloaded through the publish workflow.
 */
class Workflow {
  final FetchWorkflow fetchWorkflow

  final PublishWorkflow publishWorkflow

  final Output output

  Workflow(FetchWorkflow fetchWorkflow, PublishWorkflow publishWorkflow, Output output) {
    this.fetchWorkflow = fetchWorkflow
    this.publishWorkflow = publishWorkflow
    this.output = output
  }

  /**
   * @return The local file of the artifact.
   * @throws FileNotFoundException When no process has it.
   */
  Path fetchArtifact(Artifact artifact) {
    Path file = fetchWorkflow.fetchItem(artifact, publishWorkflow)
    if (file == null) {
      throw new FileNotFoundException("Unable to fetch the artifact [${artifact}]")
    }

    return file
  }
}
