/*
 * Sets project.build.outputTimestamp to a fixed default in the project model when no user, system
 * or project property defines it. execute checks the injected session and project, reads system
 * properties, then passes all three property sets to applyDefault. applyDefault is static and does
 * the check and the change by itself.
 */
package io.github.dralavik.maven;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Defaults an unset project.build.outputTimestamp in the project model.
 */
@Mojo(name = "default-timestamp")
public final class DefaultTimestampMojo extends AbstractMojo {
    static final String PROPERTY = "project.build.outputTimestamp";
    static final String DEFAULT = "1980-01-01T00:00:02Z";
    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    @Override
    public void execute() throws MojoExecutionException {
        if (session == null) {
            throw new MojoExecutionException("The Maven session is unavailable");
        }
        Properties systemProperties;
        try {
            // getSystemProperties is looked up by reflection so the mojo still runs against a
            // MavenSession without it; in that case NoSuchMethodException selects
            // getExecutionProperties instead.
            systemProperties = (Properties) session.getClass()
                    .getMethod("getSystemProperties").invoke(session);
        } catch (NoSuchMethodException missing) {
            systemProperties = session.getExecutionProperties();
        } catch (IllegalAccessException | InvocationTargetException error) {
            throw new MojoExecutionException("Cannot read Maven system properties", error);
        }
        if (project == null) {
            throw new MojoExecutionException("The Maven project is unavailable");
        }
        applyDefault(project, session.getUserProperties(), systemProperties);
    }

    /**
     * True when the key is set directly or reachable through the Properties defaults chain, which
     * getProperty consults but containsKey does not; a null set counts as absent.
     */
    static boolean present(Properties properties) {
        return properties != null && (properties.containsKey(PROPERTY)
                || properties.getProperty(PROPERTY) != null);
    }

    static boolean applyDefault(MavenProject project, Properties userProperties,
            Properties systemProperties) throws MojoExecutionException {
        Properties projectProperties = project.getProperties();
        if (!present(userProperties) && !present(systemProperties)
                && !present(projectProperties)) {
            // When the model and the original model are the same object, changing one would change
            // the other, so the mojo stops instead.
            if (project.getModel() == project.getOriginalModel()) {
                throw new MojoExecutionException(
                        "Cannot default a timestamp on an aliased original Maven model");
            }
            // The default goes into a cloned Properties set that replaces the model's properties,
            // leaving the earlier Properties object unmodified; only this path returns true.
            Properties defaulted = (Properties) projectProperties.clone();
            defaulted.setProperty(PROPERTY, DEFAULT);
            project.getModel().setProperties(defaulted);
            return true;
        }
        return false;
    }
}
