/*
 * Runs one code-generation step for a set of NPL sources. It first honours the skip flag, then
 * checks that the source directory exists and that the output directory exists or can be created.
 * It then compiles the sources through MojoSourceLoader, takes the user-defined prototypes keyed
 * by source URL, passes them to the ArtifactGenerator and has each returned artifact write itself
 * under the output directory. A CompileException is logged with its description and rethrown,
 * while an IOException becomes a MojoExecutionException.
 */
package com.valrenia.tools.mojo.artifactgenerator;

import com.google.common.collect.Multimap;
import com.valrenia.npl.lang.CompileException;
import com.valrenia.npl.lang.Proto;
import com.valrenia.npl.lang.Type;
import com.valrenia.tools.mojo.compiler.MojoSourceLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;

public class GeneratingMojoExecutor {
    private final String mojoName;
    private final Log log;
    private final File sources;
    private final File outputDirectory;
    private final boolean skip;
    private final String tag;
    private final String nplContribPath;
    private final ArtifactGenerator generator;

    public GeneratingMojoExecutor(
            final String mojoName, final Log log,
            final File sources,
            final ArtifactGenerator generator,
            final File outputDirectory,
            final String tag,
            final String nplContribPath,
            final boolean skip
    ) {
        this.mojoName = mojoName;
        this.log = log;
        this.sources = sources;
        this.generator = generator;
        this.outputDirectory = outputDirectory;
        this.skip = skip;
        this.tag = tag;
        this.nplContribPath = nplContribPath;
    }

    /**
     * The skip check comes first, so a skipped run neither validates the source directory nor
     * creates the output directory.
     */
    public void execute() throws MojoExecutionException {
        if (skip) {
            log.warn("Skipping " + mojoName + " for " + sources);
            return;
        }
        log.info("Looking for NPL files in " + sources);
        if (!sources.isDirectory()) {
            throw new MojoExecutionException("Not a directory: " + sources);
        }
        // mkdirs runs only when the directory is missing, and a false return fails the build
        // before any artifact tries to write into a path that does not exist.
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            throw new MojoExecutionException("Did not create " + outputDirectory);
        }
        try {
            // The timing covers compilation, generation and writing, but not the directory checks
            // above.
            final var start = System.nanoTime();

            generate();

            log.info("Code generated in " + outputDirectory);
            // toMillis truncates, so an elapsed 1,500,900,000 ns is reported as 1500 ms.
            final var durationInMs = Duration.ofNanos(System.nanoTime() - start).toMillis();
            log.info("Completed " + mojoName + " in " + durationInMs  + " ms");
        } catch (CompileException e) {
            log.error(e.getDescription());
            throw e;
        } catch (IOException e) {
            throw new MojoExecutionException("Unexpected Exception", e);
        }
    }

    private void generate() throws IOException {
        final var prototypes = userDefinedPrototypes();
        final var files = generator.generate(prototypes);

        // Every artifact receives the same root path and picks its own location below it, and the
        // artifacts are written in the collection's iteration order.
        files.forEach(e -> e.write(outputDirectory.toPath()));
    }

    private Multimap<URL, Proto<Type>> userDefinedPrototypes() throws IOException {
        // The compile result passes through throwOnError before its prototypes are read, and only
        // the user-defined map keyed by source URL reaches the generator.
        return MojoSourceLoader.INSTANCE.compileSources(sources, tag, nplContribPath).throwOnError().getPrototypes().getUserDefinedMap();
    }
}
