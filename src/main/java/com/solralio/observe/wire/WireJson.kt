package com.solralio.observe.wire

import kotlinx.serialization.json.Json

/** The wire format: null fields are left out, defaults such as `type` are written. */
internal val wireJson = Json {
    // A null property is left out, not written as null.
    explicitNulls = false
    encodeDefaults = true
}
