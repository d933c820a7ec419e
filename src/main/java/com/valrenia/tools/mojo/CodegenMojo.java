/*
 * Maven goal that compiles NPL sources and generates source files, plus an optional OpenAPI
 * document, from the compiled prototypes. execute checks the skip flag, installs the classpath
 * loader, validates the input directory, creates the output directory and registers it as a
 * compile source root. It then runs generate, which maps compile errors to MojoFailureException
 * and I/O errors to MojoExecutionException. generate takes its prototypes from allPrototypes and
 * passes the same collection to both the OpenAPI generator and the file generator.
 */
package com.valrenia.tools.mojo;

import com.google.common.annotations.VisibleForTesting;
import com.valrenia.codegen.Generator;
import com.valrenia.codegen.OpenApiGenerator;
import com.valrenia.npl.lang.CompileException;
import com.valrenia.npl.lang.CompileResult;
import com.valrenia.npl.lang.CompileWarningException;
import com.valrenia.npl.lang.Proto;
import com.valrenia.npl.lang.Type;
import com.valrenia.tools.mojo.compiler.MojoSourceLoader;
import com.squareup.kotlinpoet.FileSpec;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(
        name = "npl-codegen",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.COMPILE,
        threadSafe = true
)
public class CodegenMojo extends AbstractNplMojo {

    @Parameter(defaultValue = "${project}", readonly = true)
    MavenProject mavenProject;

    @Parameter(defaultValue = "${project.basedir}/src/main/npl", required = true)
    File codegenInputDirectory;

    @Parameter(defaultValue = "${project.build.directory}/generated-sources/npl-codegen", required = true)
    File codegenOutputDirectory;

    @Parameter(readonly = true)
    String generateOpenApi;

    @Parameter(defaultValue = "${project.build.directory}/generated-sources", readonly = true)
    File openApiOutputDirectory;

    @Parameter(defaultValue = "true", property = "generateFacadeFactory", readonly = true)
    Boolean generateFacadeFactory;

    @Parameter(defaultValue = "false", property = "skipNPLGeneration", readonly = true)
    Boolean skipNPLGeneration;

    @Parameter(defaultValue = "false", readonly = true)
    Boolean includeTagInPackage;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().warn("The 'npl-codegen' goal is deprecated since 2024.2.0 " +
                "and will be removed in 2026.1.0. Use 'npl-api' instead.");
        // The skip check comes before the loader setup and the directory checks, so a skipped run
        // never fails because the input directory is missing.
        if (Boolean.TRUE.equals(skipNPLGeneration)) {
            getLog().warn("Skipping code generation for " + codegenInputDirectory);
            return;
        }
        setupContextClassLoader();
        getLog().info("Looking for NPL files in " + codegenInputDirectory);
        if (!codegenInputDirectory.isDirectory()) {
            throw new MojoExecutionException("Not a directory: " + codegenInputDirectory);
        }

        // mkdirs runs only when the directory is missing, because mkdirs returns false for a
        // directory that already exists and that would be taken as a failure.
        if (!codegenOutputDirectory.exists() && !codegenOutputDirectory.mkdirs()) {
            throw new MojoExecutionException("Did not create " + codegenOutputDirectory);
        }

        // This only logs. The flag itself takes effect when it is passed to
        // Generator.generateFiles.
        if (Boolean.FALSE.equals(generateFacadeFactory)) {
            getLog().info("Will skip generation of the facade factory method.");
        }

        // Registering the output directory as a compile source root lets the later compile phase
        // of the build pick up the generated files.
        mavenProject.addCompileSourceRoot(codegenOutputDirectory.getPath());

        final long start = System.nanoTime();
        try {
            generate();
            getLog().info("Code generated in " + codegenOutputDirectory);
        } catch (final CompileException e) {
            getLog().error(e.getDescription());
            throw new MojoFailureException("Code generation failed with a compile exception", e);
        } catch (final IOException e) {
            throw new MojoExecutionException("Unexpected Exception", e);
        }

        // Elapsed nanoseconds are converted to whole milliseconds; for example, 1,500,000,000 ns
        // becomes 1500 ms.
        final long duration = Duration.ofNanos(System.nanoTime() - start).toMillis();
        getLog().info("Completed code generation in " + duration + " ms");
    }

    private void generate() throws IOException {
        final Map<String, Proto<Type>> protos = allPrototypes();
        Generator.setTag(tag, includeTagInPackage);
        Generator.generateIncludes(codegenOutputDirectory);

        // A null result means no OpenAPI document is written, and the output directory is not
        // touched.
        final String openApi = OpenApiGenerator.generate(protos.values(), tag, generateOpenApi);
        if (openApi != null) {
            OpenApiGenerator.writeToFile(openApiOutputDirectory, openApi);
        }

        final List<FileSpec> files = Generator.generateFiles(protos.values(), generateFacadeFactory);
        Generator.writeFiles(codegenOutputDirectory, files);
    }

    @VisibleForTesting
    Map<String, Proto<Type>> allPrototypes() throws IOException {
        final Map<String, Proto<Type>> protos = new HashMap<>();

        final CompileResult compileResult = MojoSourceLoader.INSTANCE
                .compileSources(codegenInputDirectory, tag, nplContribPath);

        compileResult.getPackageWarnings(codegenInputDirectory, null).forEach(this::logWarning);
        compileResult
                .throwOnError()
                .getPrototypes()
                .getAll()
                .forEach(p -> protos.put(p.getActualType().getTypeId(), p));

        return protos;
    }

    private void logWarning(final CompileWarningException warning) {
        getLog().warn(warning.getDescription());
    }
}
