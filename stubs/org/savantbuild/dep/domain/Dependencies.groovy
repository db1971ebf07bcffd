/*
 * Stands in for the Savant build tool, which loads the plugin: a project's dependency groups.
 */
package org.savantbuild.dep.domain

/**
 * The dependency groups of a project, found by name.
 */
class Dependencies {
  final Map<String, DependencyGroup> groups = [:]

  Dependencies(DependencyGroup... groups) {
    groups.each { group -> this.groups[group.name] = group }
  }
}
