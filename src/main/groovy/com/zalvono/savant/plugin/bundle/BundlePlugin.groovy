/*
 * Packages a project's output into ZIP, DEB and RPM files. bundle() may first replace build/dist
 * with unpacked Elasticsearch tarballs, then copies it into staging trees under
 * build/bundle-file-check: one for the ZIP, and one shared by DEB and RPM that mirrors the install
 * filesystem with the product under settings.productHome. A staged file with a restricted name
 * stops the run before any archive is written. The DEB is built by hand as an ar of tar.gz
 * members, the RPM by the redline Builder, and every writer reads sorted trees and unix file
 * modes.
 */
package com.zalvono.savant.plugin.bundle

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.regex.Pattern

import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.redline_rpm.Builder
import org.redline_rpm.header.Architecture
import org.redline_rpm.header.Os
import org.redline_rpm.header.RpmType
import org.redline_rpm.payload.Directive
import org.savantbuild.domain.Project
import org.savantbuild.io.FileTools
import org.savantbuild.io.tar.TarTools
import org.savantbuild.output.Output
import org.savantbuild.runtime.RuntimeConfiguration

/**
 * Builds the ZIP, DEB and RPM bundles of a project from its build/dist directory into build/bundles.
 */
class BundlePlugin {
  Project project

  RuntimeConfiguration runtimeConfiguration

  Output output

  /**
   * Read at each step of bundle() rather than copied at construction, so settings changed before
   * bundle() runs take effect.
   */
  BundleSettings settings = new BundleSettings()

  BundlePlugin(Project project, RuntimeConfiguration runtimeConfiguration, Output output) {
    this.project = project
    this.runtimeConfiguration = runtimeConfiguration
    this.output = output
  }

  /**
   * Stages build/dist (or, for the Elasticsearch bundle, the unpacked Elasticsearch tar.gz) with the additional
   * directories and systemd files under build/bundle-file-check, refuses restricted files and writes the bundles
   * that the settings ask for.
   */
  void bundle() {
    Path dist = project.directory.resolve("build/dist")
    if (settings.elasticsearch) {
      unpackElasticsearch(dist)
    }

    Path fileCheck = project.directory.resolve("build/bundle-file-check")
    // Clearing the staging area first keeps files from an earlier run out of the archives and out
    // of the restricted check.
    FileTools.prune(fileCheck)
    Path zipRoot = fileCheck.resolve("zip")
    Path debRoot = fileCheck.resolve("deb")
    List<Path> staged = []
    if (settings.buildZIPs) {
      stage(dist, zipRoot)
      staged << zipRoot
    }
    if (settings.buildDEBs || settings.buildRPMs) {
      stage(dist, debRoot.resolve(settings.productHome))
      // Both files are optional and skipped without a message when absent; for a project named app
      // the unit lands at lib/systemd/system/app.service.
      copySystemdFile("systemd.service", debRoot.resolve("lib/systemd/system/${project.name}.service"))
      copySystemdFile("sysctl.conf", debRoot.resolve("usr/lib/sysctl.d/${project.name}.conf"))
      staged << debRoot
    }

    // Every staged tree is checked before any archive is written, so a restricted file stops the
    // run before build/bundles changes.
    staged.each { root -> checkRestricted(root) }

    Path bundles = project.directory.resolve("build/bundles")
    Files.createDirectories(bundles)
    if (settings.buildZIPs) {
      writeZIP(zipRoot, bundles.resolve("${project.name}-${project.version}.zip"))
    }
    if (settings.buildDEBs) {
      // For name app and version 2.0.0 this gives app_2.0.0-1_all.deb; the package revision is
      // always 1.
      writeDEB(debRoot, bundles.resolve("${project.name}_${project.version}-1_all.deb"))
    }
    if (settings.buildRPMs) {
      writeRPM(debRoot, bundles)
    }
  }

