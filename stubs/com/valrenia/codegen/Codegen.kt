// Stand-in for the NPL Kotlin code generator: a kotlinpoet facade class per protocol, and an
// OpenAPI document over all protocols through the platform generator stand-in.
package com.valrenia.codegen

import com.squareup.kotlinpoet.BOOLEAN
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.STRING
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asTypeName
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.Type
import com.valrenia.platform.nplapi.ApiConfiguration
import com.valrenia.platform.nplapi.openapi.OpenAPIGenerator
import io.swagger.v3.core.util.Yaml
import java.io.File
import java.math.BigDecimal
import java.net.URI

object Generator {
    private var tag: String? = null
    private var includeTagInPackage = false

    @JvmStatic
    fun setTag(tag: String?, includeTagInPackage: Boolean) {
        this.tag = tag
        this.includeTagInPackage = includeTagInPackage
    }

    private fun packageOf(name: String) = if (includeTagInPackage && tag != null) "$name.$tag" else name

    private fun facade() = ClassName(packageOf("npl"), "ProtocolFacade")

    /** Writes the interface that every generated facade implements. */
    @JvmStatic
    fun generateIncludes(folder: File) {
        val type = TypeSpec.interfaceBuilder(facade()).addProperty("protocolId", STRING).build()
        FileSpec.get(facade().packageName, type).writeTo(folder)
    }

    @JvmStatic
    fun generateFiles(protos: Collection<Proto<Type>>, generateFacadeFactory: Boolean): List<FileSpec> =
        protos.filterIsInstance<ProtocolProto>().map { protocol ->
            val className = ClassName(packageOf(protocol.packageName), protocol.name + "Facade")
            val properties = listOf("protocolId" to STRING) + protocol.parameters.map {
                it.name to when (it.type) {
                    "Number" -> BigDecimal::class.asTypeName()
                    "Boolean" -> BOOLEAN
                    else -> STRING
                }
            }
            val parameters = properties.map { (name, type) -> ParameterSpec(name, type) }
            val type = TypeSpec.classBuilder(className)
                .addModifiers(KModifier.DATA)
                .addSuperinterface(facade())
                .primaryConstructor(FunSpec.constructorBuilder().addParameters(parameters).build())
                .addProperties(properties.map { (name, type) ->
                    PropertySpec.builder(name, type).initializer(name)
                        .apply { if (name == "protocolId") addModifiers(KModifier.OVERRIDE) }.build()
                })
            if (generateFacadeFactory) {
                val create = FunSpec.builder("create").addParameters(parameters).returns(className)
                    .addStatement("return %T(%L)", className, properties.joinToString { it.first })
                type.addType(TypeSpec.companionObjectBuilder().addFunction(create.build()).build())
            }
            FileSpec.get(className.packageName, type.build())
        }

    @JvmStatic
    fun writeFiles(folder: File, files: List<FileSpec>) = files.forEach { it.writeTo(folder) }
}

object OpenApiGenerator {
    /** The YAML of one document over every protocol, or null unless generateOpenApi is "true". */
    @JvmStatic
    fun generate(protos: Collection<Proto<Type>>, tag: String?, generateOpenApi: String?): String? {
        if (!generateOpenApi.toBoolean()) return null
        val openApi = OpenAPIGenerator(ApiConfiguration(URI("/"), null), "npl").generate(protos.filterIsInstance<ProtocolProto>())
        tag?.let { openApi.info.version(it) }
        return Yaml.pretty(openApi)
    }

    @JvmStatic
    fun writeToFile(folder: File, content: String) {
        folder.mkdirs()
        File(folder, "openapi.yml").writeText(content)
    }
}
