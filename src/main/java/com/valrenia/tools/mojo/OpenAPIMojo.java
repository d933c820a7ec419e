/*
 * Maven goal that compiles the NPL sources and writes one OpenAPI YAML file for each package that
 * contains protocols. execute checks the skip flag first, then installs the loader and validates
 * the source and output directories. generate keeps only protocol prototypes and groups them by
 * qualified path. For each group it builds an OpenAPIGenerator from serverUri and writes the
 * pretty-printed YAML. I/O and URI problems leave execute as RuntimeException rather than as a
 * Maven exception.
 */
package com.valrenia.tools.mojo;

import com.valrenia.npl.lang.Proto;
import com.valrenia.npl.lang.ProtocolProto;
import com.valrenia.npl.lang.Type;
import com.valrenia.platform.nplapi.ApiConfiguration;
import com.valrenia.platform.nplapi.openapi.OpenAPIGenerator;
import com.valrenia.tools.mojo.compiler.MojoSourceLoader;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(
        name = "npl-api",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.COMPILE,
        threadSafe = true
)
public class OpenAPIMojo extends AbstractNplMojo {
    @Parameter(defaultValue = "${project}", readonly = true)
    MavenProject mavenProject;

    @Parameter(defaultValue = "${project.build.directory}/generated-sources/openapi/", readonly = true)
    File openAPIOutputDirectory;
    @Parameter(defaultValue = "https://engine.example.com/")
    String serverUri;

    @Parameter(defaultValue = "false", property = "skipOpenAPIGeneration", readonly = true)
    Boolean skipOpenAPIGeneration;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // The skip check comes before loader setup and validation, so a skipped run needs no
        // sources directory.
        if (Boolean.TRUE.equals(skipOpenAPIGeneration)) {
            getLog().warn("Skipping OpenAPI generation for " + sources);
            return;
        }

        setupContextClassLoader();

        getLog().info("Looking for NPL files in " + sources);
        if (!sources.isDirectory()) {
            throw new MojoExecutionException("Not a directory: " + sources);
        }

        // Creation is tried only when the directory is missing, because mkdirs returns false for
        // an existing directory.
        if (!openAPIOutputDirectory.exists() && !openAPIOutputDirectory.mkdirs()) {
            throw new MojoExecutionException("Did not create " + openAPIOutputDirectory);
        }

        final long start = System.nanoTime();
        try {
            generate();
            getLog().info("OpenAPI generated in " + openAPIOutputDirectory);
        } catch (final IOException e) {
            throw new RuntimeException("Unexpected Exception", e);
        } catch (final URISyntaxException e) {
            throw new RuntimeException("Parameter `serverUri` is not a valid URI", e);
        }

        final long duration = Duration.ofNanos(System.nanoTime() - start).toMillis();
        getLog().info("Completed OpenAPI generation in " + duration + " ms");
    }

    private void generate() throws IOException, URISyntaxException {
        final List<Proto<Type>> allPrototypes = allPrototypes();
        // Prototypes that are not ProtocolProto are dropped, so a package without protocols gets
        // no file. String.valueOf turns a null qualified path into the key "null", because
        // groupingBy rejects null keys.
        final Map<String, List<ProtocolProto>> protocolsPerPackage = allPrototypes
                .stream()
                .filter(ProtocolProto.class::isInstance)
                .map(ProtocolProto.class::cast)
                .collect(Collectors.groupingBy(proto -> String.valueOf(proto.getProtoId().getQualifiedPath())));

        protocolsPerPackage.forEach((packagePath, protocols) -> {
            getLog().info("OpenApi generation for " + packagePath);
            OpenAPIGenerator apiGen;
            // The lambda cannot throw the checked URISyntaxException, so it is wrapped in an
            // unchecked exception here.
            try {
                apiGen = new OpenAPIGenerator(new ApiConfiguration(new URI(serverUri), null), packagePath);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            final OpenAPI openApi = apiGen.generate(protocols);
            // substring(1) drops the first character and slashes become dots. For example,
            // "/shop/orders" becomes "shop.orders", and the file is named shop.orders-openapi.yml.
            // An empty path makes substring throw.
            String packageName = packagePath.substring(1).replace("/", ".");
            // The directory's string form is joined with "/" and the file name; each package
            // overwrites its own file from an earlier run.
            writeToFile(Yaml.pretty(openApi), openAPIOutputDirectory + "/" + packageName + "-openapi.yml");
        });
    }

    private List<Proto<Type>> allPrototypes() throws IOException {
        // Errors are checked through throwOnError before any prototype is returned, and getAll's
        // list is returned as it is.
        return MojoSourceLoader.INSTANCE
                .compileSources(sources, tag, nplContribPath)
                .throwOnError()
                .getPrototypes()
                .getAll();
    }

    private void writeToFile(final String content, final String filePath) {
        // With append set to false, an existing file is overwritten. The IOException is wrapped
        // unchecked so it can leave the forEach lambda, which stops the remaining packages.
        try (final Writer writer = new FileWriter(filePath, false)) {
            writer.write(content);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

}
