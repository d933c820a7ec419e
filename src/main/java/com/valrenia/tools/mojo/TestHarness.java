/*
 * Runs the NPL tests for the test goal. It collects the files with the configured extension from
 * the main and test folders and compiles them as one list through MojoSourceLoader. Compile errors
 * are logged one per error, and the method returns before any test runs. On success, each function
 * declared in a test file that carries the test annotation runs on a TestRuntime that shares the
 * coverage analyzer. The analyzer is then told the run finished, so it has seen every test before
 * it reports.
 */
package com.valrenia.tools.mojo;

import com.valrenia.npl.lang.CompileFailure;
import com.valrenia.npl.lang.CompileResult;
import com.valrenia.npl.lang.FunctionProto;
import com.valrenia.npl.lang.Prototypes;
import com.valrenia.npl.lang.Source;
import com.valrenia.npl.testing.TestRuntime;
import com.valrenia.npl.testing.coverage.CoverageAnalyzer;
import com.valrenia.tools.mojo.compiler.MojoSourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.maven.plugin.logging.Log;

/**
 * Compiles the main and test sources together and runs every {@code @test} function of the test
 * sources, logging one line per test and the totals.
 */
public class TestHarness {
    private final String extension;
    private final File sources;
    private final File testSources;
    private final String tag;
    private final String nplContribPath;
    private final CoverageAnalyzer coverageAnalyzer;
    private final Log log;

    public TestHarness(final String extension, final File sources, final File testSources, final String tag,
            final String nplContribPath, final CoverageAnalyzer coverageAnalyzer, final Log log) {
        this.extension = extension;
        this.sources = sources;
        this.testSources = testSources;
        this.tag = tag;
        this.nplContribPath = nplContribPath;
        this.coverageAnalyzer = coverageAnalyzer;
        this.log = log;
    }

    /**
     * Returns false when the sources do not compile or a test fails.
     */
    public boolean run() {
        final List<Source> mainSources = collect(sources);
        final List<Source> tests = collect(testSources);
        // Holds the URLs of the test files, which pick out the functions to run. Annotated
        // functions in main sources are never run.
        final Set<URL> testUrls = new HashSet<>();
        tests.forEach(source -> testUrls.add(source.getUrl()));
        // The main sources come first, then the tests, and collect sorts each group by path.
        final List<Source> all = new ArrayList<>(mainSources);
        all.addAll(tests);

        final CompileResult result = MojoSourceLoader.INSTANCE.compileSources(all, tag, nplContribPath, Set.of());
        if (result instanceof CompileFailure failure) {
            failure.getErrors().forEach(error -> log.error(error.getDescription()));
            return false;
        }
        // The failure branch has already returned, so throwOnError here only gives access to the
        // prototypes of the successful result.
        final Prototypes prototypes = result.throwOnError().getPrototypes();
        // The runtime gets every prototype, not only the tests, so tests can call main functions
        // such as add.
        final TestRuntime runtime = new TestRuntime(prototypes.getAll(), coverageAnalyzer);

        int passed = 0;
        int failed = 0;
        // Each entry pairs a user source URL with one declaration from that file.
        for (final var entry : prototypes.getUserDefinedMap().entries()) {
            if (testUrls.contains(entry.getKey()) && entry.getValue() instanceof FunctionProto test
                    && test.getAnnotations().contains("test")) {
                // A null result means the test passed. Any other string is the failure message
                // that is logged.
                final String failure = runtime.run(test);
                if (failure == null) {
                    log.info(test.getName() + " passed");
                    passed++;
                } else {
                    log.error(test.getName() + " failed: " + failure);
                    failed++;
                }
            }
        }
        // This runs whether or not tests failed, so coverage is reported for a failing run too.
        coverageAnalyzer.runFinished(prototypes);
        log.info(passed + " passed, " + failed + " failed");
        // A run that finds no tests counts as passed, because zero failed.
        return failed == 0;
    }

    private List<Source> collect(final File folder) {
        // A missing folder, or a path that is not a folder, yields no sources rather than an
        // error, so a project without tests still compiles and passes.
        if (!folder.isDirectory()) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // A file is kept only if it is regular and its path ends in a dot plus the extension.
            // With npl, demo/iou.npl is kept and demo/iou.npl.bak is not. Sorting keeps the
            // compile order stable.
            return paths.filter(path -> Files.isRegularFile(path) && path.toString().endsWith("." + extension))
                    .sorted()
                    .map(Source.Companion::create)
                    .toList();
        } catch (final IOException e) {
            // The IOException is wrapped so that run declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
