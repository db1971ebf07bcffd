/*
 * Stands in for the Savant build tool, which loads the plugin: build messages on standard out.
 */
package org.savantbuild.output

/**
 * Prints messages to standard out; debug messages only when debug is on.
 */
class SystemOutOutput implements Output {
  private final boolean debug

  SystemOutOutput(boolean debug) {
    this.debug = debug
  }

  void info(String message, Object... values) {
    System.out.println(String.format(message, values))
  }

  void debug(String message, Object... values) {
    if (debug) {
      System.out.println(String.format(message, values))
    }
  }

  void error(String message, Object... values) {
    System.out.println(String.format(message, values))
  }
}
