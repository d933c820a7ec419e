package com.valrenia.tools.mojo.artifactgenerator;

import com.google.common.collect.Multimap;
import com.valrenia.npl.lang.Proto;
import com.valrenia.npl.lang.Type;

import java.net.URL;
import java.util.Collection;

/**
 * Turns compiled user-defined prototypes, keyed by source URL, into artifacts that the caller
 * writes.
 */
public interface ArtifactGenerator {

    /**
     * Generates a collection of writable artifacts from the source prototypes.
     *
     * @param prototypes The source prototypes from which to generate the artifacts.
     * @return A collection of writable artifacts.
     */
    Collection<WritableArtifact> generate(Multimap<URL, Proto<Type>> prototypes);
}
