/*
 * Pins versions in each project of the session after Maven has read them, using pin properties
 * that ProjectedVersions finds for the project's POM file. Projects without pins are skipped. For
 * the rest, both the original model and the effective model are replaced; the effective model is
 * set through a declared setter reached by reflection. The rewritten original model is then
 * written to .maven-purifier/project-pom.xml and made the project's POM file, through setPomFile
 * where that method exists, or else through a copy at .maven-purifier-pom.xml and setFile.
 */
package io.github.dralavik.maven;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.apache.maven.project.MavenProject;

@Named("purifier-project-inputs")
@Singleton
public final class ProjectedLifecycleParticipant
    extends AbstractMavenLifecycleParticipant {
  @Override
  public void afterProjectsRead(MavenSession session)
      throws MavenExecutionException {
    for (MavenProject project : session.getProjects()) {
      try {
        Properties pins = ProjectedVersions.forSource(project.getFile());
        if (pins.isEmpty()) {
          continue;
        }
        // The project's properties are passed as inherited values so that ${...} coordinates in
        // the raw model expand before lookup.
        Model model = ProjectedVersions.select(
            project.getOriginalModel(), pins, project.getProperties());
        project.setOriginalModel(model);
        try {
          // getDeclaredMethod can find setModel even when it is not public. Any reflective failure
          // becomes an IOException, which the outer catch wraps in a MavenExecutionException that
          // stops the build.
          Method setModel = MavenProject.class.getDeclaredMethod("setModel",
              Model.class);
          setModel.setAccessible(true);
          setModel.invoke(project, ProjectedVersions.select(
              project.getModel(), pins, project.getProperties()));
        } catch (ReflectiveOperationException error) {
          throw new IOException(
              "cannot apply selected dependency model", error);
        }
        File viewDirectory =
            new File(project.getBasedir(), ".maven-purifier");
        if (!viewDirectory.isDirectory() && !viewDirectory.mkdirs()) {
          throw new IOException("cannot create " + viewDirectory);
        }
        File view = new File(viewDirectory, "project-pom.xml");
        try (Writer writer = Files.newBufferedWriter(
            view.toPath(), StandardCharsets.UTF_8)) {
          new MavenXpp3Writer().write(writer, model);
        }
        try {
          Method setPomFile =
              MavenProject.class.getMethod("setPomFile", File.class);
          setPomFile.invoke(project, view);
        } catch (NoSuchMethodException older) {
          File compatibility =
              new File(project.getBasedir(), ".maven-purifier-pom.xml");
          Files.copy(view.toPath(), compatibility.toPath(),
              StandardCopyOption.REPLACE_EXISTING);
          project.setFile(compatibility);
        } catch (ReflectiveOperationException error) {
          throw new IOException("cannot select publication POM", error);
        }
      } catch (IOException error) {
        throw new MavenExecutionException(
            "maven-purifier: cannot apply Nix project inputs", error);
      }
    }
  }
}
