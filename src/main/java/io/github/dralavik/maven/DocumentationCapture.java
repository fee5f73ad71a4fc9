/*
 * Records, as one JSON line per execution, the javadoc options used by documentation-generating
 * maven-javadoc-plugin executions. started runs as an execution begins: it filters by plugin
 * coordinates, goal and the skip parameter, resolves the options and stale-data files from the
 * execution's configuration, and returns an Invocation that snapshots the options file. After the
 * execution, Invocation.write emits the options file if it changed since the snapshot, otherwise
 * the stale-data file. projectKey and json build the fields of each line.
 */
package io.github.dralavik.maven;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.plugin.PluginParameterExpressionEvaluator;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Captures the options file written by the javadoc plugin for each
 * documentation-generating execution.
 */
final class DocumentationCapture {
    private DocumentationCapture() {
    }

    /** One candidate apidocs/options descriptor for a Javadoc execution. */
    static final class Invocation {
        final MavenProject project;
        final String execution;
        final File options;
        final File stale;
        final BasicFileAttributes before;
        final byte[] contents;

        Invocation(MavenProject project, String execution, File options, File stale)
                throws IOException {
            this.project = project;
            this.execution = execution;
            this.options = options;
            this.stale = stale;
            // The snapshot is taken before the plugin runs; a missing options file leaves both
            // before and contents null, so any file present afterwards counts as changed.
            this.before = options == null || !options.isFile() ? null
                    : Files.readAttributes(options.toPath(), BasicFileAttributes.class);
            this.contents = before == null ? null : Files.readAllBytes(options.toPath());
        }

        void write(Writer writer) throws IOException {
            if (options != null && options.isFile()) {
                BasicFileAttributes after = Files.readAttributes(
                        options.toPath(), BasicFileAttributes.class);
                byte[] current = Files.readAllBytes(options.toPath());
                // Any difference in modification time, size, file key or bytes means this
                // execution wrote the options file; when all match, the file is a leftover from an
                // earlier run, so the stale-data file is written instead.
                if (before == null
                        || !before.lastModifiedTime().equals(after.lastModifiedTime())
                        || before.size() != after.size()
                        || !Objects.equals(before.fileKey(), after.fileKey())
                        || !Arrays.equals(contents, current)) {
                    writeOptions(writer, project, execution, current);
                    return;
                }
            }
            DocumentationCapture.write(writer, project, execution, stale);
        }
    }

    /**
     * Returns the evaluated value of a named parameter from the execution's configuration, or null
     * when the configuration, the parameter or any expression is absent; the expression is
     * resolved against this event's session and execution.
     */
    private static Object value(ExecutionEvent event, String name) throws Exception {
        Xpp3Dom configuration = event.getMojoExecution().getConfiguration();
        Xpp3Dom parameter = configuration == null ? null : configuration.getChild(name);
        if (parameter == null) {
            return null;
        }
        String expression = parameter.getValue();
        if (expression == null || expression.isEmpty()) {
            // Fall back to the declared default-value.
            expression = parameter.getAttribute("default-value");
        }
        return expression == null ? null : new PluginParameterExpressionEvaluator(
                event.getSession(), event.getMojoExecution()).evaluate(expression);
    }

    private static File file(ExecutionEvent event, Object value) {
        if (value == null) {
            return null;
        }
        File file = value instanceof File ? (File) value : new File(String.valueOf(value));
        // Relative paths resolve against the project base directory, so target/site becomes
        // <basedir>/target/site.
        return file.isAbsolute() ? file : new File(event.getProject().getBasedir(), file.toString());
    }

    static Invocation started(ExecutionEvent event) throws Exception {
        if (event.getMojoExecution() == null || event.getProject() == null
                || !"org.apache.maven.plugins".equals(event.getMojoExecution().getGroupId())
                || !"maven-javadoc-plugin".equals(event.getMojoExecution().getArtifactId())) {
            return null;
        }
        String goal = event.getMojoExecution().getGoal();
        if (!Arrays.asList("javadoc", "javadoc-no-fork", "jar", "jar-no-fork",
                "aggregate", "aggregate-no-fork", "aggregate-jar", "aggregate-jar-no-fork",
                "test-javadoc", "test-javadoc-no-fork", "test-jar", "test-jar-no-fork",
                "test-aggregate", "test-aggregate-no-fork", "test-aggregate-jar",
                "test-aggregate-jar-no-fork").contains(goal)) {
            return null; // Only documentation-generating goals are captured.
        }
        // An absent skip parameter yields null, which String.valueOf turns into "null" and
        // parseBoolean into false, so the execution is still captured.
        if (Boolean.parseBoolean(String.valueOf(value(event, "skip")))) {
            return null;
        }
        File outputDirectory = file(event, value(event, "outputDirectory"));
        // Test goals read testapidocs/options, others apidocs/options, under the output directory;
        // without an output directory options is null and only the stale-data file can be written.
        File options = outputDirectory == null ? null
                : new File(outputDirectory, (goal.startsWith("test-") ? "test" : "")
                        + "apidocs/options");
        File stale = file(event, value(event, "staleDataPath"));
        if (stale == null) {
            stale = new File(event.getProject().getBuild().getDirectory(),
                    "maven-javadoc-plugin-stale-data.txt");
        }
        return new Invocation(event.getProject(), event.getMojoExecution().getExecutionId(),
                options, stale);
    }

    /** Project key relative to maven-purifier.root rather than an absolute path. */
    static String projectKey(MavenProject project) {
        // With maven-purifier.root unset the root is the project's own base directory, giving the
        // key "."; with root /r and base directory /r/mod/a the key is mod/a, always with forward
        // slashes.
        String root = System.getProperty("maven-purifier.root", project.getBasedir().getAbsolutePath());
        Path relative = Paths
                .get(root).toAbsolutePath()
                .normalize().relativize(project.getBasedir().toPath().toAbsolutePath()
                        .normalize());
        String key = relative.toString().replace(File.separatorChar, '/');
        return key.isEmpty() ? "." : key;
    }

    static String json(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '\\' || character == '"') {
                result.append('\\').append(character);
            } else if (character < 0x20) {
                result.append(String.format("\\u%04x", (int) character));
            } else {
                result.append(character);
            }
        }
        return result.append('"').toString();
    }

    static void write(Writer writer, MavenProject project, String execution, File stale)
            throws IOException {
        // Without a stale-data file nothing is written for this execution.
        if (!stale.isFile()) {
            return;
        }
        writeOptions(writer, project, execution, Files.readAllBytes(stale.toPath()));
    }

    private static void writeOptions(Writer writer, MavenProject project,
            String execution, byte[] bytes) throws IOException {
        // The bytes are decoded as UTF-8, and the writer is flushed after each line so every
        // record is handed on as soon as it is complete.
        String options = new String(bytes, StandardCharsets.UTF_8);
        writer.write("{\"event\":\"javadoc\",\"project\":"
                + json(projectKey(project)) + ",\"execution\":" + json(execution)
                + ",\"options\":" + json(options) + "}\n");
        writer.flush();
    }
}
