/*
 * JUnit tests of the NPL test goal: passing and failing NPL tests, the coverage report, and the
 * check that the compile goal is configured. setUp writes the IOU main source and configures a
 * fresh mojo with tests on and coverage off, with the report path under target. Each test then
 * adds test sources or switches coverage on.
 */
package com.valrenia.tools.mojo;

import static com.valrenia.tools.mojo.MojoTestSupport.IOU;
import static com.valrenia.tools.mojo.MojoTestSupport.configure;
import static com.valrenia.tools.mojo.MojoTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrenia.tools.mojo.MojoTestSupport.RecordingLog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * npl-test: running the NPL tests, coverage and the goal check.
 */
class TestMojoTest {
    @TempDir
    Path root;

    private final RecordingLog log = new RecordingLog();
    private TestMojo mojo;

    @BeforeEach
    void setUp() throws Exception {
        write(root, "src/main/npl/demo/iou.npl", IOU);
        mojo = configure(new TestMojo(), root, log);
        mojo.skipTests = false;
        mojo.skipNPLTests = false;
        mojo.coverage = false;
        mojo.coverageFile = root.resolve("target/coverage.xml").toFile();
    }

    @Test
    void passingTestsPass() throws Exception {
        // One annotated test calls add from the main source. Its name and the totals are expected
        // in the log.
        write(root, "src/test/npl/demo/iou_test.npl", """
                package demo;
                @test
                function testAdd(test: Test) -> {
                    var sum = add(1, 2);
                    test.assertEquals(3, sum, "one and two");
                };
                """);
        mojo.execute();
        assertTrue(log.has("testAdd passed"));
        assertTrue(log.has("1 passed, 0 failed"));
    }

    @Test
    void failedTestsFailTheBuildAfterTheOthersRan() throws Exception {
        // Three tests: a wrong expected value, a division by zero and a passing test. The build
        // fails only after all three ran, so the passing test is still reported and counted.
        write(root, "src/test/npl/demo/iou_test.npl", """
                package demo;
                @test
                function testWrongSum(test: Test) -> test.assertEquals(4, add(1, 2));
                @test
                function testDivision(test: Test) -> test.assertTrue(1 / 0 > 0, "never");
                @test
                function testAnd(test: Test) -> test.assertTrue(add(1, 1) == 2 && !(1 > 2));
                """);
        // Failed tests surface as a MojoFailureException with a fixed message.
        final var error = assertThrows(MojoFailureException.class, mojo::execute);
        assertEquals("NPL tests failed", error.getMessage());
        assertTrue(log.has("testWrongSum failed: expected 4 but was 3"));
        assertTrue(log.has("testDivision failed: division by zero"));
        assertTrue(log.has("testAnd passed"));
        assertTrue(log.has("1 passed, 2 failed"));
    }

    @Test
    void coverageMarksTheLinesThatRan() throws Exception {
        // The only function in more.npl is on its third line, and no test calls it.
        write(root, "src/main/npl/demo/more.npl", "package demo;\n\nfunction unused() -> 1;\n");
        write(root, "src/test/npl/demo/iou_test.npl", "package demo;\n@test\nfunction testAdd(test: Test) -> test.assertEquals(2, add(1, 1));\n");
        mojo.coverage = true;
        mojo.execute();
        final String report = Files.readString(mojo.coverageFile.toPath());
        // add, on the seventh line of IOU, runs through the test and is covered. unused in
        // more.npl is not covered. Test sources must be absent from the report.
        assertTrue(report.contains("iou.npl\">\n    <lineToCover lineNumber=\"7\" covered=\"true\"/>"), report);
        assertTrue(report.contains("more.npl\">\n    <lineToCover lineNumber=\"3\" covered=\"false\"/>"), report);
        assertTrue(!report.contains("iou_test.npl"), report);
    }

    @Test
    void withinMavenTheCompileGoalIsRequired() throws Exception {
        // This plugin model's only execution lists npl-test and not npl-compile.
        final PluginExecution execution = new PluginExecution();
        execution.setId("tests");
        execution.addGoal("npl-test");
        final Plugin plugin = new Plugin();
        plugin.addExecution(execution);
        final PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.setPlugin(plugin);
        // pluginDescriptor is private to TestMojo, so reflection sets it the way Maven would
        // inject it.
        final var field = TestMojo.class.getDeclaredField("pluginDescriptor");
        field.setAccessible(true);
        field.set(mojo, descriptor);

        final var error = assertThrows(MojoExecutionException.class, mojo::execute);
        // The message must name the missing compile goal.
        assertEquals("The npl-maven-plugin goal of 'npl-compile' is required.", error.getMessage());
    }
}
