// Stand-in for the NPL test runtime: interprets the statements and expressions that the stand-in
// parser reads, with BigDecimal numbers, and tells the coverage analyzer each line that it runs.
package com.valrenia.npl.testing

import com.valrenia.npl.lang.Binary
import com.valrenia.npl.lang.Call
import com.valrenia.npl.lang.Expr
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.Literal
import com.valrenia.npl.lang.Name
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.Unary
import com.valrenia.npl.testing.coverage.CoverageAnalyzer
import java.math.BigDecimal
import java.math.MathContext

class TestRuntime(protos: List<Proto<Type>>, private val coverage: CoverageAnalyzer) {
    private val functions = protos.filterIsInstance<FunctionProto>().associateBy { it.name }

    /** The value bound to a test function's parameter. */
    private object TestObject

    /** Runs one `@test` function: null when it passes, else why it failed. */
    fun run(test: FunctionProto): String? = try {
        call(test, listOf(TestObject))
        null
    } catch (e: RuntimeException) {
        e.message ?: e.toString()
    }

    private fun fail(message: String): Nothing = throw IllegalStateException(message)

    private fun call(function: FunctionProto, args: List<Any>): Any {
        if (args.size != function.parameters.size) fail("'${function.name}' takes ${function.parameters.size} arguments, not ${args.size}")
        val variables = function.parameters.map { it.name }.zip(args).toMap(HashMap())
        for (statement in function.body) {
            coverage.lineExecuted(function.source, statement.line)
            val value = eval(statement.expr, variables)
            when (statement.kind) {
                "var" -> variables[statement.name!!] = value
                "return" -> return value
            }
        }
        return Unit
    }

    private fun eval(expr: Expr, variables: Map<String, Any>): Any = when (expr) {
        is Literal -> expr.value
        is Name -> variables[expr.name] ?: fail("unknown name '${expr.name}'")
        is Unary -> eval(expr.operand, variables).let { if (expr.op == "-") number(it).negate() else !boolean(it) }
        is Binary -> binary(expr, variables)
        is Call -> if (expr.receiver == null) {
            call(functions[expr.name] ?: fail("unknown function '${expr.name}'"), expr.args.map { eval(it, variables) })
        } else {
            assertion(expr, variables)
        }
    }

    private fun binary(expr: Binary, variables: Map<String, Any>): Any {
        val left = eval(expr.left, variables)
        when (expr.op) {
            "&&" -> return boolean(left) && boolean(eval(expr.right, variables))
            "||" -> return boolean(left) || boolean(eval(expr.right, variables))
        }
        val right = eval(expr.right, variables)
        return when (expr.op) {
            "==" -> same(left, right)
            "!=" -> !same(left, right)
            "+" -> if (left is String && right is String) left + right else number(left) + number(right)
            "-" -> number(left) - number(right)
            "*" -> number(left) * number(right)
            "/" -> if (number(right).signum() == 0) fail("division by zero") else number(left).divide(number(right), MathContext.DECIMAL128)
            else -> number(left).compareTo(number(right)).let {
                when (expr.op) {
                    "<" -> it < 0
                    "<=" -> it <= 0
                    ">" -> it > 0
                    else -> it >= 0
                }
            }
        }
    }

    private fun assertion(expr: Call, variables: Map<String, Any>): Any {
        if (eval(expr.receiver!!, variables) !== TestObject) fail("unknown function '${expr.name}'")
        val args = expr.args.map { eval(it, variables) }
        when (expr.name) {
            "assertEquals" -> if (!same(args[0], args[1])) fail(args.getOrNull(2)?.toString() ?: "expected ${args[0]} but was ${args[1]}")
            "assertTrue" -> if (!boolean(args[0])) fail(args.getOrNull(1)?.toString() ?: "expected true but was false")
            else -> fail("unknown function 'test.${expr.name}'")
        }
        return Unit
    }

    private fun same(left: Any, right: Any) = if (left is BigDecimal && right is BigDecimal) left.compareTo(right) == 0 else left == right

    private fun number(value: Any) = value as? BigDecimal ?: fail("expected a number but was $value")

    private fun boolean(value: Any) = value as? Boolean ?: fail("expected a boolean but was $value")
}
