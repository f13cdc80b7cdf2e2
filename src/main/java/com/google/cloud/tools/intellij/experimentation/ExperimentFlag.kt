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
