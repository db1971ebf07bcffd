/*
 * Stands in for the Savant build tool, which loads the plugin: where artifacts are looked for.
 */
package org.savantbuild.dep.workflow

import java.nio.file.Path

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.workflow.process.Process
import org.savantbuild.output.Output

/**
 * Asks its processes in order for an artifact.
 */
class FetchWorkflow {
  final Output output

  final List<Process> processes

  FetchWorkflow(Output output, Process... processes) {
    this.output = output
    this.processes = processes.toList()
  }

  /**
   * @return The file the first process that has the artifact gives, or null when none has it.
   */
  Path fetchItem(Artifact artifact, PublishWorkflow publishWorkflow) {
    return processes.findResult { process -> process.fetch(artifact, publishWorkflow) }
  }
}
