package io.github.dralavik.maven;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;

/**
 * Applies locked documentation metadata and, when maven-purifier.replay is set,
 * clears the request's offline flag while requiring the repository session to
 * stay offline.
 */
@Named("purifier-locked-replay")
@Singleton
public final class LockedReplayParticipant extends AbstractMavenLifecycleParticipant {
    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        try {
            // Locked documentation links are applied on every build, before the replay check, and
            // any failure stops the build.
            DocumentationLinks.apply(session);
        } catch (Exception error) {
            throw new MavenExecutionException(
                    "maven-purifier: cannot apply locked documentation metadata", error);
        }
        // Replay runs only when maven-purifier.replay is "true", in any letter case.
        if (!Boolean.parseBoolean(System.getProperty("maven-purifier.replay"))) {
            return;
        }
        try {
            // The repository session is reached through reflection; unless isOffline returns TRUE,
            // the build stops before the request flag is changed.
            Object repositorySession = MavenSession.class
                    .getMethod("getRepositorySession").invoke(session);
            if (!Boolean.TRUE.equals(repositorySession.getClass().getMethod("isOffline")
                    .invoke(repositorySession))) {
                throw new IllegalStateException("the locked repository session must remain offline");
            }
            // Only the request flag is cleared; the repository session checked above stays offline.
            session.getRequest().setOffline(false);
        } catch (Exception error) {
            throw new MavenExecutionException("maven-purifier: cannot enable locked goal replay", error);
        }
    }
}
