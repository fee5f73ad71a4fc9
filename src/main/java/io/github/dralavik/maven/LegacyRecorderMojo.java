/*
 * Writes JSON lines describing repositories, optional runtime dependencies and installed artifacts
 * to the file named by MAVEN_PURIFIER_RECORD. execute picks the output file through recordFile and
 * the project list through perProject. For each project it writes repository records, runtime
 * records when MAVEN_PURIFIER_CAPTURE_RUNTIME is 1, and install records for the POM, the main
 * artifact and attached artifacts. runtime and installed write entries only for files that exist
 * in the local repository.
 */
package io.github.dralavik.maven;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Records the reactor's repositories, runtime dependencies and installed
 * artifacts as JSON lines in the file named by MAVEN_PURIFIER_RECORD.
 */
@Mojo(name = "record", aggregator = true, requiresDependencyResolution = ResolutionScope.RUNTIME)
public final class LegacyRecorderMojo extends AbstractMojo {
    @Parameter(defaultValue = "${reactorProjects}", readonly = true)
    private List<MavenProject> projects;
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;
    @Parameter(defaultValue = "${localRepository}", readonly = true)
    private ArtifactRepository localRepository;
    /**
     * When true, only the current project is recorded, into its own new file; when false, the
     * whole reactor is appended to the shared record file.
     */
    @Parameter(property = "maven-purifier.perProject", defaultValue = "false")
    private boolean perProject;

    @Override
    public void execute() throws MojoExecutionException {
        String recordPath = System.getenv("MAVEN_PURIFIER_RECORD");
        if (recordPath == null) {
            throw new MojoExecutionException("MAVEN_PURIFIER_RECORD is unset");
        }
        if (perProject && project == null) {
            throw new MojoExecutionException("The Maven project is unavailable");
        }
        // Per-project output opens the file recordFile has just created, so WRITE without CREATE
        // suffices; shared output is created if needed and appended to, keeping lines from earlier
        // runs.
        StandardOpenOption[] options = perProject
                ? new StandardOpenOption[] {StandardOpenOption.WRITE}
                : new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.APPEND};
        try {
            try (Writer writer = Files.newBufferedWriter(
                    recordFile(Paths.get(recordPath), perProject),
                    StandardCharsets.UTF_8, options)) {
                // Per-project records cover only the current project; otherwise the
                // whole reactor is recorded.
                List<MavenProject> recordedProjects = perProject ? null : projects;
                // An absent or empty reactor list falls back to the current project alone.
                if (recordedProjects == null || recordedProjects.isEmpty()) {
                    recordedProjects = new ArrayList<MavenProject>();
                    recordedProjects.add(project);
                }
                for (MavenProject item : recordedProjects) {
                    for (ArtifactRepository repository : item.getRemoteArtifactRepositories()) {
                        repository(writer, repository);
                    }
                    for (ArtifactRepository repository : item.getPluginArtifactRepositories()) {
                        repository(writer, repository);
                    }
                    if ("1".equals(System.getenv("MAVEN_PURIFIER_CAPTURE_RUNTIME"))) {
                        runtime(writer, item);
                    }
                    // The POM is recorded with an empty classifier; the main artifact is added
                    // only for non-pom packaging, using its classifier and handler extension.
                    installed(writer, item, "", "pom");
                    if (!"pom".equals(item.getPackaging())) {
                        Artifact artifact = item.getArtifact();
                        installed(writer, item, artifact.getClassifier(),
                                artifact.getArtifactHandler().getExtension());
                    }
                    for (Artifact artifact : item.getAttachedArtifacts()) {
                        installed(writer, item, artifact.getClassifier(),
                                artifact.getArtifactHandler().getExtension());
                    }
                }
            }
        } catch (IOException error) {
            throw new MojoExecutionException("Cannot record the legacy Maven reactor", error);
        }
    }

    /**
     * Returns the target itself, or for per-project records a new temporary file
     * in the target's ".parts/build" sibling directory.
     */
    static Path recordFile(Path target, boolean perProject) throws IOException {
        if (!perProject) {
            return target;
        }
        // For target /tmp/record.jsonl this creates /tmp/record.jsonl.parts/build and returns a
        // new, uniquely named record-….jsonl file inside it.
        Path directory = target.resolveSibling(target.getFileName() + ".parts").resolve("build");
        Files.createDirectories(directory);
        return Files.createTempFile(directory, "record-", ".jsonl");
    }

    private void runtime(Writer writer, MavenProject item) throws IOException {
        if (item.getArtifacts() == null) {
            return;
        }
        for (Artifact dependency : item.getArtifacts()) {
            String scope = dependency.getScope();
            // Only compile and runtime scoped dependencies are recorded; others, and those whose
            // file is not in the local repository, are skipped.
            if (!"compile".equals(scope) && !"runtime".equals(scope)) {
                continue;
            }
            File file = new File(localRepository.getBasedir(), localRepository.pathOf(dependency));
            if (!file.isFile()) {
                continue;
            }
            writer.write("{\"event\":\"runtime\",\"projectGroupId\":" + json(item.getGroupId())
                    + ",\"projectArtifactId\":" + json(item.getArtifactId())
                    + ",\"groupId\":" + json(dependency.getGroupId())
                    + ",\"artifactId\":" + json(dependency.getArtifactId())
                    + ",\"version\":" + json(dependency.getVersion())
                    + ",\"file\":" + json(file.getAbsolutePath()) + "}\n");
        }
    }

    private static void repository(Writer writer, ArtifactRepository repository)
            throws IOException {
        writer.write("{\"event\":\"repository\",\"repository\":" + json(repository.getId())
                + ",\"repositoryUrl\":" + json(repository.getUrl()) + "}\n");
    }

    private void installed(Writer writer, MavenProject item, String classifier,
            String extension) throws IOException {
        String actualClassifier = classifier == null ? "" : classifier;
        // Mirrors the local repository layout: com.example:app:1.0 with classifier sources and
        // extension jar maps to com/example/app/1.0/app-1.0-sources.jar; an empty classifier omits
        // the -classifier part.
        String filename = item.getArtifactId() + "-" + item.getVersion()
                + (actualClassifier.isEmpty() ? "" : "-" + actualClassifier)
                + "." + extension;
        File file = new File(localRepository.getBasedir(), item.getGroupId().replace('.', '/')
                + "/" + item.getArtifactId() + "/" + item.getVersion() + "/" + filename);
        // An artifact that is not present in the local repository produces no line.
        if (!file.isFile()) {
            return;
        }
        writer.write("{\"event\":\"install\",\"groupId\":" + json(item.getGroupId())
                + ",\"artifactId\":" + json(item.getArtifactId())
                + ",\"version\":" + json(item.getVersion())
                + ",\"classifier\":" + json(actualClassifier)
                + ",\"extension\":" + json(extension)
                + ",\"file\":" + json(file.getAbsolutePath()) + "}\n");
    }

    private static String json(String value) {
        // Backslashes are escaped first so the backslashes added for quotes, newline, carriage
        // return and tab are not doubled.
        return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t") + "\"";
    }
}
