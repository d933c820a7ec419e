/*
 * Maven goal that generates multinode notification definitions from the NPL sources into
 * multinodeDefinitionOutputDirectory. It supplies a MultigenGenerator and leaves compiling,
 * skipping and writing to GeneratingMojoExecutor.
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
        name = "npl-multigen",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.COMPILE,
        threadSafe = true)
public class MultigenMojo extends AbstractNplMojo {

    @Parameter(defaultValue = "false", property = "skipMultiGeneration", readonly = true)
    Boolean skipMultiGeneration;

    @Parameter(defaultValue = "${project.build.directory}/multi", required = true)
    File multinodeDefinitionOutputDirectory;

    @Override
    public void execute() throws MojoExecutionException {
        // The loader is installed even when skipMultiGeneration is true, because the skip flag is
        // only handled inside GeneratingMojoExecutor.
        setupContextClassLoader();
        new GeneratingMojoExecutor("multinode generation",
                this.getLog(),
                this.sources, new MultigenGenerator(),
                multinodeDefinitionOutputDirectory,
                this.tag,
                this.nplContribPath,
                skipMultiGeneration).execute();
    }

}
