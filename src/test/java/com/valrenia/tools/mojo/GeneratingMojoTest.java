/*
 * JUnit tests of the generating goals: OpenAPI documents, Kotlin facades with an optional OpenAPI
 * file, PlantUML diagrams and multinode definitions. setUp writes the IOU sources before each
 * test. Each test configures one mojo with its output below target in the temporary folder, runs
 * it, and checks fragments of the written files.
 */
package com.valrenia.tools.mojo;

import static com.valrenia.tools.mojo.MojoTestSupport.IOU;
import static com.valrenia.tools.mojo.MojoTestSupport.configure;
import static com.valrenia.tools.mojo.MojoTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrenia.tools.mojo.MojoTestSupport.RecordingLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * npl-api, npl-codegen, npl-puml and npl-multigen.
 */
class GeneratingMojoTest {
    @TempDir
    Path root;

    private final RecordingLog log = new RecordingLog();

    /**
     * Every goal therefore sees the IOU protocol, the add function and the Due notification in
     * package demo.
     */
    @BeforeEach
    void setUp() throws Exception {
        write(root, "src/main/npl/demo/iou.npl", IOU);
    }

    /**
     * Maps a name to a folder under root/target; for example, "puml" gives root/target/puml.
     */
    private Path target(final String path) {
        return root.resolve("target").resolve(path);
    }

    @Test
    void apiWritesOneDocumentPerPackageWithProtocols() throws Exception {
        // Package other has only a notification. The check on the folder listing then shows that
        // no document is written for a package without protocols.
        write(root, "src/main/npl/other/due.npl", "package other;\nnotification Late(days: Number) returns Unit;\n");
        final OpenAPIMojo mojo = configure(new OpenAPIMojo(), root, log);
        mojo.openAPIOutputDirectory = target("openapi").toFile();
        mojo.serverUri = "http://localhost:12000/";
        mojo.skipOpenAPIGeneration = false;
        mojo.execute();
        // The document is named after its package, demo.
        final String document = Files.readString(target("openapi/demo-openapi.yml"));
        assertTrue(document.contains("url: http://localhost:12000/"), document);
        // The path is built from package demo, protocol Iou and its permission pay.
        assertTrue(document.contains("/npl/demo/Iou/{id}/pay:"), document);
        assertEquals(List.of("demo-openapi.yml"), List.of(target("openapi").toFile().list()));
    }

    /**
     * This is the shared codegen setup: sources as input, facade factory on, tag not in the
     * package and OpenAPI output below target. Each test overrides only what it probes.
     */
    private CodegenMojo codegen() {
        final CodegenMojo mojo = configure(new CodegenMojo(), root, log);
        mojo.mavenProject = new MavenProject();
        mojo.codegenInputDirectory = mojo.sources;
        mojo.codegenOutputDirectory = target("npl-codegen").toFile();
        mojo.openApiOutputDirectory = target("generated-sources").toFile();
        mojo.generateFacadeFactory = true;
        mojo.skipNPLGeneration = false;
        mojo.includeTagInPackage = false;
        return mojo;
    }

    @Test
    void codegenWritesAFacadePerProtocol() throws Exception {
        final CodegenMojo mojo = codegen();
        // With tag v2 and includeTagInPackage on, the facade package demo becomes demo.v2, and the
        // shared interface goes to npl.v2.
        mojo.tag = "v2";
        mojo.includeTagInPackage = true;
        mojo.generateFacadeFactory = false;
        mojo.execute();
        final String facade = Files.readString(target("npl-codegen/demo/v2/IouFacade.kt"));
        assertTrue(facade.startsWith("package demo.v2"), facade);
        assertTrue(facade.contains("public val amount: BigDecimal"), facade);
        // The factory is off, so the facade must have no create function.
        assertFalse(facade.contains("fun create"), facade);
        assertTrue(Files.exists(target("npl-codegen/npl/v2/ProtocolFacade.kt")));
        // The code output folder must be the project's only compile source root.
        assertEquals(List.of(mojo.codegenOutputDirectory.getPath()), mojo.mavenProject.getCompileSourceRoots());
        // generateOpenApi is never set here, so no OpenAPI file may appear.
        assertFalse(Files.exists(target("generated-sources/openapi.yml")));
    }

    @Test
    void codegenWritesTheOpenApiDocumentWhenAsked() throws Exception {
        final CodegenMojo mojo = codegen();
        // The flag is a String, and this test sets it to the text "true".
        mojo.generateOpenApi = "true";
        mojo.execute();
        assertTrue(Files.readString(target("generated-sources/openapi.yml")).contains("/npl/demo/Iou/:"));
        // Without a tag, the facade stays in package demo. The factory is on from codegen(), so
        // create is present.
        assertTrue(Files.readString(target("npl-codegen/demo/IouFacade.kt")).contains("fun create("));
    }

    @Test
    void codegenFailsOnACompileError() throws Exception {
        // The bare function keyword on the second line is where the syntax error is expected.
        write(root, "src/main/npl/demo/broken.npl", "package demo;\nfunction;\n");
        final var error = assertThrows(MojoFailureException.class, () -> codegen().execute());
        // The failure carries a fixed message, while the specific error must still reach the log.
        assertEquals("Code generation failed with a compile exception", error.getMessage());
        assertTrue(log.has("broken.npl:2: syntax error: unexpected ';'"));
    }

    @Test
    void pumlWritesADiagramPerSourceFile() throws Exception {
        final PumlMojo mojo = configure(new PumlMojo(), root, log);
        mojo.pumlOutputDirectory = target("puml").toFile();
        mojo.skipPumlGeneration = false;
        mojo.execute();
        // There is one diagram per source file, in a matching folder: demo/iou.npl gives
        // puml/demo/iou.puml.
        final String diagram = Files.readString(target("puml/demo/iou.puml"));
        assertTrue(diagram.contains("class Iou <<protocol>> {"), diagram);
        // The permission is shown with its party in brackets, followed by its name and typed
        // parameter.
        assertTrue(diagram.contains("[issuer] pay(payment : Number)"), diagram);
        assertTrue(diagram.contains("class Due <<notification>> {"), diagram);
    }

    @Test
    void multigenWritesADefinitionPerNotification() throws Exception {
        final MultigenMojo mojo = configure(new MultigenMojo(), root, log);
        mojo.multinodeDefinitionOutputDirectory = target("multi").toFile();
        mojo.skipMultiGeneration = false;
        mojo.execute();
        // There is one JSON file per notification, named after it in its package folder, and it
        // lists Due's amount parameter.
        final String definition = Files.readString(target("multi/demo/Due.json"));
        assertTrue(definition.contains("\"name\" : \"amount\""), definition);
    }

    @Test
    void skippedGenerationNeedsNoSources() throws Exception {
        final MultigenMojo mojo = configure(new MultigenMojo(), root, log);
        // The sources point at an absent folder. With skip on, execute must neither fail nor
        // create the output folder.
        mojo.sources = new File(root.toFile(), "absent");
        mojo.multinodeDefinitionOutputDirectory = target("multi").toFile();
        mojo.skipMultiGeneration = true;
        mojo.execute();
        assertTrue(log.has("Skipping multinode generation"));
        assertFalse(Files.exists(target("multi")));
    }
}
