/*
 * Stands in for the Savant build tool, which loads the plugin: where a build prints its messages.
 */
package org.savantbuild.output

/**
 * Prints build messages, formatted with String.format.
 */
interface Output {
  void info(String message, Object... values)

  void debug(String message, Object... values)

  void error(String message, Object... values)
}
