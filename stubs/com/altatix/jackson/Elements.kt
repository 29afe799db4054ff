// Replacement for the maker's com.altatix.jackson.mapElements: written from this project's callers.
package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** Each element of this array mapped; empty when the node is not an array (or missing). */
inline fun <R> JsonNode.mapElements(transform: (JsonNode) -> R): List<R> =
    if (isArray) buildList { for (element in this@mapElements) add(transform(element)) } else emptyList()

/** Each element of the array [node] mapped; empty when it is not an array (or missing). */
@JvmName("mapElementsOf")
inline fun <R> mapElements(node: JsonNode, transform: (JsonNode) -> R): List<R> = node.mapElements(transform)
