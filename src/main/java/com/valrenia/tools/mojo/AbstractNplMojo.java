/*
 * Shared base for the plugin's goals. It holds the Maven-injected settings they use: the source
 * and test-source directories, the file extension, the tag, the optimisation flag, the contributor
 * library path and the test-skip flag. It also turns the project's compile classpath into a class
 * loader. Subclasses call setupContextClassLoader near the start of execute, before any compiling
 * or generating, so that classes on the project classpath become visible through the thread's
 * context loader.
 */
package com.valrenia.tools.mojo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

abstract class AbstractNplMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project.basedir}/src/main/npl", required = true)
    File sources;

    @Parameter(defaultValue = "${project.basedir}/src/test/npl", required = true)
    File testSources;

    @Parameter(defaultValue = "false", property = "maven.test.skip", readonly = true)
    public Boolean mavenTestSkip;

    @Parameter(defaultValue = "npl", required = true)
    String extension;

    @Parameter
    String tag;

    @Parameter(defaultValue = "false")
    Boolean enableCompilerOptimisations;

    @Parameter(defaultValue = "${project.basedir}/npl-contrib")
    String nplContribPath;

    @Parameter(property = "project.compileClasspathElements", required = true, readonly = true)
    private List<String> classpath;

    /**
     * When classpath is null or empty, the current context loader is left as it is. Each call
     * wraps whatever loader is installed at that moment, so two calls on one thread stack two
     * loaders. A malformed entry is rethrown unchecked and aborts the goal.
     */
    protected final void setupContextClassLoader() throws RuntimeException {
        if (classpath != null && !classpath.isEmpty()) {
            try {
                // expose the project's compile classpath through a context class loader that delegates to the current one
                final Set<URL> urls = new LinkedHashSet<>();
                // The set drops duplicate entries and keeps classpath order, so the first of them wins.
                for (final String item : classpath) {
                    // File.toURI appends a trailing slash for an existing directory, and
                    // URLClassLoader needs that slash to read the entry as a directory rather than
                    // as a jar.
                    urls.add(new File(item).toURI().toURL());
                }

                final ClassLoader contextClassLoader = URLClassLoader.newInstance(
                        urls.toArray(new URL[0]),
                        Thread.currentThread().getContextClassLoader());
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            } catch (final MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
