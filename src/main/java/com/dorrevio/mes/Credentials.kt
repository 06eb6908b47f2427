/*
 * Holds a user's name, token and admin flag for authenticated requests.
 */
package com.dorrevio.mes

data class Credentials(val username: String = "", val token: String = "", val admin: Boolean = false)
