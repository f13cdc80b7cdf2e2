/*
 * Holds one part of a message, with Gson field names for its JSON keys; every field is nullable
 * and defaults to null, so any mix can be set.
 */
package com.android.studio.ml.experimental

import com.google.gson.annotations.SerializedName

internal data class Part(
    @SerializedName("text") val text: String? = null,
    @SerializedName("inline_data") val inlineData: InlineData? = null,
    @SerializedName("functionCall") val functionCall: FunctionCall? = null,
    @SerializedName("functionResponse") val functionResponse: FunctionResponse? = null,
)
