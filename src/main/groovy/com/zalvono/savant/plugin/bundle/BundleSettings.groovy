package com.zalvono.savant.plugin.bundle

import java.util.regex.Pattern

/**
 * Bundle type specific settings.
 */
class BundleSettings {
  /**
   * The elasticsearch exclude file names patterns.
   *
   * @configurable
   */
  List<Pattern> elasticsearchExcludes = []

  /**
   * The web exclude file names patterns.
   *
   * @configurable
   */
  List<Pattern> webExcludes = [~/.+mysql.+/, ~/.+license-internal.+/]

  /**
   * File names that must not exist in the web files.
   *
   * @configurable
   */
  List<String> webFileNamesThatCannotExist = ["mysql-connector", "license-internal"]

  /**
   * Determines if a DEB will be generated (defaults to true).
   */
  boolean buildDEBs = true

  /**
   * Determines if a RPM will be generated (defaults to true).
   */
  boolean buildRPMs = true

  /**
   * Determines if a ZIP will be generated (defaults to true).
   */
  boolean buildZIPs = true

  /**
   * Indicates if this is the Elasticsearch bundle.
   *
   * @configurable
   */
  boolean elasticsearch = false

  /**
   * The name of the elasticsearch group. Defaults to "elasticsearch".
   *
   * @configurable
   */
  String elasticsearchGroupName = "elasticsearch"

  /**
   * Description of the package.
   *
   * @configurable
   */
  String description

  /**
   * Synopsis of the package.
   *
   * @configurable
   */
  String synopsis

  /**
   * The Replaces entry of the package.
   *
   * @configurable
   */
  String replaces

  /**
   * The Conflicts entry of the package.
   *
   * @configurable
   */
  String conflicts

  /**
   * The configuration directory.
   *
   * @configurable
   */
  String configDirPath = "src/main/config/dist"

  /**
   * The product home directory. Defaults to "usr/local/exampleco".
   *
   * @configurable
   */
  String productHome = "usr/local/exampleco"

  /**
   * The maintainer name added to the packages. Defaults to "ExampleCo".
   *
   * @configurable
   */
  String maintainerName = "ExampleCo"

  /**
   * The maintainer email added to the packages. Defaults to "dev@exampleco.example".
   *
   * @configurable
   */
  String maintainerEmail = "dev@exampleco.example"

  /**
   * Additional directories to include in the package.
   *
   * @configurable
   */
  Map<String, String> additionalDirectories = [:]
}
