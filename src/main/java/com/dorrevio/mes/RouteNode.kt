/*
 * A route node's code, name, stations and previous entries.
 */
package com.dorrevio.mes

data class RouteNode(val code: String, val name: String, val stations: List<String>, val previous: List<String>)
