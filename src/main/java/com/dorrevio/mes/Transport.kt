/*
 * Declares a suspending JSON request to a server path, defaulting to GET with empty credentials.
 */
package com.dorrevio.mes

import org.json.JSONObject

interface Transport { suspend fun request(server: String, path: String, method: String = "GET", body: JSONObject? = null, credentials: Credentials = Credentials(), key: String? = null): JSONObject }
