/*
 * Stands in for the Savant build tool, which loads the plugin: a project's version.
 */
package org.savantbuild.domain

/**
 * A version, given and shown as its string.
 */
class Version {
  private final String version

  Version(String version) {
    this.version = version
  }

  String toString() {
    return version
  }
}
