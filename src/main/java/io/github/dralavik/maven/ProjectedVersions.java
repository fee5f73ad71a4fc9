/*
 * Finds a properties file of groupId:artifactId=version pins for a POM and rewrites a copy of a
 * model with them. forSource walks up from the POM to the nearest
 * .maven-purifier/project-inputs.properties. When the maven-purifier.externalInputs system
 * property is true, it instead reads a file named by system properties after checking its SHA-256
 * hash. select clones the model and builds a property table for ${...} expansion. It then pins the
 * parent, pins dependencies and dependency management through base, and pins plugins and plugin
 * management through build. Each profile gets the same treatment with its own properties layered
 * on top.
 */
package io.github.dralavik.maven;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.maven.model.BuildBase;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.ModelBase;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.Profile;
import org.apache.maven.model.building.ModelProcessor;
import org.apache.maven.model.building.ModelSource;

/**
 * Applies pinned versions from a flat Maven project-input view to a POM's
 * parent, dependencies, managed dependencies, plugins, managed plugins and
 * profiles.
 */
public final class ProjectedVersions {
  private ProjectedVersions() {}

  public static Properties forSource(File source) throws IOException {
    Properties pins = new Properties();
    if (source == null) {
      return pins;
    }
    if (Boolean.parseBoolean(System.getProperty("maven-purifier.externalInputs"))) {
      return external(source);
    }
    // The search starts at the POM's directory and stops at the first directory holding a marker
    // file, even if outer directories hold others. A POM under that directory's
    // .maven-purifier/repository gets an empty set.
    File current = source.getAbsoluteFile();
    File directory = current.getParentFile();
    while (directory != null) {
      File markerFile = new File(directory,
          ".maven-purifier/project-inputs.properties");
      if (!markerFile.isFile()) {
        directory = directory.getParentFile();
        continue;
      }
      File repository =
          new File(directory, ".maven-purifier/repository");
      if (current.toPath().normalize().startsWith(
          repository.toPath().normalize())) {
        return pins;
      }
      try (Reader reader = Files.newBufferedReader(markerFile.toPath(),
          StandardCharsets.UTF_8)) {
        pins.load(reader);
      }
      return pins;
    }
    return pins;
  }

  /**
   * The value must be an absolute path. It is returned canonicalized, so links and .. segments are
   * resolved before the startsWith comparisons in external.
   */
  private static File absoluteProperty(String name) throws IOException {
    String value = System.getProperty(name);
    if (value == null || !(new File(value)).isAbsolute()) {
      throw new IOException("missing absolute external Maven view association: "
          + name);
    }
    return (new File(value)).getCanonicalFile();
  }

