/*
 * Compiles NPL sources into a CompileResult by building a CompilerConfiguration from an optional
 * tag, a contrib path and compiler flags, then passing the sources to a Loader. The File overload
 * first gathers sources from a directory tree and then delegates to the list overload with no
 * flags.
 */
package com.valrenia.tools.mojo.compiler

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.CompileResult
import com.valrenia.npl.lang.CompilerConfiguration
import com.valrenia.npl.lang.CompilerFlag
import com.valrenia.npl.lang.Loader
import com.valrenia.npl.lang.Source
import com.valrenia.npl.naming.Tag
import java.io.File
import java.nio.file.Files

object MojoSourceLoader {
    private const val NPL_EXTENSION = ".npl"

    /**
     * A new Loader and configuration are built on every call, so no state carries over between
     * compilations.
     */
    fun compileSources(sources: List<Source>, tag: String?, nplContribPath: String, flags: Set<CompilerFlag>): CompileResult =
        Loader(compilerConfiguration(tag, nplContribPath, flags)).loadPackages(sources)

    /**
     * A null tag stays null in the configuration; any other value goes through Tag.parse.
     */
    fun compilerConfiguration(
        tag: String?,
        nplContribPath: String,
        flags: Set<CompilerFlag> = emptySet(),
    ) = CompilerConfiguration(
        tag?.let(Tag::parse),
        false,
        flags,
        null,
        NplContribConfiguration(nplContribPath),
    )

    /**
     * The sources are collected in full before compiling starts, so an empty directory passes an
     * empty list to the Loader.
     */
    fun compileSources(file: File, tag: String?, nplContribPath: String): CompileResult = sources(file).let {
        compileSources(
            sources = it,
            tag = tag,
            nplContribPath = nplContribPath,
            flags = emptySet(),
        )
    }

    // Collects every regular .npl file below the given directory, at any depth
    private fun sources(file: File): List<Source> = Files.find(file.toPath(), Int.MAX_VALUE, { path, fileAttr ->
        fileAttr.isRegularFile && path.toString().endsWith(NPL_EXTENSION)
    }).use { it.map(Source::create).toList() }
}
