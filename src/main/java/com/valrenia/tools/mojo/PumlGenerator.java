/*
 * Adapts NplPumlObjectGenerator to ArtifactGenerator. It generates files from prototypes grouped
 * by URL and exposes each one as a WritableArtifact.
 */
package com.valrenia.tools.mojo;

import com.google.common.collect.Multimap;
import com.valrenia.npl.lang.Proto;
import com.valrenia.npl.lang.Type;
import com.valrenia.pumlgen.NplPumlObjectGenerator;
import com.valrenia.tools.mojo.artifactgenerator.ArtifactGenerator;
import com.valrenia.tools.mojo.artifactgenerator.WritableArtifact;

import java.net.URL;
import java.util.Collection;

class PumlGenerator implements ArtifactGenerator {
    @Override
    public Collection<WritableArtifact> generate(final Multimap<URL, Proto<Type>> prototypes) {
        // A method reference to each file's write method becomes the WritableArtifact. The type
        // witness fixes map's result type, and toList returns an unmodifiable list.
        return NplPumlObjectGenerator.generateFiles(prototypes).stream().<WritableArtifact>map(e -> e::write).toList();
    }
}
