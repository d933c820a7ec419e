/*
 * Maven goal in the compile phase that installs the classpath loader and then hands the shared
 * settings to CompilingMojoExecutor, which compiles the NPL sources.
 */
package com.valrenia.tools.mojo;

import com.valrenia.tools.mojo.compiler.CompilingMojoExecutor;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(
        name = "npl-compile",
        defaultPhase = LifecyclePhase.COMPILE,
        requiresDependencyResolution = ResolutionScope.COMPILE,
        threadSafe = true)
public class CompileMojo extends AbstractNplMojo {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        this.setupContextClassLoader();
        // The fourth argument is null here. TestCompileMojo passes the main sources directory in
        // that position.
        CompilingMojoExecutor
                .execute(this.extension, this.getLog(), this.sources, null, this.tag, this.enableCompilerOptimisations, this.nplContribPath);
    }

}
