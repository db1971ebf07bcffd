/*
 * Runs BundlePlugin end to end against fixture project folders and checks the archives it writes.
 * Most tests build a Project with coordinates, a license, dependencies and a fetch/publish
 * workflow over a shared cache, then seed a fake build/dist tree, set plugin.settings and call
 * bundle(). Afterwards they check which files exist under build/bundles. They look inside the ZIP
 * by mounting it as a zip FileSystem, inside the DEB by reading its ar members and untarring
 * data.tar.gz, and inside the extracted trees under build/bundle-file-check directly. Two
 * data-driven tests expect bundle() to throw when a restricted JAR sits in lib.
 */
package com.zalvono.savant.plugin.bundle

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.savantbuild.dep.domain.Artifact
import org.savantbuild.dep.domain.Dependencies
import org.savantbuild.dep.domain.DependencyGroup
import org.savantbuild.dep.domain.License
import org.savantbuild.dep.workflow.FetchWorkflow
import org.savantbuild.dep.workflow.PublishWorkflow
import org.savantbuild.dep.workflow.Workflow
import org.savantbuild.dep.workflow.process.CacheProcess
import org.savantbuild.dep.workflow.process.URLProcess
import org.savantbuild.domain.Project
import org.savantbuild.domain.Version
import org.savantbuild.io.FileTools
import org.savantbuild.io.tar.TarTools
import org.savantbuild.output.Output
import org.savantbuild.output.SystemOutOutput
import org.savantbuild.runtime.RuntimeConfiguration
import org.testng.annotations.BeforeMethod
import org.testng.annotations.BeforeSuite
import org.testng.annotations.DataProvider
import org.testng.annotations.Test

import static org.testng.Assert.assertEquals
import static org.testng.Assert.assertFalse
import static org.testng.Assert.assertTrue
import static org.testng.Assert.fail

class BundlePluginTest {
  /**
   * Used by every test except the tar.gz one; only the coordinate strings and the boolean third
   * argument differ between the two artifacts.
   */
  public static final Dependencies APP = new Dependencies(
      new DependencyGroup("compile", false,
          new Artifact("org.apache.solr:solr-core:4.0.0", null, false, null),
          new Artifact("com.google.guava:guava:0.9.0", null, true, null)
      )
  )
  /**
   * The only artifact carries a tar.gz type in its coordinate string; used only by
   * buildElasticsearch together with settings.elasticsearch = true.
   */
  public static final Dependencies ELASTIC = new Dependencies(
      new DependencyGroup("elasticsearch", false,
          new Artifact("org.elasticsearch:elasticsearch:1.3.4:tar.gz", null, false, null)
      )
  )

  /**
   * Set once per suite to the empty relative path, so fixtures, build/cache and build/test/archive
   * all resolve against the JVM working directory; tests must run from the folder that holds the
   * test-project-* fixtures.
   */
  public static Path projectDir

  /**
   * Replaced before every test method, while project is reassigned inside each test, so no project
   * state carries from one test to the next.
   */
  Output output

  Project project

  @BeforeSuite
  public static void beforeSuite() {
    // Setup directory that contains the projects
    projectDir = Paths.get("")
  }

  @BeforeMethod
  public void beforeMethod() {
    output = new SystemOutOutput(true)
  }

  /**
   * Each row is (buildZIP, buildDEB) with exactly one format on, so each restricted-JAR test runs
   * once for ZIP alone and once for DEB alone; RPMs are off in both.
   */
  @DataProvider(name = "builds")
  public Object[][] builds() {
    return [
        [true, false],
        [false, true]
    ]
  }

  @Test
  public void buildApp() throws Exception {
    // The name and version set here decide the bundle file names asserted below: name plus 1.0.0
    // gives name_1.0.0-1_all.deb, name-1.0.0-1.noarch.rpm and name-1.0.0.zip.
    project = new Project(projectDir.resolve("test-project-app"), output)
    project.group = "com.zalvono.cleanspeak"
    project.name = "cleanspeak-search-engine"
    project.version = new Version("1.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    project.dependencies = APP
    // The cache path resolves under projectDir, not under project.directory, so pruning the
    // fixture's build folder leaves it in place and every test shares the same cache.
    project.workflow = new Workflow(
        new FetchWorkflow(output,
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null),
            new URLProcess(output, "https://repository.savantbuild.org", null, null)
        ),
        new PublishWorkflow(
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null)
        ),
        output
    )

