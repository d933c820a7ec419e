// Stand-in for the NPL compiler's parser: reads the NPL subset of STANDIN.md into prototypes and
// throws a CompileException at a file's first unexpected token. Not the real compiler.
package com.valrenia.npl.lang

import java.math.BigDecimal
import java.net.URL

/** kind: 'i' name, 'n' number, 's' text, 'p' punctuation, 'e' end of file. */
private class Token(val text: String, val line: Int, val kind: Char)

private val NUMBER = Regex("\\d+(\\.\\d+)?")
private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")
private val OPERATORS = listOf("->", "<=", ">=", "==", "!=", "&&", "||")
private val LEVELS = listOf(listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<=", ">=", "<", ">"), listOf("+", "-"), listOf("*", "/"))

private fun lex(text: String): List<Token> {
    val tokens = mutableListOf<Token>()
    var i = 0
    var line = 1
    while (i < text.length) {
        val c = text[i]
        val start = i
        when {
            c.isWhitespace() -> i++
            text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
            text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
            c.isDigit() -> NUMBER.matchAt(text, i)!!.value.let { tokens += Token(it, line, 'n'); i += it.length }
            c.isLetter() || c == '_' -> NAME.matchAt(text, i)!!.value.let { tokens += Token(it, line, 'i'); i += it.length }
            (c == '\'' || c == '"') && text.indexOf(c, i + 1) > 0 -> {
                i = text.indexOf(c, i + 1) + 1
                tokens += Token(text.substring(start + 1, i - 1), line, 's')
            }
            else -> (OPERATORS.firstOrNull { text.startsWith(it, i) } ?: c.toString()).let { tokens += Token(it, line, 'p'); i += it.length }
        }
        line += text.substring(start, i).count { it == '\n' }
    }
    tokens += Token("end of file", line, 'e')
    return tokens
}

internal class Parser(private val url: URL, private val contrib: Boolean) {
    private val tokens = lex(url.readText())
    private var pos = 0
    private var packageName = ""

    fun parse(): SourceFile {
        expect("package")
        val packageLine = tokens[pos - 1].line
        packageName = generateSequence(name()) { if (accept(".")) name() else null }.joinToString(".")
        expect(";")
        val protos = mutableListOf<Proto<Type>>()
        while (peek().kind != 'e') {
            val annotations = mutableListOf<String>()
            while (accept("@")) annotations += name()
            val line = peek().line
            protos += when (name()) {
                "protocol" -> protocol(line, annotations)
                "function" -> function(line, annotations)
                "notification" -> notification(line, annotations)
                else -> fail(pos - 1)
            }
            expect(";")
        }
        return SourceFile(url, packageName, packageLine, protos, contrib)
    }

    private fun type(name: String) = Type("/" + packageName.replace('.', '/') + "/" + name)

    private fun protocol(line: Int, annotations: List<String>): ProtocolProto {
        expect("[")
        val parties = list("]") { name() }
        val name = name()
        val parameters = parameters()
        val states = mutableListOf<String>()
        val permissions = mutableListOf<Permission>()
        expect("{")
        while (!accept("}")) {
            if (accept("permission")) {
                expect("[")
                val party = name()
                expect("]")
                permissions += Permission(name(), party, parameters())
                if (accept("|")) list("{") { name() } else expect("{")
                var depth = 1
                while (depth > 0) {
                    if (peek().kind == 'e') fail()
                    if (accept("{")) depth++ else if (accept("}")) depth-- else pos++
                }
            } else {
                if (!accept("initial")) accept("final")
                expect("state")
                states += name()
            }
            expect(";")
        }
        return ProtocolProto(type(name), url, line, annotations, parameters, parties, states, permissions)
    }

    private fun function(line: Int, annotations: List<String>): FunctionProto {
        val name = name()
        val parameters = parameters()
        val returnType = if (accept("returns")) name() else null
        expect("->")
        val body = if (accept("{")) {
            generateSequence { if (accept("}")) null else statement() }.toList()
        } else {
            val bodyLine = peek().line
            listOf(Stmt("return", null, expression(), bodyLine))
        }
        return FunctionProto(type(name), url, line, annotations, parameters, returnType, body)
    }

    private fun notification(line: Int, annotations: List<String>): NotificationProto {
        val name = name()
        val parameters = parameters()
        expect("returns")
        return NotificationProto(type(name), url, line, annotations, parameters, name())
    }

    private fun parameters(): List<Parameter> {
        expect("(")
        return list(")") {
            accept("var")
            val name = name()
            expect(":")
            Parameter(name, name())
        }
    }

    /** Items separated by commas up to the closing token, which it consumes. */
    private fun <T> list(close: String, item: () -> T): List<T> {
        if (accept(close)) return emptyList()
        val items = mutableListOf(item())
        while (accept(",")) items += item()
        expect(close)
        return items
    }

    private fun statement(): Stmt {
        val line = peek().line
        val stmt = when {
            accept("var") -> name().let { name -> expect("="); Stmt("var", name, expression(), line) }
            accept("return") -> Stmt("return", null, expression(), line)
            else -> Stmt("expr", null, expression(), line)
        }
        expect(";")
        return stmt
    }

    private fun expression(level: Int = 0): Expr {
        if (level == LEVELS.size) return unary()
        var left = expression(level + 1)
        while (true) {
            val op = LEVELS[level].firstOrNull { at(it) } ?: return left
            val line = tokens[pos++].line
            left = Binary(op, left, expression(level + 1), line)
        }
    }

    private fun unary(): Expr {
        val token = peek()
        return if (accept("-") || accept("!")) Unary(token.text, unary(), token.line) else primary()
    }

    private fun primary(): Expr {
        val token = peek()
        return when {
            token.kind == 'n' -> Literal(BigDecimal(tokens[pos++].text), token.line)
            token.kind == 's' -> Literal(tokens[pos++].text, token.line)
            accept("(") -> expression().also { expect(")") }
            token.kind != 'i' -> fail()
            else -> {
                val name = name()
                when {
                    name == "true" || name == "false" -> Literal(name == "true", token.line)
                    accept(".") -> Call(Name(name, token.line), name(), arguments(), token.line)
                    at("(") -> Call(null, name, arguments(), token.line)
                    else -> Name(name, token.line)
                }
            }
        }
    }

    private fun arguments(): List<Expr> {
        expect("(")
        return list(")") { expression() }
    }

    private fun peek() = tokens[pos]

    private fun at(text: String) = peek().kind != 's' && peek().text == text

    private fun accept(text: String) = at(text).also { if (it) pos++ }

    private fun expect(text: String) {
        if (!accept(text)) fail()
    }

    private fun name(): String = if (peek().kind == 'i') tokens[pos++].text else fail()

    private fun fail(at: Int = pos): Nothing {
        val token = tokens[at]
        val shown = if (token.kind == 'e') token.text else "'${token.text}'"
        throw CompileException(location(url, token.line) + "syntax error: unexpected $shown")
    }
}
