/*
 * Maven goal in the test-compile phase that compiles the NPL test sources together with the main
 * sources, unless maven.test.skip is set.
 */
package com.valrenia.tools.mojo;

import com.valrenia.tools.mojo.compiler.CompilingMojoExecutor;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(
        name = "npl-test-compile",
        defaultPhase = LifecyclePhase.TEST_COMPILE,
        requiresDependencyResolution = ResolutionScope.COMPILE,
        threadSafe = true)
public class TestCompileMojo extends AbstractNplMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (this.shouldSkip()) {
            this.getLog().warn("Skipping test compile for " + this.testSources);
            return;
        }

        this.setupContextClassLoader();
        // The main sources go in the slot where CompileMojo passes null, so tests are compiled
        // with access to them.
        CompilingMojoExecutor
                .execute(this.extension, this.getLog(), this.testSources, this.sources, this.tag, this.enableCompilerOptimisations, this.nplContribPath);
    }

    /**
     * Only maven.test.skip is consulted here, unlike TestMojo. The Boolean is unboxed, so a null
     * value would throw NullPointerException.
     */
    public boolean shouldSkip() {
        return this.mavenTestSkip;
    }
}