    // Pruning first matters because createDirectory, createFile and createSymbolicLink all throw
    // if their target already exists; createDirectory also needs its parent, so these calls must
    // stay in this order.
    FileTools.prune(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build/dist"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/bin"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/lib"))
    // The seeded files are empty; only their names and locations matter to the checks.
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/bin/start.sh"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/lib/foo.jar"))
    // Its name contains "web", and the checks below require it to still arrive in lib of each
    // extracted bundle.
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/lib/some_library_with_web_in_it.jar"))
    // The link targets the fixture's own web folder by absolute path and needs a file system that
    // supports symbolic links; the checks expect web/some-resource.txt in the bundles but not
    // web/foobar.
    Files.createSymbolicLink(project.directory.resolve("build/dist/cleanspeak-search-engine/web"),
        project.directory.resolve("web").toAbsolutePath())

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    plugin.settings.synopsis = "Synopsis"
    plugin.settings.description = "Description"
    // Only RPMs are switched off; the DEB and ZIP checks compare against the plugin's defaults,
    // but the ZIP mount and the deb check folder used further down need both defaults to be true.
    plugin.settings.buildRPMs = false
    // Maps a source folder relative to the project to a destination name; the file under
    // src/main/extra should show up as extra-inside/Test-File.txt in the ZIP and in the DEB tree.
    plugin.settings.additionalDirectories = ["src/main/extra": "extra-inside"]
    plugin.bundle()

    Path bundles = project.directory.resolve("build/bundles/")
    // TestNG's assertEquals takes the actual value first, so existence on disk is compared with
    // the setting that asked for that format.
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine_1.0.0-1_all.deb")), plugin.settings.buildDEBs)
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0-1.noarch.rpm")), plugin.settings.buildRPMs)
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0.zip")), plugin.settings.buildZIPs)

    // Mounting the ZIP with an empty environment opens the existing archive without creating one,
    // and paths are resolved from the archive root.
    FileSystems.newFileSystem(bundles.resolve("cleanspeak-search-engine-1.0.0.zip"), Map.of()).withCloseable { zip ->
      assertFalse(Files.exists(zip.getPath("bin/doSomething.sh")))
      assertTrue(Files.exists(zip.getPath("extra-inside/Test-File.txt")))
    }


    // Assert library with "web" in the name IS copied into ${directory}/lib but the web/* file that is a symlink IS NOT
    ["build/bundle-file-check/deb/usr/local/exampleco", "build/bundle-file-check/zip"].each { directory ->
      println("Testing ${directory}")
      // The same three checks run against the DEB install root and the ZIP extraction, each
      // holding a folder named after the project.
      Path bundleFileCheck = project.directory.resolve(directory).resolve("cleanspeak-search-engine")
      assertTrue(Files.exists(bundleFileCheck.resolve("lib/some_library_with_web_in_it.jar")), "This is a valid library")
      assertTrue(Files.exists(bundleFileCheck.resolve("web/some-resource.txt")), "This is an actual web resource we want")
      assertFalse(Files.exists(bundleFileCheck.resolve("web/foobar")), "This is a trap. It's the web symlink, not what we want")
    }

    // extra-inside must sit directly under the DEB install root, beside the project-name folder
    // rather than inside it.
    Path debCheck = project.directory.resolve("build/bundle-file-check/deb/usr/local/exampleco/extra-inside")
    assertTrue(Files.exists(debCheck.resolve("Test-File.txt")),
        "additionalDirectories content should be directly in the project directory")
  }

  @Test
  public void buildApp_onlyZips() throws Exception {
    // Same setup as buildApp but without the web symlink, the web-named library and
    // additionalDirectories.
    project = new Project(projectDir.resolve("test-project-app"), output)
    project.group = "com.zalvono.cleanspeak"
    project.name = "cleanspeak-search-engine"
    project.version = new Version("1.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    project.dependencies = APP
    project.workflow = new Workflow(
        new FetchWorkflow(output,
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null),
            new URLProcess(output, "https://repository.savantbuild.org", null, null)
        ),
        new PublishWorkflow(
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null)
        ),
        output
    )

    FileTools.prune(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build/dist"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/bin"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/lib"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/bin/start.sh"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/lib/foo.jar"))

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    plugin.settings.synopsis = "Synopsis"
    plugin.settings.description = "Description"
    plugin.settings.buildRPMs = false
    // With DEB and RPM both off, their absence is asserted outright below instead of being
    // compared with the settings.
    plugin.settings.buildDEBs = false
    plugin.bundle()

    Path bundles = project.directory.resolve("build/bundles/")
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0.zip")), plugin.settings.buildZIPs)

    assertFalse(Files.exists(bundles.resolve("cleanspeak-search-engine_1.0.0-1_all.deb")))
    assertFalse(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0-1.noarch.rpm")))

    // Test some of the contents
    FileSystems.newFileSystem(bundles.resolve("cleanspeak-search-engine-1.0.0.zip"), Map.of()).withCloseable { zip ->
      assertFalse(Files.exists(zip.getPath("bin/doSomething.sh")))
    }
  }

  @Test
  public void buildElasticsearch() throws Exception {
    // Unlike the other tests, no build/dist tree is seeded before bundle(), yet the ZIP is
    // expected to contain bin/doSomething.sh, which the app tests expect to be absent.
    project = new Project(projectDir.resolve("test-project-elasticsearch"), output)
    project.group = "com.zalvono.cleanspeak"
    project.name = "cleanspeak-search-engine"
    project.version = new Version("1.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    project.dependencies = ELASTIC
    project.workflow = new Workflow(
        new FetchWorkflow(output,
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null),
            new URLProcess(output, "https://repository.savantbuild.org", null, null)
        ),
        new PublishWorkflow(
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null)
        ),
        output
    )

    FileTools.prune(project.directory.resolve("build"))

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    plugin.settings.synopsis = "Synopsis"
    plugin.settings.description = "Description"
    plugin.settings.elasticsearch = true
    plugin.settings.buildRPMs = false
    plugin.bundle()

    Path bundles = project.directory.resolve("build/bundles/")
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0-1.noarch.rpm")), plugin.settings.buildRPMs)
    // The DEB is asserted to exist outright, so the default for buildDEBs has to be on for this
    // test to pass.
    assertTrue(Files.exists(bundles.resolve("cleanspeak-search-engine_1.0.0-1_all.deb")))
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0.zip")), plugin.settings.buildZIPs)

    // Test some of the contents
    FileSystems.newFileSystem(bundles.resolve("cleanspeak-search-engine-1.0.0.zip"), Map.of()).withCloseable { zip ->
      assertTrue(Files.exists(zip.getPath("bin/doSomething.sh")))
    }
  }

  @Test
  public void buildSystemd() throws Exception {
    // Same app dependencies as buildApp, but the systemd fixture, whose DEB should carry a service
    // unit and a sysctl file.
    project = new Project(projectDir.resolve("test-project-systemd"), output)
    project.group = "com.zalvono.cleanspeak"
    project.name = "cleanspeak-search-engine"
    project.version = new Version("1.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    project.dependencies = APP
    project.workflow = new Workflow(
        new FetchWorkflow(output,
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null),
            new URLProcess(output, "https://repository.savantbuild.org", null, null)
        ),
        new PublishWorkflow(
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null)
        ),
        output
    )

    FileTools.prune(project.directory.resolve("build"))
    // Files.copy below throws if its target exists, so the shared archive folder from earlier runs
    // is removed first; it lives under projectDir and the restricted-JAR tests prune it too.
    FileTools.prune(projectDir.resolve("build/test/archive"))
    Files.createDirectory(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build/dist"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/bin"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/lib"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/bin/start.sh"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/lib/foo.jar"))

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    plugin.settings.synopsis = "Synopsis"
    plugin.settings.description = "Description"
    plugin.settings.buildRPMs = false
    plugin.settings.additionalDirectories = ["src/main/extra": "extra-inside"]
    plugin.bundle()

    Path bundles = project.directory.resolve("build/bundles/")
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine_1.0.0-1_all.deb")), plugin.settings.buildDEBs)
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0-1.noarch.rpm")), plugin.settings.buildRPMs)
    assertEquals(Files.exists(bundles.resolve("cleanspeak-search-engine-1.0.0.zip")), plugin.settings.buildZIPs)

    // Deb
    new ArArchiveInputStream(Files.newInputStream(project.directory.resolve("build/bundles/cleanspeak-search-engine_1.0.0-1_all.deb"))).withCloseable { ArArchiveInputStream aais ->

      // The first entry is debian-binary
      ArArchiveEntry entry = aais.getNextArEntry()
      // The first ar member must be debian-binary holding "2.0\n"; copying from the ar stream reads
      // only the current member's bytes.
      Path debianBinary = projectDir.resolve("build/test/archive/debian-binary")
      // Creates build/test/archive, which also receives control.tar.gz and data.tar.gz.
      Files.createDirectories(debianBinary.getParent())
      assertEquals(entry.getName(), "debian-binary")
      Files.copy(aais, debianBinary)
      assertEquals(new String(Files.readAllBytes(debianBinary)), "2.0\n")

      // The control archive is copied out but its contents are not checked.
      entry = aais.getNextArEntry()
      Path controlTar = projectDir.resolve("build/test/archive/control.tar.gz")
      assertEquals(entry.getName(), "control.tar.gz")
      Files.copy(aais, controlTar)

      // We want to check the data entry, so untar it
      Path dataTar = projectDir.resolve("build/test/archive/data.tar.gz")
      // Member order is asserted as debian-binary, control.tar.gz, then data.tar.gz.
      entry = aais.getNextArEntry()
      assertEquals(entry.getName(), "data.tar.gz")
      Files.copy(aais, dataTar)

      Path dataExplodeDir = projectDir.resolve("build/test/archive/data")
      Files.createDirectories(dataExplodeDir)
      // The data archive is exploded so the installed paths can be checked as ordinary files.
      TarTools.untar(dataTar, dataExplodeDir, false, false)

      // Assert the systemd files were added correctly
      assertTrue(Files.isRegularFile(dataExplodeDir.resolve("lib/systemd/system/cleanspeak-search-engine.service")))
      // Both the service unit and the sysctl file are named after the project name set above.
      assertTrue(Files.isRegularFile(dataExplodeDir.resolve("usr/lib/sysctl.d/cleanspeak-search-engine.conf")))
      // Together with the two negative checks that follow, this pins extra-inside directly under the
      // install root and not inside the project-name folder.
      assertTrue(Files.isRegularFile(dataExplodeDir.resolve("usr/local/exampleco/extra-inside/Test-File.txt")),
          "additionalDirectories content should be directly in the project directory")
      assertFalse(Files.exists(dataExplodeDir.resolve("usr/local/exampleco/cleanspeak-search-engine/extra-inside/Test-File.txt")),
          "additionalDirectories content should NOT be nested in the dest directory name")
      assertFalse(Files.exists(dataExplodeDir.resolve("usr/local/exampleco/cleanspeak-search-engine/Test-File.txt")),
          "additionalDirectories content should NOT be nested in the dest directory name")
    }
  }

  @Test(dataProvider = "builds")
  public void buildContainsGPL(boolean buildZIP, boolean buildDEB) throws Exception {
    // The fixture lib holds only the restricted connector JAR, and bundle() must reject it
    // whichever single format the data provider turns on.
    project = new Project(projectDir.resolve("test-project-gpl"), output)
    project.group = "com.zalvono.cleanspeak"
    project.name = "cleanspeak-search-engine"
    project.version = new Version("1.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    project.dependencies = APP
    project.workflow = new Workflow(
        new FetchWorkflow(output,
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null),
            new URLProcess(output, "https://repository.savantbuild.org", null, null)
        ),
        new PublishWorkflow(
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null)
        ),
        output
    )

    FileTools.prune(project.directory.resolve("build"))
    FileTools.prune(projectDir.resolve("build/test/archive"))
    Files.createDirectory(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build/dist"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/bin"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/lib"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/bin/start.sh"))
    // An empty file is enough, since only its name is checked.
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/lib/mysql-connector-java-8.0.21.jar"))

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    plugin.settings.synopsis = "Synopsis"
    plugin.settings.description = "Description"
    plugin.settings.buildRPMs = false
    plugin.settings.buildDEBs = buildDEB
    plugin.settings.buildZIPs = buildZIP
    // Set to an empty list in both restricted-JAR tests.
    plugin.settings.webExcludes = []

    // fail() throws an AssertionError, which is an Error and not an Exception, so the catch below
    // cannot swallow a missing rejection.
    try {
      plugin.bundle()
      fail("Should have failed because mysql connector was in lib")
    } catch (Exception e) {
      // Assert the exception is the one we expect
      assertTrue(e.getMessage().contains("Your bundle contains a restricted"))
      // The message has to name both the offending file and the matched rule, shown in square
      // brackets.
      assertTrue(e.getMessage().contains("mysql-connector-java-8.0.21.jar"))
      assertTrue(e.getMessage().contains("[mysql-connector]"))
    }
  }

  @Test(dataProvider = "builds")
  public void buildContainsLicense(boolean buildZIP, boolean buildDEB) throws Exception {
    // Same flow as buildContainsGPL, but the restricted file is an internal license JAR from the
    // license fixture.
    project = new Project(projectDir.resolve("test-project-license"), output)
    project.group = "com.zalvono.cleanspeak"
    project.name = "cleanspeak-search-engine"
    project.version = new Version("1.0.0")
    project.licenses.add(License.parse("ApacheV2_0", null))
    project.dependencies = APP
    project.workflow = new Workflow(
        new FetchWorkflow(output,
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null),
            new URLProcess(output, "https://repository.savantbuild.org", null, null)
        ),
        new PublishWorkflow(
            new CacheProcess(output, projectDir.resolve("build/cache").toString(), null)
        ),
        output
    )

    FileTools.prune(project.directory.resolve("build"))
    FileTools.prune(projectDir.resolve("build/test/archive"))
    Files.createDirectory(project.directory.resolve("build"))
    Files.createDirectory(project.directory.resolve("build/dist"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/bin"))
    Files.createDirectory(project.directory.resolve("build/dist/cleanspeak-search-engine/lib"))
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/bin/start.sh"))
    // Only the file name of this empty JAR is checked.
    Files.createFile(project.directory.resolve("build/dist/cleanspeak-search-engine/lib/zalvono-license-internal-2.0.0.jar"))

    BundlePlugin plugin = new BundlePlugin(project, new RuntimeConfiguration(), output)
    plugin.settings.synopsis = "Synopsis"
    plugin.settings.description = "Description"
    plugin.settings.buildRPMs = false
    plugin.settings.buildDEBs = buildDEB
    plugin.settings.buildZIPs = buildZIP
    plugin.settings.webExcludes = []

    try {
      // bundle() must throw before any archive is finished, whether ZIP or DEB is the selected
      // format.
      plugin.bundle()
      fail("Should have failed because the internal license JAR was in lib")
    } catch (Exception e) {
      // Assert the exception is the one we expect
      assertTrue(e.getMessage().contains("Your bundle contains a restricted"))
      // The message has to name the JAR and the bracketed rule label it matched.
      assertTrue(e.getMessage().contains("zalvono-license-internal-2.0.0.jar"))
      assertTrue(e.getMessage().contains("[license-internal]"))
    }
  }
}
