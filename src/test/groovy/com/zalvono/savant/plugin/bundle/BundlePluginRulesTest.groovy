/*
 * Checks the RPM bundle and the exclude rules that BundlePluginTest leaves untouched, on projects
 * seeded in temporary folders.
 */
package com.zalvono.savant.plugin.bundle

import java.nio.channels.Channels
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.redline_rpm.ReadableChannelWrapper
import org.redline_rpm.Scanner
import org.redline_rpm.header.Format
import org.redline_rpm.header.Header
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
import org.savantbuild.output.SystemOutOutput
import org.savantbuild.runtime.RuntimeConfiguration
import org.testng.annotations.Test

import static org.testng.Assert.assertEquals
import static org.testng.Assert.assertFalse
import static org.testng.Assert.assertTrue

class BundlePluginRulesTest {
  @Test
  public void buildRPM() throws Exception {
    // Each test gets a fresh temporary project, so no earlier run leaves build output behind.
    BundlePlugin plugin = plugin(Files.createTempDirectory("bundle-rpm"))
    // Placed one level down, under app, the jar ends up at productHome/app/lib in the package.
    Path dist = plugin.project.directory.resolve("build/dist/app")
    Files.createDirectories(dist.resolve("lib"))
    Files.writeString(dist.resolve("lib/app.jar"), "jar")
    // The default web excludes keep this file out, so the restricted check never sees it.
    Files.writeString(dist.resolve("lib/mysql-connector-java-8.0.21.jar"), "jar")
    // The synopsis becomes the RPM summary; the other settings stay at their defaults, which must
    // include building RPMs.
    plugin.settings.synopsis = "Synopsis"
    plugin.bundle()

    // The RPM is parsed back with the redline Scanner, whose printed trace goes to a null stream.
    Format format = new Scanner(new PrintStream(OutputStream.nullOutputStream())).run(new ReadableChannelWrapper(
        Channels.newChannel(Files.newInputStream(plugin.project.directory.resolve("build/bundles/app-2.0.0-1.noarch.rpm")))))
    Header header = format.header
    assertEquals(header.getEntry(Header.HeaderTag.NAME).values, ["app"] as String[])
    assertEquals(header.getEntry(Header.HeaderTag.RELEASE).values, ["1"] as String[])
    String[] dirs = header.getEntry(Header.HeaderTag.DIRNAMES).values
    int[] indexes = header.getEntry(Header.HeaderTag.DIRINDEXES).values
    // RPM headers store each path split into a directory list, an index into it per file and a
    // base name; joining them rebuilds full paths such as /usr/local/exampleco/app/lib/app.jar.
    List<String> files = header.getEntry(Header.HeaderTag.BASENAMES).values.toList().withIndex()
        .collect { name, i -> dirs[indexes[i]] + name }
    assertTrue(files.contains("/usr/local/exampleco/app/lib/app.jar"), files.toString())
    // No systemd file is present because the temporary project has no config files for
    // copySystemdFile to find.
    assertFalse(files.any { file -> file.contains("mysql") || file.contains("systemd") }, files.toString())
  }

  @Test
  public void elasticsearchExcludes() throws Exception {
    BundlePlugin plugin = plugin(Files.createTempDirectory("bundle-elasticsearch"))
    // The group name has to equal settings.elasticsearchGroupName, left at its default here, and
    // the tar.gz is fetched from the shared cache at
    // org/elasticsearch/elasticsearch/1.3.4/elasticsearch-1.3.4.tar.gz.
    plugin.project.dependencies = new Dependencies(new DependencyGroup("elasticsearch", false,
        new Artifact("org.elasticsearch:elasticsearch:1.3.4:tar.gz", null, false, null)))
    plugin.settings.elasticsearch = true
    plugin.settings.buildDEBs = plugin.settings.buildRPMs = false
    // The pattern is matched against paths relative to build/dist, so the fixture must hold bin at
    // its top level for bin/doSomething.sh to be removed.
    plugin.settings.elasticsearchExcludes = [~/bin\/.+\.sh/]
    plugin.bundle()

    Path zip = plugin.project.directory.resolve("build/bundles/app-2.0.0.zip")
    // The ZIP is opened as a zip filesystem; bin must remain because only regular files are
    // excluded.
    FileSystems.newFileSystem(zip, Map.of()).withCloseable { zipFileSystem ->
      assertTrue(Files.isDirectory(zipFileSystem.getPath("bin")))
      assertFalse(Files.exists(zipFileSystem.getPath("bin/doSomething.sh")))
    }
  }

  private static BundlePlugin plugin(Path directory) {
    SystemOutOutput output = new SystemOutOutput(false)
    Project project = new Project(directory, output)
    project.name = "app"
    project.version = new Version("2.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    // The shared cache fixture, resolved against the working directory as in BundlePluginTest.
    String cache = Paths.get("build/cache").toAbsolutePath().toString()
    project.workflow = new Workflow(new FetchWorkflow(output, new CacheProcess(output, cache, null)),
        new PublishWorkflow(new CacheProcess(output, cache, null)), output)
    return new BundlePlugin(project, new RuntimeConfiguration(), output)
  }
}
