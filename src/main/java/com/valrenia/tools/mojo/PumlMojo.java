/*
 * Maven goal that writes puml files for the NPL sources into pumlOutputDirectory. It passes a
 * PumlGenerator to GeneratingMojoExecutor, which compiles, honours skipPumlGeneration and writes
 * the results.
 */
package com.valrenia.tools.mojo;

import com.valrenia.tools.mojo.artifactgenerator.GeneratingMojoExecutor;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(
        name = "npl-puml",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.COMPILE,
        threadSafe = true)
public class PumlMojo extends AbstractNplMojo {

    @Parameter(defaultValue = "false", property = "skipPumlGeneration", readonly = true)
    Boolean skipPumlGeneration;

    @Parameter(defaultValue = "${project.build.directory}/puml", required = true)
    File pumlOutputDirectory;

    @Override
    public void execute() throws MojoExecutionException {
        // The loader is installed before any skip check, because skipPumlGeneration is only
        // evaluated inside the executor.
        setupContextClassLoader();
        new GeneratingMojoExecutor("PUML generation",
                this.getLog(),
                this.sources, new PumlGenerator(),
                pumlOutputDirectory,
                this.tag,
                this.nplContribPath,
                skipPumlGeneration).execute();
    }
}
