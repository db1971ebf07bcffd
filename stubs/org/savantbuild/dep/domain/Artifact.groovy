/*
 * Stands in for the Savant build tool, which loads the plugin: an artifact a project depends on.
 */
package org.savantbuild.dep.domain

/**
 * An artifact given as group:project:version[:type]; the type defaults to jar.
 */
class Artifact {
  final String group

  final String project

  final String version

  final String type

  Artifact(String spec, String license, boolean skipCompatibilityCheck, Object exclusions) {
    String[] parts = spec.split(":")
    if (parts.length < 3 || parts.length > 4) {
      throw new IllegalArgumentException("Invalid artifact [${spec}]; expected group:project:version[:type]")
    }

    group = parts[0]
    project = parts[1]
    version = parts[2]
    type = parts.length == 4 ? parts[3] : "jar"
  }

  /**
   * @return The file name of the artifact, project-version.type.
   */
  String getFileName() {
    return "${project}-${version}.${type}"
  }

  String toString() {
    return "${group}:${project}:${version}:${type}"
  }
}
