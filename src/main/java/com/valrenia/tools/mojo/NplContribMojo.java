/*
 * Maven goal that writes the contributor library path into npl-contrib.properties in the project
 * base directory, under the key NPL_CONTRIB_PATH. Any exception from resolving the path or writing
 * the file is logged and rethrown as MojoFailureException. The elapsed time is logged only when
 * the file was written.
 */
package com.valrenia.tools.mojo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(
        name = "npl-contrib",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES,
        requiresDependencyResolution = ResolutionScope.COMPILE)
public class NplContribMojo extends AbstractNplMojo {

    @Parameter(defaultValue = "${project}", readonly = true)
    MavenProject mavenProject;

    @Override
    public void execute() throws MojoFailureException {
        final long start = System.nanoTime();
        try {
            this.setupContextClassLoader();
            // getCanonicalPath resolves ".." segments and links and can throw IOException, which
            // the catch below turns into a MojoFailureException.
            final String nplContribPropsPath = mavenProject.getBasedir().getCanonicalPath() + File.separator + "npl-contrib.properties";
            getLog().info("Writing " + nplContribPropsPath);
            final Properties properties = new Properties();
            // Properties is a Hashtable and rejects null values, so an unset nplContribPath throws
            // NullPointerException and ends in the catch below.
            properties.put("NPL_CONTRIB_PATH", this.nplContribPath);
            try (FileOutputStream outputStream = new FileOutputStream(nplContribPropsPath)) {
                // FileOutputStream truncates any existing file. With a null comment, store writes
                // only its timestamp line and then the entry.
                properties.store(outputStream, null);
            }
        } catch (Exception e) {
            getLog().error(e.getMessage());
            throw new MojoFailureException("NPL contributor libraries setup failed with an exception", e);
        }
        final long duration = Duration.ofNanos(System.nanoTime() - start).toMillis();
        getLog().info("Completed NPL contributor libraries setup in " + duration + " ms");
    }
}