  /**
   * Replaces build/dist with the contents of the Elasticsearch tar.gz files, less the excluded files.
   */
  private void unpackElasticsearch(Path dist) {
    def group = project.dependencies.groups[settings.elasticsearchGroupName]
    if (group == null) {
      throw new Exception("The project has no dependency group named [${settings.elasticsearchGroupName}]")
    }

    FileTools.prune(dist)
    Files.createDirectories(dist)
    group.dependencies.each { artifact ->
      Path file = project.workflow.fetchArtifact(artifact)
      output.info("Unpacking [%s] into [%s]", file, dist)
      TarTools.untar(file, dist, false, false)
    }

    // Excludes must match the whole path relative to build/dist: bin/.+\.sh removes bin/run.sh but
    // not lib/bin/run.sh; only regular files are deleted, so emptied directories stay.
    entries(dist).findAll { path -> Files.isRegularFile(path) && excluded(settings.elasticsearchExcludes, dist, path) }
        .each { path -> Files.delete(path) }
  }

  /**
   * Copies build/dist, less the web excludes, and the additional directories into a staging root.
   */
  private void stage(Path dist, Path root) {
    copy(dist, root, dist, settings.webExcludes, false)
    // Keys are source folders relative to the project, values are destinations relative to the
    // staging root; these copies have no base and no excludes.
    settings.additionalDirectories.each { source, destination ->
      copy(project.directory.resolve(source), root.resolve(destination), null, [], false)
    }
  }

  /**
   * Copies a directory tree with its file modes. Symbolic links are followed, except those found inside a linked
   * directory, which are left out.
   */
  private void copy(Path source, Path target, Path base, List<Pattern> excludes, boolean insideLink) {
    Files.createDirectories(target)
    Files.list(source).withCloseable { children -> children.toList() }.each { Path child ->
      boolean link = Files.isSymbolicLink(child)
      // A linked directory at the top level is copied as a real one, since isDirectory and
      // Files.copy follow links; links met inside it are dropped, so a link cycle cannot recurse
      // forever.
      if ((link && insideLink) || excluded(excludes, base, child)) {
        output.debug("Leaving out [%s]", child)
        return
      }

      Path to = target.resolve(child.fileName.toString())
      if (Files.isDirectory(child)) {
        copy(child, to, base, excludes, insideLink || link)
      } else {
        Files.copy(child, to, StandardCopyOption.COPY_ATTRIBUTES)
      }
    }
  }

  private static boolean excluded(List<Pattern> excludes, Path base, Path path) {
    // A null base gives a null relative path; stage() passes null only with an empty exclude list,
    // so no pattern ever sees it.
    String relative = base?.relativize(path)?.toString()
    return excludes.any { pattern -> pattern.matcher(relative).matches() }
  }

