package com.dorrevio.mes

import java.net.URLEncoder

/** Encodes a URL path segment; spaces become %20 instead of the form-encoding '+'. */
fun pathPart(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
