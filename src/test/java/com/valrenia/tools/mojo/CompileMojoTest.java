/*
 * JUnit tests of the compile, test-compile and contrib goals. Each test builds a small project in
 * a temporary folder through MojoTestSupport, then checks what the mojo logs, throws or writes.
 * JUnit creates a new instance for each test, so each test has a fresh RecordingLog and its log
 * assertions see only its own output.
 */
package com.valrenia.tools.mojo;

import static com.valrenia.tools.mojo.MojoTestSupport.IOU;
import static com.valrenia.tools.mojo.MojoTestSupport.configure;
import static com.valrenia.tools.mojo.MojoTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrenia.tools.mojo.MojoTestSupport.RecordingLog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * npl-compile, npl-test-compile and npl-contrib.
 */
class CompileMojoTest {
    /**
     * JUnit injects a new empty folder for each test, and every path below is resolved against it.
     */
    @TempDir
    Path root;

    private final RecordingLog log = new RecordingLog();

    @Test
    void compilesTheMainSources() throws Exception {
        write(root, "src/main/npl/demo/iou.npl", IOU);
        configure(new CompileMojo(), root, log).execute();
        // The count covers the user's sources only, which is one file here.
        assertTrue(log.has("Completed compilation for 1 files"));
        // IOU uses every parameter it declares and lies in the folder that matches its package, so
        // no warning is expected.
        assertTrue(log.lines.stream().noneMatch(line -> line.startsWith("WARN")));
    }

    @Test
    void eachErrorIsLoggedAndFailsTheBuild() throws Exception {
        write(root, "src/main/npl/demo/iou.npl", IOU);
        // Three files each add one error: a syntax error, a second add beside the one in IOU, and
        // a call to an undefined function. All three must be logged, not only the first.
        write(root, "src/main/npl/demo/broken.npl", "package demo;\n\nfunction f() -> 1 +;\n");
        write(root, "src/main/npl/demo/twice.npl", "package demo;\nfunction add(a: Number) -> a;\n");
        write(root, "src/main/npl/demo/calls.npl", "package demo;\nfunction g() -> {\n    return missing(1);\n};\n");
        assertThrows(MojoFailureException.class, () -> configure(new CompileMojo(), root, log).execute());
        // The blank second line puts the bad expression on the third line of broken.npl.
        assertTrue(log.has("broken.npl:3: syntax error: unexpected ';'"));
        assertTrue(log.has("'add' is declared twice in package '/demo'"));
        assertTrue(log.has("calls.npl:3: unknown function 'missing'"));
    }

    @Test
    void warningsAreLoggedWithoutFailing() throws Exception {
        // The file lies in folder demo but declares package other, and first never uses b. That
        // gives two warnings and no failure.
        write(root, "src/main/npl/demo/misplaced.npl", "package other;\nfunction first(a: Number, b: Number) -> a;\n");
        configure(new CompileMojo(), root, log).execute();
        assertTrue(log.has("misplaced.npl:1: package 'other' does not match folder 'demo'"));
        assertTrue(log.has("misplaced.npl:2: parameter 'b' of function 'first' is never used"));
    }

    @Test
    void missingSourceFolderFails() {
        // No file is written, so src/main/npl is absent. This is an execution error, not a build
        // failure.
        final var error = assertThrows(MojoExecutionException.class, () -> configure(new CompileMojo(), root, log).execute());
        assertTrue(error.getMessage().startsWith("Not a directory"));
    }

    @Test
    void contribSourcesAreCompiledWithTheUsersOwn() throws Exception {
        // helpers.npl lies under the contrib path that configure sets, so double resolves without
        // being a user source, and the count stays 1.
        write(root, "npl-contrib/lib/helpers.npl", "package lib;\nfunction double(x: Number) -> x * 2;\n");
        write(root, "src/main/npl/demo/uses.npl", "package demo;\nfunction quadruple(x: Number) -> double(double(x));\n");
        configure(new CompileMojo(), root, log).execute();
        assertTrue(log.has("Completed compilation for 1 files"));
    }

    @Test
    void testCompileSeesTheMainSourcesUnlessTestsAreSkipped() throws Exception {
        write(root, "src/main/npl/demo/iou.npl", IOU);
        // The test calls add from the main sources, so a count of 2 shows that both folders were
        // compiled together.
        write(root, "src/test/npl/demo/iou_test.npl", "package demo;\n@test\nfunction testAdd(test: Test) -> test.assertEquals(3, add(1, 2));\n");
        final TestCompileMojo mojo = configure(new TestCompileMojo(), root, log);
        mojo.execute();
        assertTrue(log.has("Completed compilation for 2 files"));

        // The test folder now points nowhere. With skip on, execute must return without failing
        // and log the skip.
        mojo.testSources = root.resolve("absent").toFile();
        mojo.mavenTestSkip = true;
        mojo.execute();
        assertTrue(log.has("Skipping test compile"));
    }

    @Test
    void contribWritesThePropertiesFile() throws Exception {
        final NplContribMojo mojo = configure(new NplContribMojo(), root, log);
        // The properties file is expected beside the project file, that is, at the temporary root.
        mojo.mavenProject = new MavenProject();
        mojo.mavenProject.setFile(root.resolve("pom.xml").toFile());
        mojo.execute();
        final Properties properties = new Properties();
        try (var in = new FileInputStream(new File(root.toFile(), "npl-contrib.properties"))) {
            properties.load(in);
        }
        // The property must hold exactly the contrib path that the mojo was configured with.
        assertEquals(mojo.nplContribPath, properties.getProperty("NPL_CONTRIB_PATH"));
    }
}