  private void copySystemdFile(String name, Path target) {
    Path file = project.directory.resolve(settings.configDirPath).resolve(name)
    if (Files.isRegularFile(file)) {
      Files.createDirectories(target.parent)
      Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES)
    }
  }

  /**
   * Throws when a staged file's name contains one of the names that cannot exist.
   */
  private void checkRestricted(Path root) {
    // Names are tested as substrings of the file name alone, not the path: a rule secret would
    // reject conf/app-secret.properties, while directory names are never tested.
    entries(root).findAll { path -> Files.isRegularFile(path) }.each { path ->
      String rule = settings.webFileNamesThatCannotExist.find { name -> path.fileName.toString().contains(name) }
      if (rule != null) {
        throw new Exception("Your bundle contains a restricted file matching [${rule}]: ${root.relativize(path)}")
      }
    }
  }

  private void writeZIP(Path root, Path file) {
    output.info("Writing ZIP [%s]", file)
    Files.deleteIfExists(file)
    new ZipArchiveOutputStream(file).withCloseable { zip ->
      entries(root).tail().each { path ->
        ZipArchiveEntry entry = new ZipArchiveEntry(path, root.relativize(path).toString())
        entry.unixMode = mode(path)
        zip.putArchiveEntry(entry)
        if (Files.isRegularFile(path)) {
          Files.copy(path, zip)
        }
        zip.closeArchiveEntry()
      }
    }
  }

  private void writeDEB(Path root, Path file) {
    output.info("Writing DEB [%s]", file)
    List<String> control = ["Package: ${project.name}", "Version: ${project.version}-1", "Architecture: all",
        "Maintainer: ${settings.maintainerName} <${settings.maintainerEmail}>"]
    if (settings.replaces) {
      control << "Replaces: ${settings.replaces}"
    }
    if (settings.conflicts) {
      control << "Conflicts: ${settings.conflicts}"
    }
    control << "Description: ${settings.synopsis}"
    // Continuation lines in Debian control format: each is indented one space, and a blank line
    // becomes " .", so a blank between two lines gives " .".
    settings.description?.eachLine { line -> control << (line.trim() ? " ${line}" : " .") }

    byte[] controlTar = tarGz { TarArchiveOutputStream tar ->
      byte[] bytes = (control.join("\n") + "\n").getBytes(StandardCharsets.UTF_8)
      TarArchiveEntry entry = new TarArchiveEntry("./control")
      entry.size = bytes.length
      entry.mode = 0100644
      tar.putArchiveEntry(entry)
      tar.write(bytes)
      tar.closeArchiveEntry()
    }
    byte[] dataTar = tarGz { TarArchiveOutputStream tar ->
      entries(root).each { path ->
        TarArchiveEntry entry = new TarArchiveEntry(path, "./${root.relativize(path)}")
        entry.mode = mode(path)
        // Times other than modification are cleared and ownership is set to root with IDs 0, so
        // the package carries none of the builder's account.
        entry.creationTime = null
        entry.lastAccessTime = null
        entry.setIds(0, 0)
        entry.setNames("root", "root")
        tar.putArchiveEntry(entry)
        if (Files.isRegularFile(path)) {
          Files.copy(path, tar)
        }
        tar.closeArchiveEntry()
      }
    }

    Files.deleteIfExists(file)
    // The map literal keeps insertion order, which puts debian-binary first as dpkg expects, then
    // control and data.
    new ArArchiveOutputStream(Files.newOutputStream(file)).withCloseable { ar ->
      ["debian-binary": "2.0\n".bytes, "control.tar.gz": controlTar, "data.tar.gz": dataTar].each { name, bytes ->
        ar.putArchiveEntry(new ArArchiveEntry(name, bytes.length, 0, 0, 0100644, System.currentTimeMillis().intdiv(1000)))
        ar.write(bytes)
        ar.closeArchiveEntry()
      }
    }
  }

  private static byte[] tarGz(Closure body) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream()
    // The gzip stream is only finished when withCloseable closes the tar, so the bytes are
    // complete after the closure returns; the whole archive is held in memory.
    new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes)).withCloseable { tar ->
      tar.longFileMode = TarArchiveOutputStream.LONGFILE_GNU
      tar.bigNumberMode = TarArchiveOutputStream.BIGNUMBER_POSIX
      body(tar)
    }
    return bytes.toByteArray()
  }

  private void writeRPM(Path root, Path bundles) {
    Builder builder = new Builder()
    builder.setPackage(project.name, project.version.toString(), "1")
    builder.type = RpmType.BINARY
    builder.setPlatform(Architecture.NOARCH, Os.LINUX)
    builder.summary = settings.synopsis
    builder.description = settings.description
    builder.license = project.licenses*.identifier.join(" and ")
    builder.packager = "${settings.maintainerName} <${settings.maintainerEmail}>"
    builder.vendor = settings.maintainerName
    if (settings.conflicts) {
      builder.addConflicts(settings.conflicts, 0, "")
    }
    if (settings.replaces) {
      builder.addObsoletes(settings.replaces, 0, "")
    }

    entries(root).tail().each { path ->
      String name = "/${root.relativize(path)}"
      if (Files.isRegularFile(path)) {
        // Masking with 07777 keeps permission, setuid, setgid and sticky bits and drops the file
        // type bits.
        builder.addFile(name, path.toFile(), mode(path) & 07777)
      } else if (path.startsWith(root.resolve(settings.productHome))) {
        builder.addDirectory(name, mode(path) & 07777, Directive.NONE, "root", "root", false)
      }
    }

    // Used only for the log line and to delete an earlier file, so it must match the name the
    // builder writes: app 2.0.0 gives app-2.0.0-1.noarch.rpm.
    Path file = bundles.resolve("${project.name}-${project.version}-1.noarch.rpm")
    output.info("Writing RPM [%s]", file)
    Files.deleteIfExists(file)
    builder.build(bundles.toFile())
  }

  private static int mode(Path path) {
    // A link's own mode is read; without the unix attribute view this throws
    // UnsupportedOperationException.
    return (int) Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS)
  }

  /**
   * @return The root and everything under it, sorted, with no link followed.
   */
  private static List<Path> entries(Path root) {
    // Files.walk follows no links by default; sorting fixes archive order and always puts the root
    // first.
    return Files.walk(root).withCloseable { paths -> paths.sorted().toList() }
  }
}
