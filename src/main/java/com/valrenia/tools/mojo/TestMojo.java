/*
 * Maven goal in the test phase that runs NPL tests through TestHarness over the main and test
 * sources, and fails the build when the harness reports failure. Any one of three skip flags ends
 * the run early. When running inside Maven, the goal requires a declared execution of this plugin
 * that lists npl-compile. With coverage on, the default analyzer is replaced by a line coverage
 * analyzer that writes its report to coverageFile.
 */
package com.valrenia.tools.mojo;

import com.valrenia.npl.testing.coverage.CoverageAnalyzer;
import com.valrenia.npl.testing.coverage.LineCoverageAnalyzer;
import com.valrenia.npl.testing.coverage.NoCoverageAnalyzer;
import com.valrenia.npl.testing.coverage.SonarQubeReporter;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "npl-test", defaultPhase = LifecyclePhase.TEST, requiresDependencyResolution = ResolutionScope.TEST, threadSafe = true)
public class TestMojo extends AbstractNplMojo {
    @Parameter(defaultValue = "${plugin}", readonly = true)
    private PluginDescriptor pluginDescriptor;

    @Parameter(defaultValue = "false", property = "skipTests", readonly = true)
    public Boolean skipTests;

    @Parameter(defaultValue = "false", property = "skipNPLTests", readonly = true)
    public Boolean skipNPLTests;

    @Parameter(defaultValue = "false", property = "coverage")
    public Boolean coverage;

    @Parameter(defaultValue = "${project.build.directory}/coverage.xml", property = "coverageFile", readonly = true)
    public File coverageFile;

    /**
     * execute replaces this field only when coverage is true, so a value assigned beforehand stays
     * in use when coverage is off.
     */
    public CoverageAnalyzer coverageAnalyzer = NoCoverageAnalyzer.INSTANCE;

    public boolean shouldSkip() {
        // Any one flag skips the run. For example, -DskipTests leaves mavenTestSkip false but sets
        // skipTests to true, so the method returns true. A null flag would throw while unboxing.
        return this.mavenTestSkip || this.skipTests || this.skipNPLTests;
    }

    @Override
    public void execute() throws MojoFailureException, MojoExecutionException {
        if (this.shouldSkip()) {
            this.getLog().warn("Skipping NPL tests for " + this.testSources);
            return;
        }

        this.setupContextClassLoader();

        // Outside Maven the descriptor or its plugin is null, so the goal check is bypassed and
        // the tests run anyway.
        if (this.invokedFromMaven() && !this.invokedWithGoal("npl-compile")) {
            throw new MojoExecutionException("The npl-maven-plugin goal of 'npl-compile' is required.");
        }

        if (this.coverage) {
            this.coverageAnalyzer = new LineCoverageAnalyzer(this.sources, new SonarQubeReporter(this.coverageFile));
        }

        final TestHarness harness = new TestHarness(this.extension, this.sources, this.testSources, this.tag, this.nplContribPath, this.coverageAnalyzer,
                this.getLog());

        // A false result from run means at least one test failed, and the build fails with
        // MojoFailureException.
        if (!harness.run()) {
            throw new MojoFailureException("NPL tests failed");
        }
    }

    boolean invokedFromMaven() {
        return this.pluginDescriptor != null && this.pluginDescriptor.getPlugin() != null;
    }

    /**
     * Call this only after invokedFromMaven has returned true, because otherwise getPlugin may be
     * null. It inspects only the executions declared for this plugin and returns true as soon as
     * any of them lists the goal.
     */
    boolean invokedWithGoal(final String goal) {
        return this.pluginDescriptor.getPlugin().getExecutionsAsMap().entrySet().stream()
                .anyMatch(e -> e.getValue().getGoals().stream().anyMatch(goal::equals));
    }
}
