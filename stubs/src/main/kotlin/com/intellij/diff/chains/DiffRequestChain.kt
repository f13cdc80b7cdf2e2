// Stand-in for the IntelliJ Platform's diff request chains (host, not served): only the members this plug-in calls.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

interface DiffRequestChain : UserDataHolder {
  val requests: List<DiffRequest>
  var index: Int
}

open class SimpleDiffRequestChain(override val requests: List<DiffRequest>) : UserDataHolderBase(), DiffRequestChain {
  override var index: Int = 0
    set(value) { require(value in requests.indices || requests.isEmpty()); field = value }
}
