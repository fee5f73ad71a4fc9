/*
 * Applies the same version pinning to Maven 4's ModelProcessor service by wrapping a
 * DefaultModelProcessor built from the injected XML factory and parsers. read parses through that
 * delegate, then wraps the Maven 4 model in the Maven 3 model type so ProjectedVersions.select can
 * rewrite it, and unwraps the result with getDelegate.
 */
package io.github.dralavik.maven;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.apache.maven.api.annotations.Nullable;
import org.apache.maven.api.di.Inject;
import org.apache.maven.api.di.Named;
import org.apache.maven.api.di.Priority;
import org.apache.maven.api.di.Singleton;
import org.apache.maven.api.di.Typed;
import org.apache.maven.api.model.Model;
import org.apache.maven.api.services.model.ModelProcessor;
import org.apache.maven.api.services.xml.ModelXmlFactory;
import org.apache.maven.api.services.xml.XmlReaderRequest;
import org.apache.maven.api.spi.ModelParser;
import org.apache.maven.impl.model.DefaultModelProcessor;

@Named("purifier")
@Singleton
@Priority(1000)
@Typed(ModelProcessor.class)
public final class ProjectedModelProcessor4 implements ModelProcessor {
  private final ModelProcessor delegate;

  @Inject
  public ProjectedModelProcessor4(ModelXmlFactory factory,
      @Nullable Map<String, ModelParser> parsers) {
    delegate = new DefaultModelProcessor(factory, parsers);
  }

  @Override
  public Path locateExistingPom(Path project) {
    return delegate.locateExistingPom(project);
  }

  @Override
  public Model read(XmlReaderRequest request) throws IOException {
    Model model = delegate.read(request);
    // The request path is preferred, with the parsed model's POM file as fallback. With neither,
    // forSource receives null and the model comes back without pins.
    Path source =
        request.getPath() != null ? request.getPath() : model.getPomFile();
    return ProjectedVersions.select(new org.apache.maven.model.Model(model),
            ProjectedVersions.forSource(
                source == null ? null : source.toFile()),
            null)
        .getDelegate();
  }
}
