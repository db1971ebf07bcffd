/*
 * Stands in for the Savant build tool, which loads the plugin: where fetched artifacts are kept.
 */
package org.savantbuild.dep.workflow

import java.nio.file.Path

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.workflow.process.Process

/**
 * Stores an artifact that a later process fetched with each of its processes.
 */
class PublishWorkflow {
  final List<Process> processes

  PublishWorkflow(Process... processes) {
    this.processes = processes.toList()
  }

  /**
   * @return Where the first process stored the file.
   */
  Path publish(Artifact artifact, Path file) {
    return processes.collect { process -> process.publish(artifact, file) }.first()
  }
}
