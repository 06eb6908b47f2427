/*
 * Builds an ordered production route from an order's JSON spec. Each enabled process becomes a
 * RouteNode carrying its workstations and its direct predecessors from the card configs. The nodes
 * are then released in layers: a node joins the route once all of its known predecessors are
 * already placed.
 */
package com.dorrevio.mes

import org.json.JSONObject

object RoutePlanner {
    fun fromOrder(order: JSONObject): List<RouteNode> {
        val spec = order.obj("production_spec")
        val rules = spec.obj("processes")
        val cards = spec.obj("card_configs")
        // Nodes are sorted by code, so nodes within the same layer keep code order.
        val nodes = rules.keys().asSequence()
            .filter { rules.obj(it).optBoolean("enabled", true) }
            .sorted()
            .map { code ->
                val row = rules.obj(code)
                val name = row.text("name", code)
                val workstations = row.array("workstation_codes").strings()
                    .ifEmpty { row.text("workstation_code").takeIf { it.isNotBlank() }?.let(::listOf).orEmpty() }
                val previous = cards.obj(code).array("direct_previous").strings()
                RouteNode(code, name, workstations, previous)
            }
            .toList()

        val codes = nodes.map(RouteNode::code).toSet()
        val pending = nodes.toMutableList()
        val route = mutableListOf<RouteNode>()
        while (pending.isNotEmpty()) {
            // Predecessors that name no enabled process are ignored. For example, A, then B after
            // A, then C after B and X gives the route A, B, C.
            val opened = pending.filter { node ->
                node.previous.filter { it in codes }.all { previous -> route.any { it.code == previous } }
            }
            // If nothing can be released while nodes remain, a cycle exists and this throws
            // IllegalArgumentException.
            require(opened.isNotEmpty()) { "服务器工艺路线存在循环，请联系管理员核对" }
            route += opened
            pending.removeAll(opened.toSet())
        }
        return route
    }
}
