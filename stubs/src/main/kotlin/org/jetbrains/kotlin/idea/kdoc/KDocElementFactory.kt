// Stand-in for the Kotlin IDE plug-in's KDoc factory (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.kdoc

import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.kdoc.psi.api.KDoc
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory

class KDocElementFactory(private val project: Project) {
  /** Parses [text] (a whole `/** ... */` comment) into a KDoc element. */
  fun createKDocFromText(text: String): KDoc {
    val function = KtPsiFactory(project).createDeclaration<KtNamedFunction>("$text\nfun f() {}")
    return requireNotNull(function.docComment) { "Not a KDoc comment: $text" }
  }
}
