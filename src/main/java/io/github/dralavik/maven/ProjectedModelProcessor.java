/*
 * Parses POMs through Maven's injected reader for the older ModelProcessor contract, then returns
 * each model with pinned versions applied. Every read overload resolves the source file and its
 * pins through ProjectedVersions before selecting; a read with no pins returns the parsed model
 * unchanged. locatePom passes straight through to the injected locator.
 */
package io.github.dralavik.maven;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.model.Model;
import org.apache.maven.model.building.ModelProcessor;
import org.apache.maven.model.io.ModelReader;
import org.apache.maven.model.locator.ModelLocator;
import org.eclipse.sisu.Priority;
import org.eclipse.sisu.Typed;

/**
 * Model processor for org.apache.maven.model.building.ModelProcessor.
 * ProjectedModelProcessor4 provides the same selection for
 * org.apache.maven.api.services.model.ModelProcessor.
 */
@Named("purifier")
@Singleton
@Priority(1000)
@Typed(ModelProcessor.class)
public final class ProjectedModelProcessor implements ModelProcessor {
  @Inject private ModelReader reader;
  @Inject private ModelLocator locator;

  @Override
  public File locatePom(File project) {
    return locator.locatePom(project);
  }

  /**
   * An explicit file wins over a file-based ModelSource in options. With neither, forSource gets
   * null and no pins apply. No inherited properties are passed, so expansion uses only the model's
   * own properties and project coordinates.
   */
  private Model select(Model model, Map<String, ?> options, File explicit)
      throws IOException {
    File source = ProjectedVersions.source(options, explicit);
    Properties pins = ProjectedVersions.forSource(source);
    return ProjectedVersions.select(model, pins, null);
  }

  @Override
  public Model read(File input, Map<String, ?> options) throws IOException {
    return select(reader.read(input, options), options, input);
  }

  @Override
  public Model read(Reader input, Map<String, ?> options) throws IOException {
    return select(reader.read(input, options), options, null);
  }

  @Override
  public Model read(InputStream input, Map<String, ?> options)
      throws IOException {
    return select(reader.read(input, options), options, null);
  }
}
