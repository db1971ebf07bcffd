/*
 * Stands in for the Savant build tool, which loads the plugin: the project a build file describes.
 */
package org.savantbuild.domain

import java.nio.file.Path

import org.savantbuild.dep.domain.Dependencies
import org.savantbuild.dep.domain.License
import org.savantbuild.dep.workflow.Workflow
import org.savantbuild.output.Output

/**
 * The project being built: its folder, coordinates, licenses, dependencies and workflow.
 */
class Project {
  final Path directory

  final Output output

  String group

  String name

  Version version

  List<License> licenses = []

  Dependencies dependencies

  Workflow workflow

  Project(Path directory, Output output) {
    this.directory = directory
    this.output = output
  }
}
