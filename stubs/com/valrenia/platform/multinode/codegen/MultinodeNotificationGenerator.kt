// Stand-in for the NPL multinode notification generator: one JSON definition per notification.
package com.valrenia.platform.multinode.codegen

import com.google.common.collect.Multimap
import com.valrenia.npl.lang.GeneratedFile
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.Type
import io.swagger.v3.core.util.Json
import java.net.URL

object MultinodeNotificationGenerator {
    @JvmStatic
    fun generateFiles(prototypes: Multimap<URL, Proto<Type>>): List<GeneratedFile> =
        prototypes.values().filterIsInstance<NotificationProto>().map { notification ->
            val definition = mapOf(
                "name" to notification.name,
                "package" to notification.packageName,
                "parameters" to notification.parameters.map { mapOf("name" to it.name, "type" to it.type) },
                "returns" to notification.returnType,
            )
            GeneratedFile(notification.protoId.qualifiedPath.drop(1) + "/${notification.name}.json", Json.pretty(definition))
        }
}
