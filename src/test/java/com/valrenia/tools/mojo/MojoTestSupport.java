/*
 * Shared fixtures for the mojo tests. It holds an NPL source with a protocol, a function and a
 * notification, a helper that writes files below a temporary root, and one that sets a mojo's
 * parameters for a project at that root. It also holds a log that records lines instead of
 * printing them.
 */
package com.valrenia.tools.mojo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * NPL files that the tests write, and a log that keeps what the mojos say.
 */
final class MojoTestSupport {
    /**
     * The coverage test relies on the seventh line of this text, the add function. The package
     * matches the demo folder that the tests write it to.
     */
    static final String IOU = """
            package demo;
            protocol[issuer, payee] Iou(var amount: Number, note: Text) {
                initial state unpaid;
                final state paid;
                permission[issuer] pay(payment: Number) | unpaid { amount = amount - payment; };
            };
            function add(a: Number, b: Number) returns Number -> a + b;
            notification Due(amount: Number) returns Unit;
            """;

    private MojoTestSupport() {
    }

    static File write(final Path root, final String relativePath, final String content) throws IOException {
        final Path file = root.resolve(relativePath);
        // Missing parent folders are created, so tests can write deep paths into an empty
        // temporary folder.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content).toFile();
    }

    /** Fills the fields that every goal reads, as Maven would from the defaults, below root. */
    static <T extends AbstractNplMojo> T configure(final T mojo, final Path root, final RecordingLog log) {
        // The main and test folders follow the usual Maven layout. The contrib folder exists only
        // if a test writes into it.
        mojo.sources = root.resolve("src/main/npl").toFile();
        mojo.testSources = root.resolve("src/test/npl").toFile();
        mojo.mavenTestSkip = false;
        mojo.extension = "npl";
        mojo.enableCompilerOptimisations = false;
        mojo.nplContribPath = root.resolve("npl-contrib").toString();
        mojo.setLog(log);
        return mojo;
    }

    /**
     * Only the three single-argument info, warn and error methods are overridden, and each records
     * its line with a level prefix. Other overloads are inherited unchanged.
     */
    static final class RecordingLog extends SystemStreamLog {
        final List<String> lines = new ArrayList<>();

        @Override
        public void info(final CharSequence content) {
            lines.add("INFO " + content);
        }

        @Override
        public void warn(final CharSequence content) {
            lines.add("WARN " + content);
        }

        @Override
        public void error(final CharSequence content) {
            lines.add("ERROR " + content);
        }

        boolean has(final String text) {
            // This is a substring match against any recorded line, so a text matches regardless of
            // the level prefix or a leading file path.
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }
}
