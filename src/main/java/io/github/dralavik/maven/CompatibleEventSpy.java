package io.github.dralavik.maven;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;

/**
 * Loads the recording implementation only when the Maven core provides the
 * org.eclipse.aether resolver API; otherwise the spy stays inactive.
 */
@Named("maven-purifier")
@Singleton
public final class CompatibleEventSpy extends AbstractEventSpy {
    private EventSpy delegate;

    @Override
    public void init(Context context) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        try {
            // Class.forName with initialize=false only checks that the resolver class is visible
            // and runs none of its static initializers.
            Class.forName("org.eclipse.aether.RepositoryEvent", false, loader);
        } catch (ClassNotFoundException ignored) {
            // Resolver events are unavailable; no delegate is installed.
            return;
        }
        // The recording implementation is loaded by name, so this class never links to it
        // directly; this line runs only after the probe above succeeded.
        delegate = (EventSpy) Class.forName(
                        "io.github.dralavik.maven.RecordingEventSpy", true, loader)
                .getDeclaredConstructor().newInstance();
        delegate.init(context);
    }

    @Override
    public void onEvent(Object event) throws Exception {
        // The delegate stays null when the probe failed, so every event is dropped.
        if (delegate != null) {
            delegate.onEvent(event);
        }
    }

    @Override
    public void close() throws Exception {
        if (delegate != null) {
            delegate.close();
        }
    }
}
