// Stand-in for the NPL compiler's model: sources, configuration, results and the prototypes that
// the stand-in parser (Parser.kt) builds. Not the real compiler.
package com.valrenia.npl.lang

import com.google.common.collect.LinkedListMultimap
import com.google.common.collect.Multimap
import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.naming.Tag
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class Source(val url: URL) {
    companion object {
        fun create(url: URL) = Source(url)
        fun create(path: Path) = Source(path.toUri().toURL())
    }
}

enum class CompilerFlag { COMPILER_OPTIMISATIONS }

/** Keeps the tag, the flags and the contrib path; the Boolean and the fourth argument are unused. */
class CompilerConfiguration(
    val tag: Tag?,
    @Suppress("UNUSED_PARAMETER") strict: Boolean,
    val flags: Set<CompilerFlag>,
    @Suppress("UNUSED_PARAMETER") extra: Any?,
    val contrib: NplContribConfiguration,
)

class CompileException(val description: String) : RuntimeException(description)

class CompileWarningException(val description: String) : RuntimeException(description)

/** `file:line: ` for a description. */
internal fun location(url: URL, line: Int) = "${Paths.get(url.toURI())}:$line: "

class Type(val typeId: String)

class ProtoId(val qualifiedPath: String)

class Parameter(val name: String, val type: String)

class Permission(val name: String, val party: String, val parameters: List<Parameter>)

/** A declaration; its type id is `/a/b/Name`. */
open class Proto<T : Type>(
    val actualType: T,
    val source: URL,
    val line: Int,
    val annotations: List<String>,
    val parameters: List<Parameter>,
) {
    val protoId get() = ProtoId(actualType.typeId.substringBeforeLast('/'))
    val name get() = actualType.typeId.substringAfterLast('/')
    val packageName get() = protoId.qualifiedPath.drop(1).replace('/', '.')
}

class ProtocolProto(
    type: Type, source: URL, line: Int, annotations: List<String>, parameters: List<Parameter>,
    val parties: List<String>,
    val states: List<String>,
    val permissions: List<Permission>,
) : Proto<Type>(type, source, line, annotations, parameters)

class FunctionProto(
    type: Type, source: URL, line: Int, annotations: List<String>, parameters: List<Parameter>,
    val returnType: String?,
    val body: List<Stmt>,
) : Proto<Type>(type, source, line, annotations, parameters)

class NotificationProto(
    type: Type, source: URL, line: Int, annotations: List<String>, parameters: List<Parameter>,
    val returnType: String,
) : Proto<Type>(type, source, line, annotations, parameters)

/** A statement: `var name = expr;` (kind "var"), `return expr;` ("return") or `expr;` ("expr"). */
class Stmt(val kind: String, val name: String?, val expr: Expr, val line: Int)

sealed class Expr(val line: Int) {
    /** This expression and all that it holds. */
    fun all(): List<Expr> = listOf(this) + when (this) {
        is Call -> listOfNotNull(receiver) + args
        is Unary -> listOf(operand)
        is Binary -> listOf(left, right)
        else -> emptyList()
    }.flatMap { it.all() }
}

class Literal(val value: Any, line: Int) : Expr(line)
class Name(val name: String, line: Int) : Expr(line)
class Call(val receiver: Expr?, val name: String, val args: List<Expr>, line: Int) : Expr(line)
class Unary(val op: String, val operand: Expr, line: Int) : Expr(line)
class Binary(val op: String, val left: Expr, val right: Expr, line: Int) : Expr(line)

/** One parsed file. */
internal class SourceFile(val url: URL, val packageName: String, val packageLine: Int, val protos: List<Proto<Type>>, val contrib: Boolean)

class Prototypes internal constructor(val all: List<Proto<Type>>, val userDefinedMap: Multimap<URL, Proto<Type>>)

sealed class CompileResult(internal val files: List<SourceFile>) {
    abstract fun throwOnError(): CompileSuccess

    /** One warning for each parameter of a user function that its body never uses. */
    fun getWarnings(): List<CompileWarningException> = files.filter { !it.contrib }
        .flatMap { it.protos }.filterIsInstance<FunctionProto>().flatMap { function ->
            val used = function.body.flatMap { it.expr.all() }.filterIsInstance<Name>().map { it.name }.toSet()
            function.parameters.filter { it.name !in used }.map {
                CompileWarningException(location(function.source, function.line) + "parameter '${it.name}' of function '${function.name}' is never used")
            }
        }

    /** One warning for each user source whose package differs from its folder below the root that holds it. */
    fun getPackageWarnings(root: File, dependencyRoot: File?): List<CompileWarningException> {
        val roots = listOfNotNull(root, dependencyRoot).map { it.toPath().toAbsolutePath().normalize() }
        return files.filter { !it.contrib }.mapNotNull { file ->
            val path = Paths.get(file.url.toURI())
            val base = roots.firstOrNull { path.startsWith(it) } ?: return@mapNotNull null
            val folder = base.relativize(path.parent).joinToString(".")
            if (folder == file.packageName) null
            else CompileWarningException(location(file.url, file.packageLine) + "package '${file.packageName}' does not match folder '$folder'")
        }
    }
}

class CompileSuccess internal constructor(val prototypes: Prototypes, files: List<SourceFile>) : CompileResult(files) {
    override fun throwOnError() = this
}

class CompileFailure internal constructor(val errors: List<CompileException>, files: List<SourceFile>) : CompileResult(files) {
    override fun throwOnError(): CompileSuccess = throw CompileException(errors.joinToString("\n") { it.description })
}

/** Parses the given sources and the contributor libraries, then checks names and calls across them. */
class Loader(private val configuration: CompilerConfiguration) {
    fun loadPackages(sources: List<Source>): CompileResult {
        val contribFolder = File(configuration.contrib.path)
        val contrib = if (contribFolder.isDirectory) {
            contribFolder.walk().filter { it.isFile && it.extension == "npl" }.map { Source.create(it.toPath()) }.toList()
        } else {
            emptyList()
        }
        val errors = mutableListOf<CompileException>()
        val files = sources.map { it to false }.plus(contrib.map { it to true }).mapNotNull { (source, isContrib) ->
            try {
                Parser(source.url, isContrib).parse()
            } catch (e: CompileException) {
                errors += e
                null
            }
        }
        val protos = files.flatMap { it.protos }
        protos.groupBy { it.actualType.typeId }.values.flatMap { it.drop(1) }.forEach {
            errors += CompileException(location(it.source, it.line) + "'${it.name}' is declared twice in package '${it.protoId.qualifiedPath}'")
        }
        val functions = protos.filterIsInstance<FunctionProto>()
        val declared = functions.map { it.name }.toSet()
        functions.flatMap { f -> f.body.flatMap { it.expr.all() }.filterIsInstance<Call>().map { f to it } }
            .filter { (_, call) -> call.receiver == null && call.name !in declared }
            .forEach { (f, call) -> errors += CompileException(location(f.source, call.line) + "unknown function '${call.name}'") }
        if (errors.isNotEmpty()) return CompileFailure(errors, files)
        val userDefined = LinkedListMultimap.create<URL, Proto<Type>>()
        files.filter { !it.contrib }.forEach { userDefined.putAll(it.url, it.protos) }
        return CompileSuccess(Prototypes(protos, userDefined), files)
    }
}

/** A generated text file, written at its path below the root folder that the caller chooses. */
class GeneratedFile(val path: String, val content: String) {
    fun write(root: Path) {
        val target = root.resolve(path)
        Files.createDirectories(target.parent)
        Files.writeString(target, content)
    }
}
