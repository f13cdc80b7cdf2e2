// Stand-in for the IDE's PomModel (host, not served; the core's is cut out of the kotlin-compiler jar): runs a PSI
// change, writes what it changed into the file's document and counts it as a PSI modification; then, as the IDE's
// postponed formatting does, has the code style lay out the code that the change added.
package launcher

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.pom.PomModel
import com.intellij.pom.PomModelAspect
import com.intellij.pom.PomTransaction
import com.intellij.pom.tree.TreeAspect
import com.intellij.pom.tree.events.impl.TreeChangeEventImpl
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil
import com.intellij.psi.impl.PsiDocumentManagerBase
import com.intellij.psi.impl.PsiManagerEx

class HostPomModel(private val project: Project) : UserDataHolderBase(), PomModel {
  private val tree = TreeAspect()
  private var formatting = false

  override fun <T : PomModelAspect> getModelAspect(aClass: Class<T>): T? = tree.takeIf(aClass::isInstance)?.let(aClass::cast)

  override fun runTransaction(transaction: PomTransaction) {
    val file = transaction.changeScope.containingFile
    val physical = file?.isPhysical == true
    val documents = PsiDocumentManager.getInstance(project) as PsiDocumentManagerBase
    val synchronizer = documents.synchronizer
    val document = if (physical) documents.getCachedDocument(file) else null
    val psi = PsiManager.getInstance(project) as PsiManagerEx
    psi.beforeChange(physical)
    document?.let { synchronizer.startTransaction(project, it, file) }
    var changes: TreeChangeEventImpl? = null
    try {
      transaction.run()
      changes = transaction.accumulatedEvent?.getChangeSet(tree) as? TreeChangeEventImpl
      if (document != null && changes != null) synchronizer.processEvents(changes, file)
    } finally {
      document?.let { synchronizer.commitTransaction(it) }
      psi.afterChange(physical)
    }
    if (formatting || changes == null) return
    // Nodes that code generated (not parsed from text), as CodeEditUtil marks them.
    val added = changes.sortedChanges.flatMap { c -> c.affectedChildren.mapNotNull { c.getChangeByChild(it).newChild?.let { n -> c.changedParent to n } } }
      .filter { (parent, node) -> node.treeParent === parent && CodeEditUtil.isNodeGenerated(node) }
    formatting = true
    try {
      added.forEach { (parent, node) -> CodeStyleManager.getInstance(project).reformatNewlyAddedElement(parent, node) }
    } finally {
      formatting = false
    }
  }
}
