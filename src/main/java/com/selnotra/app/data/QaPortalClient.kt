package com.selnotra.app.data

import org.json.JSONObject

/** A missing or JSON null value reads as an empty string, never the literal "null". */
fun JSONObject.jsonText(name: String): String =
    if (isNull(name)) "" else optString(name)
