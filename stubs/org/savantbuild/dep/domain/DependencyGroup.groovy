/*
 * Stands in for the Savant build tool, which loads the plugin: a named group of dependencies.
 */
package org.savantbuild.dep.domain

/**
 * A named group of artifacts.
 */
class DependencyGroup {
  final String name

  final boolean export

  final List<Artifact> dependencies

  DependencyGroup(String name, boolean export, Artifact... dependencies) {
    this.name = name
    this.export = export
    this.dependencies = dependencies.toList()
  }
}
