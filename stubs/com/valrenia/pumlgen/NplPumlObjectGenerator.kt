// Stand-in for the NPL PlantUML generator: one class diagram per source file, with a class per
// protocol and per notification.
package com.valrenia.pumlgen

import com.google.common.collect.Multimap
import com.valrenia.npl.lang.GeneratedFile
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.Type
import java.net.URL
import java.nio.file.Paths

object NplPumlObjectGenerator {
    @JvmStatic
    fun generateFiles(prototypes: Multimap<URL, Proto<Type>>): List<GeneratedFile> = prototypes.asMap().map { (url, protos) ->
        val name = Paths.get(url.toURI()).fileName.toString().substringBeforeLast('.')
        GeneratedFile(protos.first().protoId.qualifiedPath.drop(1) + "/$name.puml", buildString {
            appendLine("@startuml")
            protos.forEach { proto ->
                val fields = proto.parameters.map { "${it.name} : ${it.type}" }
                when (proto) {
                    is ProtocolProto -> appendClass(
                        proto.name, "protocol",
                        proto.parties.map { "party $it" } + fields +
                            proto.permissions.map { "[${it.party}] ${it.name}(${signature(it.parameters)})" } +
                            proto.states.map { "state $it" },
                    )
                    is NotificationProto -> appendClass(proto.name, "notification", fields)
                }
            }
            appendLine("@enduml")
        })
    }

    private fun signature(parameters: List<Parameter>) = parameters.joinToString { "${it.name} : ${it.type}" }

    private fun StringBuilder.appendClass(name: String, stereotype: String, members: List<String>) {
        appendLine("class $name <<$stereotype>> {")
        members.forEach { appendLine("  $it") }
        appendLine("}")
    }
}
