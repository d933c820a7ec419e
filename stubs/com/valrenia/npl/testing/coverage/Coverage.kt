// Stand-in for the NPL coverage classes: records the lines that the stand-in runtime runs and
// writes them in SonarQube's generic coverage format.
package com.valrenia.npl.testing.coverage

import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.Prototypes
import java.io.File
import java.net.URL
import java.nio.file.Paths
import java.util.SortedMap

interface CoverageAnalyzer {
    fun lineExecuted(source: URL, line: Int)

    fun runFinished(prototypes: Prototypes)
}

object NoCoverageAnalyzer : CoverageAnalyzer {
    override fun lineExecuted(source: URL, line: Int) {}

    override fun runFinished(prototypes: Prototypes) {}
}

/** Covers the statement and expression-body lines of the functions whose files lie below `sources`. */
class LineCoverageAnalyzer(private val sources: File, private val reporter: SonarQubeReporter) : CoverageAnalyzer {
    private val executed = mutableSetOf<Pair<URL, Int>>()

    override fun lineExecuted(source: URL, line: Int) {
        executed += source to line
    }

    override fun runFinished(prototypes: Prototypes) {
        val root = sources.toPath().toAbsolutePath().normalize()
        val lines = sortedMapOf<String, SortedMap<Int, Boolean>>()
        prototypes.all.filterIsInstance<FunctionProto>().forEach { function ->
            val path = Paths.get(function.source.toURI())
            if (path.startsWith(root)) {
                function.body.forEach { lines.getOrPut(path.toString()) { sortedMapOf() }[it.line] = (function.source to it.line) in executed }
            }
        }
        reporter.write(lines)
    }
}

class SonarQubeReporter(private val file: File) {
    /** Writes the covered state of each line, by file path. */
    fun write(lines: Map<String, Map<Int, Boolean>>) {
        file.absoluteFile.parentFile.mkdirs()
        file.writeText(buildString {
            append("<coverage version=\"1\">\n")
            lines.forEach { (path, covered) ->
                append("  <file path=\"$path\">\n")
                covered.forEach { (line, isCovered) -> append("    <lineToCover lineNumber=\"$line\" covered=\"$isCovered\"/>\n") }
                append("  </file>\n")
            }
            append("</coverage>\n")
        })
    }
}
