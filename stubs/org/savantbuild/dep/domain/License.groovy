/*
 * Stands in for the Savant build tool, which loads the plugin: a license a project is under.
 */
package org.savantbuild.dep.domain

/**
 * A license, named by its identifier and, where it has no standard text, given a text.
 */
class License {
  final String identifier

  final String text

  License(String identifier, String text) {
    this.identifier = identifier
    this.text = text
  }

  static License parse(String identifier, String text) {
    if (!identifier) {
      throw new IllegalArgumentException("A license needs an identifier")
    }

    return new License(identifier, text)
  }
}
