/*
 * Adapts MultinodeNotificationGenerator to ArtifactGenerator. It generates files from prototypes
 * grouped by URL and exposes each file as a WritableArtifact.
 */
package com.valrenia.tools.mojo;

import com.google.common.collect.Multimap;
import com.valrenia.npl.lang.Proto;
import com.valrenia.npl.lang.Type;
import com.valrenia.platform.multinode.codegen.MultinodeNotificationGenerator;
import com.valrenia.tools.mojo.artifactgenerator.ArtifactGenerator;
import com.valrenia.tools.mojo.artifactgenerator.WritableArtifact;

import java.net.URL;
import java.util.Collection;

class MultigenGenerator implements ArtifactGenerator {
    @Override
    public Collection<WritableArtifact> generate(final Multimap<URL, Proto<Type>> prototypes) {
        // Each generated file's write method becomes a WritableArtifact through a method
        // reference. The type witness makes map produce that interface type, and toList returns an
        // unmodifiable list.
        return MultinodeNotificationGenerator.generateFiles(prototypes).stream().<WritableArtifact>map(e -> e::write).toList();
    }
}
