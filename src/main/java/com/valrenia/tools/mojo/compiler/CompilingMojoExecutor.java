/*
 * Compiles every file with the configured extension found recursively under a source directory and
 * an optional dependency directory, and fails the build when compilation reports errors. The
 * static execute binds an extension and a log to a new instance. The instance's execute validates
 * the source directory, times compile and turns an error result into MojoFailureException. compile
 * gathers Source objects through collect, adds the optional optimisation flag, logs every error
 * and warning, and returns a Result.
 */
package com.valrenia.tools.mojo.compiler;

import com.valrenia.npl.lang.CompileFailure;
import com.valrenia.npl.lang.CompileWarningException;
import com.valrenia.npl.lang.CompilerFlag;
import com.valrenia.npl.lang.Source;

import java.io.File;
import java.net.MalformedURLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

public class CompilingMojoExecutor {
    private final String extension;
    private final Log log;

    /**
     * The constructor is private, so instances are created only through the static execute.
     */
    private CompilingMojoExecutor(final String extension, final Log log) {
        this.extension = extension;
        this.log = log;
    }

    public void execute(final File sources, final File sourceDependencies, String tag, boolean enableCompilerOptimisations, String nplContribPath) throws MojoExecutionException, MojoFailureException {
        log.info("Looking for NPL files in " + sources);
        // Only the main source directory is checked here, because the dependency directory may be
        // null and collect treats an unreadable directory as empty.
        if (!sources.isDirectory()) throw new MojoExecutionException("Not a directory: " + sources);
        final var start = System.nanoTime();

        final Result result;
        try {
            result = compile(sources, sourceDependencies, tag, enableCompilerOptimisations, nplContribPath);
        } catch (MalformedURLException e) {
            // A MalformedURLException comes from turning file paths into URLs, so it is reported
            // as a setup error rather than as a compile failure.
            throw new MojoExecutionException("Unexpected Exception", e);
        }
        final var duration = Duration.ofNanos(System.nanoTime() - start).toMillis();
        log.info("Completed compilation for " + result.numberOfFiles() + " files in " + duration + " ms");

        // The timing and file count are logged before this check, so they appear even when the
        // build fails.
        if (result.hasErrors()) {
            throw new MojoFailureException("Compilation failed with errors");
        }
    }

    private void collect(final File inputDirectory, final List<Source> sources) throws MalformedURLException {
        // list returns null when the path is not a readable directory, so such a directory adds no
        // sources instead of throwing.
        String[] fileNames = inputDirectory.list();
        if (fileNames == null) return;
        for (var name : fileNames) {
            var file = new File(inputDirectory, name);
            if (file.isDirectory()) {
                log.debug("Entering " + file);
                collect(file, sources);
            } else if (file.getName().endsWith("." + this.extension)) {
                log.debug("Compiling " + file);
                sources.add(Source.Companion.create(file.toURI().toURL()));
            }
        }
    }

    private Result compile(final File inputDirectory, final File dependencySources, String tag, boolean enableCompilerOptimisations, String nplContribPath) throws MalformedURLException {
        final var sources = new ArrayList<Source>();
        // Main and dependency sources go into the same list, so 3 main files and 2 dependency
        // files give a Result with numberOfFiles 5.
        collect(inputDirectory, sources);
        if (dependencySources != null) {
            collect(dependencySources, sources);
        }

        final var flags = enableCompilerOptimisations ? Set.of(CompilerFlag.COMPILER_OPTIMISATIONS) : Set.<CompilerFlag>of();
        final var compileResult = MojoSourceLoader.INSTANCE.compileSources(sources, tag, nplContribPath, flags);

        final boolean hasErrors;

        // Package warnings are collected only when compilation succeeds, while the general
        // warnings below are logged in both cases.
        if (compileResult instanceof CompileFailure failure) {
            for (var error : failure.getErrors()) {
                log.error(error.getDescription());
            }
            hasErrors = true;
        } else {
            hasErrors = false;
            compileResult.getPackageWarnings(inputDirectory, dependencySources).forEach(this::logWarning);
        }
        compileResult.getWarnings().forEach(this::logWarning);

        return new Result(sources.size(), hasErrors);
    }

    private void logWarning(CompileWarningException warning) {
        log.warn(warning.getDescription());
    }

    public static void execute(final String extension, Log log, final File sources, final File sourceDependencies, String tag, boolean enableCompilerOptimisations, String nplContribPath) throws MojoExecutionException, MojoFailureException {
        new CompilingMojoExecutor(extension, log).execute(sources, sourceDependencies, tag, enableCompilerOptimisations, nplContribPath);
    }
}
