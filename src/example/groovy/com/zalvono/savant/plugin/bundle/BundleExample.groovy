/*
 * Starts BundlePlugin the way a project's build file does when the Savant build tool loads the plugin:
 * builds the Project, creates the plugin, sets its settings and calls bundle().
 */
package com.zalvono.savant.plugin.bundle

import java.lang.reflect.ParameterizedType
import java.nio.file.Paths
import java.util.regex.Pattern

import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.domain.Dependencies
import org.savantbuild.dep.domain.DependencyGroup
import org.savantbuild.dep.domain.License
import org.savantbuild.dep.workflow.FetchWorkflow
import org.savantbuild.dep.workflow.PublishWorkflow
import org.savantbuild.dep.workflow.Workflow
import org.savantbuild.dep.workflow.process.CacheProcess
import org.savantbuild.domain.Project
import org.savantbuild.domain.Version
import org.savantbuild.output.Output
import org.savantbuild.output.SystemOutOutput
import org.savantbuild.runtime.RuntimeConfiguration

/**
 * Arguments: project folder, group, name, version, then settings as key=value. Lists and maps are given comma
 * separated (additionalDirectories=src/main/extra:extra), and elasticsearchArtifact=group:project:version:tar.gz
 * adds an artifact to the Elasticsearch dependency group, fetched from the project's build/cache.
 */
class BundleExample {
  static void main(String[] args) {
    if (args.length < 4) {
      System.err.println("Usage: <project folder> <group> <name> <version> [setting=value ...]")
      System.exit(2)
    }

    Output output = new SystemOutOutput(false)
    Project project = new Project(Paths.get(args[0]), output)
    project.group = args[1]
    project.name = args[2]
    project.version = new Version(args[3])
    project.licenses.add(License.parse("ApacheV2_0", null))
    String cache = project.directory.resolve("build/cache").toString()
    project.workflow = new Workflow(new FetchWorkflow(output, new CacheProcess(output, cache, null)),
        new PublishWorkflow(new CacheProcess(output, cache, null)), output)

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    List<Artifact> elasticsearch = []
    try {
      args.drop(4).each { String argument ->
        String key = argument.substring(0, argument.indexOf('='))
        String value = argument.substring(argument.indexOf('=') + 1)
        if (key == "elasticsearchArtifact") {
          elasticsearch << new Artifact(value, null, false, null)
        } else {
          plugin.settings[key] = settingValue(key, value)
        }
      }
      project.dependencies = new Dependencies(
          new DependencyGroup(plugin.settings.elasticsearchGroupName, false, elasticsearch as Artifact[]))

      plugin.bundle()
    } catch (Exception e) {
      output.error("Bundling failed: %s", e.message)
      System.exit(1)
    }
  }

  /**
   * Turns a key=value argument into the type of the BundleSettings field it names.
   */
  private static Object settingValue(String key, String value) {
    def field = BundleSettings.getDeclaredField(key)
    List<String> items = value ? value.split(",").toList() : []
    if (field.type == boolean) {
      return Boolean.parseBoolean(value)
    } else if (field.type == Map) {
      return items.collectEntries { item -> item.split(":", 2).toList() }
    } else if (field.type == List) {
      return ((ParameterizedType) field.genericType).actualTypeArguments[0] == Pattern ? items.collect { item -> Pattern.compile(item) } : items
    }

    return value
  }
}
