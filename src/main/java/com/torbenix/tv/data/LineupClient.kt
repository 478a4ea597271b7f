package com.torbenix.tv.data

import org.json.JSONObject

/** Empty-safe string field: "" for missing or null JSON values. */
private fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) optString(key) else ""