  private static Properties external(File source) throws IOException {
    File root = absoluteProperty("maven-purifier.root");
    File inputs = absoluteProperty("maven-purifier.inputs");
    File repository = absoluteProperty("maven-purifier.repository");
    // The inputs file is rejected if its canonical path lies under the root. It is also rejected
    // if the path exactly as given in the property is a symbolic link; that raw path is tested
    // because the canonical form has links resolved.
    if (inputs.toPath().startsWith(root.toPath()) ||
        Files.isSymbolicLink(new File(System.getProperty(
            "maven-purifier.inputs")).toPath())) {
      throw new IOException("external project inputs must be a frozen file outside the source tree");
    }
    byte[] bytes = Files.readAllBytes(inputs.toPath());
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      StringBuilder hex = new StringBuilder();
      // Each byte becomes two lowercase hex digits, high nibble first, so byte 0xA7 yields "a7".
      // The resulting string must equal maven-purifier.inputsHash exactly, so a missing property
      // also fails.
      for (byte value : digest.digest(bytes)) {
        hex.append(Character.forDigit((value & 0xff) >>> 4, 16));
        hex.append(Character.forDigit(value & 0x0f, 16));
      }
      if (!hex.toString().equals(System.getProperty(
          "maven-purifier.inputsHash"))) {
        throw new IOException(
            "external project input metadata has drifted");
      }
    } catch (NoSuchAlgorithmException error) {
      throw new IOException("SHA-256 is unavailable", error);
    }
    Properties pins = new Properties();
    Path current = source.getCanonicalFile().toPath();
    // POMs outside the root, inside the repository, or inside the local repository named by
    // maven.repo.local get no pins, though the hash has already been checked.
    if (!current.startsWith(root.toPath()) ||
        current.startsWith(repository.toPath())) {
      return pins;
    }
    String local = System.getProperty("maven.repo.local");
    if (local != null &&
        current.startsWith(new File(local).getCanonicalFile().toPath())) {
      return pins;
    }
    // The already hashed bytes are parsed rather than the file being reread, so the loaded pins
    // are exactly the content whose hash matched.
    try (Reader reader = new StringReader(new String(bytes,
        StandardCharsets.UTF_8))) {
      pins.load(reader);
    }
    return pins;
  }

  /**
   * A ModelSource location is treated as a file path unless it contains "://", so a URL-style
   * location gives null.
   */
  public static File source(Map<String, ?> options, File explicit) {
    if (explicit != null) {
      return explicit;
    }
    Object value = options == null
        ? null : options.get(ModelProcessor.SOURCE);
    if (value instanceof ModelSource) {
      String location = ((ModelSource) value).getLocation();
      if (location != null && !location.contains("://")) {
        return new File(location);
      }
    }
    return null;
  }

  /**
   * Substitutes ${key} for every property and repeats until a pass changes nothing or 32 passes
   * have run. With a=${b} and b=x, "${a}" becomes "x". Unknown references stay literal, and null
   * becomes the empty string.
   */
  private static String expand(String value, Properties properties) {
    if (value == null) {
      return "";
    }
    String current = value;
    for (int pass = 0; pass < 32; ++pass) {
      String previous = current;
      for (String key : properties.stringPropertyNames()) {
        current = current.replace("${" + key + "}",
            properties.getProperty(key));
      }
      if (previous.equals(current)) {
        break;
      }
    }
    return current;
  }

  private static String version(Properties pins, String group,
      String artifact, Properties properties) {
    // Pin keys are matched after expansion, so ${project.groupId}:core with
    // project.groupId=org.example looks up org.example:core.
    return pins.getProperty(expand(group, properties) + ":" +
        expand(artifact, properties));
  }

  private static List<Dependency> dependencies(List<Dependency> input,
      Properties pins, Properties properties) {
    List<Dependency> output = new ArrayList<>();
    for (Dependency source : input) {
      // Each dependency is cloned, so the input list's objects stay untouched. Entries without a
      // pin keep their declared version.
      Dependency dependency = source.clone();
      String pinned = version(pins, dependency.getGroupId(),
          dependency.getArtifactId(), properties);
      if (pinned != null) {
        dependency.setVersion(pinned);
      }
      output.add(dependency);
    }
    return output;
  }

  private static void base(ModelBase base, Properties pins,
      Properties properties) {
    base.setDependencies(
        dependencies(base.getDependencies(), pins, properties));
    // Management is created when absent, so with any pin the result always has a
    // dependencyManagement section.
    DependencyManagement management = base.getDependencyManagement();
    if (management == null) {
      management = new DependencyManagement();
    }
    List<Dependency> managed =
        dependencies(management.getDependencies(), pins, properties);
    Set<String> seen = new HashSet<>();
    for (Dependency dependency : managed) {
      seen.add(dependency.getManagementKey());
    }

    /* Add a managed entry for every pinned coordinate that is not already
       managed here. */
    for (String coordinate : new TreeSet<>(pins.stringPropertyNames())) {
      // Keys are visited in sorted order, so added entries come out in a stable order. Only the
      // first colon splits, so a:b:c gives artifact b:c. A key with no colon, or with a leading or
      // trailing colon, throws IllegalArgumentException.
      int separator = coordinate.indexOf(':');
      if (separator < 1 || separator == coordinate.length() - 1) {
        throw new IllegalArgumentException("maven-purifier: invalid Nix module coordinate " + coordinate);
      }
      Dependency missing = new Dependency();
      missing.setGroupId(coordinate.substring(0, separator));
      missing.setArtifactId(coordinate.substring(separator + 1));
      missing.setVersion(pins.getProperty(coordinate));
      // A pin adds an entry only when no managed dependency has the same management key. The new
      // entry has the default type and no classifier, so an existing entry of another type or with
      // a classifier does not block it.
      if (seen.add(missing.getManagementKey())) {
        managed.add(missing);
      }
    }
    management.setDependencies(managed);
    base.setDependencyManagement(management);
  }

  private static void build(BuildBase build, Properties pins,
      Properties properties) {
    if (build == null) {
      return;
    }
    List<Plugin> plugins = new ArrayList<>();
    for (Plugin source : build.getPlugins()) {
      Plugin plugin = source.clone();
      // A plugin without a groupId is looked up under Maven's default plugin group. Its own
      // dependencies are pinned too.
      String group = plugin.getGroupId() == null
          ? "org.apache.maven.plugins" : plugin.getGroupId();
      String pinned = version(pins, group, plugin.getArtifactId(),
          properties);
      if (pinned != null) {
        plugin.setVersion(pinned);
      }
      plugin.setDependencies(
          dependencies(plugin.getDependencies(), pins, properties));
      plugins.add(plugin);
    }
    // Maven 4's model skips setting a list equal to its own, and plugins compare by key alone, so
    // each plugin list is emptied before the pinned one is set.
    build.setPlugins(null);
    build.setPlugins(plugins);
    if (build.getPluginManagement() != null) {
      // Plugin management is pinned by running this method on a scratch BuildBase holding its
      // plugins. The scratch has no plugin management, so the recursion ends there. The result is
      // copied back with the same empty-then-set step.
      BuildBase scratch = new BuildBase();
      scratch.setPlugins(build.getPluginManagement().getPlugins());
      build(scratch, pins, properties);
      build.getPluginManagement().setPlugins(null);
      build.getPluginManagement().setPlugins(scratch.getPlugins());
    }
  }

  public static Model select(Model model, Properties pins,
      Properties inherited) {
    // With no pins, the same model instance is returned; otherwise every edit goes to a clone.
    if (pins.isEmpty()) {
      return model;
    }
    Model selected = model.clone();
    // Later putAll and setProperty calls override earlier ones, so the model's properties beat
    // inherited ones and the project.* entries beat both.
    Properties properties = new Properties();
    if (inherited != null) {
      properties.putAll(inherited);
    }
    properties.putAll(selected.getProperties());

    /* The raw child may omit its groupId and inherit the parent's. Expose it
       during selection so coordinates using ${project.groupId} expand. */
    String projectGroup = selected.getGroupId();
    if (projectGroup == null && selected.getParent() != null) {
      projectGroup = selected.getParent().getGroupId();
    }
    if (projectGroup != null) {
      properties.setProperty("project.groupId", projectGroup);
    }
    if (selected.getVersion() != null) {
      properties.setProperty("project.version", selected.getVersion());
    }
    // An unpinned parent is left exactly as read, including its relativePath.
    if (selected.getParent() != null) {
      Parent parent = selected.getParent().clone();
      String pinned = version(pins, parent.getGroupId(),
          parent.getArtifactId(), properties);
      if (pinned != null) {
        parent.setVersion(pinned);

        /* An empty relativePath makes Maven resolve the parent from the
           repository rather than from a local parent directory. */
        parent.setRelativePath("");
        selected.setParent(parent);
      }
    }
    base(selected, pins, properties);
    build(selected.getBuild(), pins, properties);
    List<Profile> profiles = new ArrayList<>();
    for (Profile source : selected.getProfiles()) {
      Profile profile = source.clone();
      // Each profile sees the model's properties overlaid by its own, without leaking them into
      // other profiles or the main model.
      Properties profileProperties = new Properties();
      profileProperties.putAll(properties);
      profileProperties.putAll(profile.getProperties());
      base(profile, pins, profileProperties);
      build(profile.getBuild(), pins, profileProperties);
      profiles.add(profile);
    }
    selected.setProfiles(profiles);
    return selected;
  }
}
