package com.valrenia.tools.mojo.artifactgenerator;

import java.nio.file.Path;

/**
 * Output of a generator. The caller chooses the root directory, and the artifact picks its own
 * place below it.
 */
public interface WritableArtifact {

    /**
     * Writes the artifact to the specified rootOutputDir.
     *
     * @param rootOutputDir The rootOutputDir directory in which to write the artifact.
     */
    void write(Path rootOutputDir);
}
