// Stand-in for the NPL platform's OpenAPI generator: builds a swagger OpenAPI model of the
// protocols' create, read and permission endpoints.
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.platform.nplapi.ApiConfiguration
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.PathParameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses
import io.swagger.v3.oas.models.servers.Server

class OpenAPIGenerator(private val configuration: ApiConfiguration, private val packagePath: String) {
    fun generate(protocols: List<ProtocolProto>): OpenAPI {
        val paths = Paths()
        protocols.forEach { protocol ->
            val base = "/npl${protocol.actualType.typeId}/"
            paths.addPathItem(base, PathItem().post(operation("create${protocol.name}", protocol.parameters)))
            paths.addPathItem("$base{id}/", PathItem().get(operation("get${protocol.name}", null).addParametersItem(ID)))
            protocol.permissions.forEach {
                paths.addPathItem("$base{id}/${it.name}", PathItem().post(operation("${protocol.name}_${it.name}", it.parameters).addParametersItem(ID)))
            }
        }
        return OpenAPI()
            .info(Info().title(packagePath))
            .servers(listOf(Server().url(configuration.serverUri.toString())))
            .paths(paths)
    }

    private fun operation(id: String, body: List<Parameter>?): Operation = Operation().operationId(id).apply {
        if (body != null) {
            val schema = ObjectSchema().properties(body.associate { it.name to schema(it.type) })
            requestBody(RequestBody().content(Content().addMediaType("application/json", MediaType().schema(schema))))
        }
        responses(ApiResponses().addApiResponse("200", ApiResponse().description("OK")))
    }

    private fun schema(type: String): Schema<*> = when (type) {
        "Number" -> NumberSchema()
        "Boolean" -> BooleanSchema()
        else -> StringSchema()
    }

    private companion object {
        val ID = PathParameter().name("id").schema(StringSchema())
    }
}
