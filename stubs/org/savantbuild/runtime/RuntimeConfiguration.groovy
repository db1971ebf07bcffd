/*
 * Stands in for the Savant build tool, which loads the plugin: the switches of a build run.
 */
package org.savantbuild.runtime

/**
 * The configuration of the running build; the plugin only receives it.
 */
class RuntimeConfiguration {
}
