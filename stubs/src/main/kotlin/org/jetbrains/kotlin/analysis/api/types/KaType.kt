// Stand-in for the Kotlin Analysis API type (host, not served): a declared type as written in the source.
package org.jetbrains.kotlin.analysis.api.types

import org.jetbrains.kotlin.psi.KtTypeElement

class KaType(val typeElement: KtTypeElement?) {
  override fun toString() = typeElement?.text ?: "<unresolved>"
}
