package com.google.cloud.tools.intellij.experimentation

import com.google.api.services.cloudcode_pa.v1internal.model.Flag

fun Flag.getValue(): String {
  // Checked in order bool, float, int, string; none set yields "".
  return when {
    boolValue != null -> boolValue.toString()
    floatValue != null -> floatValue.toString()
    intValue != null -> intValue.toString()
    stringValue != null -> stringValue.toString()
    else -> ""
  }
}

/** The value type of an experiment flag. */
enum class FlagType {
  BOOLEAN,
  INT,
  FLOAT,
  STRING,
}

/** A flag the experiments service may set; [productionDefault] holds while the service names no value. */
data class ExperimentFlag<T>(val experimentName: String, val productionDefault: T, val type: FlagType)
