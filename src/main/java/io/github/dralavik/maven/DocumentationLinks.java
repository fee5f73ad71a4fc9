/*
 * Rewrites each reactor project's maven-javadoc-plugin execution configuration, in memory, from
 * the index at downloads/javadoc/index.xml in the local repository. apply parses the index and
 * matches its project elements to projects by projectKey. For each execution element it verifies
 * the SHA-256 of every listed element-list or package-list file and maps each link URL to its
 * canonical directory. It then finds or creates the javadoc build plugin and the execution with
 * that id and builds a merged configuration copy. replaceLinks drops matching links entries and
 * points offlineLinks at the verified directories; any mismatch or unsupported entry aborts with
 * an IOException.
 */
package io.github.dralavik.maven;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Replaces the javadoc plugin's documentation links with offline links to
 * locked, checksum-verified documentation metadata in the local repository.
 */
final class DocumentationLinks {
    private DocumentationLinks() {
    }

    private static String base(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String expand(String value, MavenProject project) {
        String result = value;
        // Repeat substitution to resolve nested property references, at most ten passes.
        for (int index = 0; index < 10; index++) {
            String previous = result;
            for (String name : project.getProperties().stringPropertyNames()) {
                result = result.replace("${" + name + "}",
                        project.getProperties().getProperty(name));
            }
            // Stops once a pass changes nothing; a chain such as ${a} to ${b} to a plain value
            // settles after two changing passes and one unchanged pass, and references to unknown
            // properties stay literal.
            if (previous.equals(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the named child, adding an empty one first when absent, so callers can set values on
     * the result without a null check.
     */
    private static Xpp3Dom child(Xpp3Dom parent, String name) {
        Xpp3Dom result = parent.getChild(name);
        if (result == null) {
            result = new Xpp3Dom(name);
            parent.addChild(result);
        }
        return result;
    }

    /**
     * Returns the first javadoc plugin entry under plugin management, or null when there is none.
     */
    private static Plugin managedPlugin(MavenProject project) {
        if (project.getPluginManagement() != null) {
            for (Plugin candidate : project.getPluginManagement().getPlugins()) {
                if ("maven-javadoc-plugin".equals(candidate.getArtifactId())
                        && "org.apache.maven.plugins".equals(candidate.getGroupId())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static Plugin javadocPlugin(MavenProject project) {
        for (Plugin plugin : project.getBuildPlugins()) {
            if ("maven-javadoc-plugin".equals(plugin.getArtifactId())
                    && "org.apache.maven.plugins".equals(plugin.getGroupId())) {
                return plugin;
            }
        }
        // Add a build plugin copied from plugin management, without its executions.
        Plugin managed = managedPlugin(project);
        // The managed copy keeps its version and plugin-level configuration, while clearing
        // executions leaves only those apply adds; the two flushes drop cached lookups that these
        // changes made stale.
        Plugin plugin = managed == null ? new Plugin() : managed.clone();
        plugin.setGroupId("org.apache.maven.plugins");
        plugin.setArtifactId("maven-javadoc-plugin");
        plugin.getExecutions().clear();
        plugin.flushExecutionMap();
        project.getBuild().addPlugin(plugin);
        project.getBuild().flushPluginMap();
        return plugin;
    }

    private static void replaceLinks(Xpp3Dom configuration, MavenProject project,
            Map<String, String> paths) {
        Xpp3Dom links = configuration.getChild("links");
        if (links != null) {
            // Walks backwards so removing a child by index does not shift the children still to be
            // visited.
            for (int index = links.getChildCount() - 1; index >= 0; index--) {
                String value = links.getChild(index).getValue();
                // A link is removed when its property-expanded, slash-trimmed value is one of the
                // locked URLs; other links remain.
                if (value != null && paths.containsKey(base(expand(value, project)))) {
                    links.removeChild(index);
                }
            }
            // combine.self=override makes this element replace, rather than merge with, a links
            // element from other configuration when Maven merges configurations.
            links.setAttribute("combine.self", "override");
        }
        Xpp3Dom offline = child(configuration, "offlineLinks");
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            Xpp3Dom selected = null;
            // The loop does not stop at a match, so when several offlineLink entries share the URL
            // the last one gets the location; with none, a new entry is added.
            for (Xpp3Dom candidate : offline.getChildren("offlineLink")) {
                Xpp3Dom url = candidate.getChild("url");
                if (url != null && entry.getKey().equals(base(expand(url.getValue(), project)))) {
                    selected = candidate;
                }
            }
            if (selected == null) {
                selected = new Xpp3Dom("offlineLink");
                child(selected, "url").setValue(entry.getKey());
                offline.addChild(selected);
            }
            child(selected, "location").setValue(entry.getValue());
        }
        // Marked override like links, so these offline links are used as they stand.
        offline.setAttribute("combine.self", "override");
    }

    /** Applies the locked documentation index to each project's javadoc configuration, in memory. */
    static void apply(MavenSession session) throws Exception {
        // Without a local repository path or an index file, apply returns without changing any
        // project.
        File repository = session.getRequest().getLocalRepositoryPath();
        if (repository == null) {
            return;
        }
        File index = new File(repository, "downloads/javadoc/index.xml");
        if (!index.isFile()) {
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Disallowing DOCTYPE declarations makes the parser reject any index that declares one.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(index).getDocumentElement();
        // Only a javadoc root element with version 1 is accepted.
        if (!"javadoc".equals(root.getTagName()) || !"1".equals(root.getAttribute("version"))) {
            throw new IOException("unsupported locked documentation index");
        }
        for (MavenProject project : session.getProjects()) {
            String projectId = DocumentationCapture.projectKey(project);
            // Every project element whose id equals the project key is applied; elements with
            // other ids and non-element nodes are skipped.
            for (Node projectNode = root.getFirstChild(); projectNode != null; projectNode = projectNode.getNextSibling()) {
                if (!(projectNode instanceof Element) || !"project".equals(projectNode.getNodeName())) {
                    continue;
                }
                Element item = (Element) projectNode;
                if (!projectId.equals(item.getAttribute("id"))) {
                    continue;
                }
                for (Node executionNode = item.getFirstChild(); executionNode != null; executionNode = executionNode.getNextSibling()) {
                    if (!(executionNode instanceof Element)
                            || !"execution".equals(executionNode.getNodeName())) {
                        continue;
                    }
                    Element execution = (Element) executionNode;
                    // The map keeps the index's link order; a repeated URL keeps its first
                    // position but takes the later directory.
                    Map<String, String> paths = new LinkedHashMap<String, String>();
                    for (Node linkNode = execution.getFirstChild(); linkNode != null; linkNode = linkNode.getNextSibling()) {
                        if (!(linkNode instanceof Element) || !"link".equals(linkNode.getNodeName())) {
                            continue;
                        }
                        Element link = (Element) linkNode;
                        // The directory attribute is resolved against the repository and
                        // canonicalized, so a value such as ../other lands outside the repository
                        // and fails the check below.
                        File directory = new File(repository, link.getAttribute("directory"))
                                .getCanonicalFile();
                        // Reject directories outside the local repository before reading metadata files.
                        if (!directory.toPath().startsWith(repository.getCanonicalFile().toPath())) {
                            throw new IOException("locked documentation directory escapes the repository");
                        }
                        int checked = 0;
                        for (Node sourceNode = link.getFirstChild(); sourceNode != null; sourceNode = sourceNode.getNextSibling()) {
                            if (!(sourceNode instanceof Element)
                                    || !"source".equals(sourceNode.getNodeName())) {
                                continue;
                            }
                            Element source = (Element) sourceNode;
                            String name = source.getAttribute("name");
                            if (!"element-list".equals(name) && !"package-list".equals(name)) {
                                throw new IOException("unsupported locked documentation metadata file");
                            }
                            byte[] bytes = Files.readAllBytes(new File(directory, name).toPath());
                            StringBuilder digest = new StringBuilder();
                            // The digest is lowercase hex, two digits per byte via value & 0xff,
                            // and must equal the sha256 attribute exactly, so an uppercase
                            // attribute also fails.
                            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                                digest.append(String.format("%02x", value & 0xff));
                            }
                            if (!digest.toString().equals(source.getAttribute("sha256"))) {
                                throw new IOException("locked documentation metadata changed: "
                                        + link.getAttribute("url"));
                            }
                            checked++;
                        }
                        // A link with no source children would pass unverified, so at least one
                        // checked metadata file is required.
                        if (checked == 0) {
                            throw new IOException("locked documentation metadata is absent");
                        }
                        // The key is the slash-trimmed URL, matching how replaceLinks compares
                        // configured links.
                        paths.put(base(link.getAttribute("url")), directory.getAbsolutePath());
                    }
                    Plugin plugin = javadocPlugin(project);
                    PluginExecution selected = null;
                    // When several executions share the id, the last one is used.
                    for (PluginExecution candidate : plugin.getExecutions()) {
                        if (execution.getAttribute("id").equals(candidate.getId())) {
                            selected = candidate;
                        }
                    }
                    if (selected == null) {
                        // Create the execution, copying configuration from a managed
                        // execution with the same id.
                        selected = new PluginExecution();
                        selected.setId(execution.getAttribute("id"));
                        Plugin managed = managedPlugin(project);
                        if (managed != null) {
                            for (PluginExecution candidate : managed.getExecutions()) {
                                if (selected.getId().equals(candidate.getId())
                                        && candidate.getConfiguration() instanceof Xpp3Dom) {
                                    // The managed configuration is copied with the Xpp3Dom copy
                                    // constructor, so later edits do not reach the managed plugin.
                                    selected.setConfiguration(new Xpp3Dom(
                                            (Xpp3Dom) candidate.getConfiguration()));
                                }
                            }
                        }
                        plugin.addExecution(selected);
                    }
                    // Works on a copy: the execution's own configuration dominates and
                    // plugin-level configuration fills in missing values through mergeXpp3Dom, so
                    // inherited links entries are present for replaceLinks to filter.
                    Xpp3Dom configuration = selected.getConfiguration() instanceof Xpp3Dom
                            ? new Xpp3Dom((Xpp3Dom) selected.getConfiguration())
                            : new Xpp3Dom("configuration");
                    if (plugin.getConfiguration() instanceof Xpp3Dom) {
                        configuration = Xpp3Dom.mergeXpp3Dom(configuration,
                                new Xpp3Dom((Xpp3Dom) plugin.getConfiguration()));
                    }
                    replaceLinks(configuration, project, paths);
                    selected.setConfiguration(configuration);
                    // Flushed because an execution may have been added, and the plugin's cached
                    // execution lookup would otherwise miss it.
                    plugin.flushExecutionMap();
                }
            }
        }
    }
}
