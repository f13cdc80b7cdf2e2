// Stand-in for the IDE's PomModel (host, not served; the core's is cut out of the kotlin-compiler jar): runs a PSI
// change, writes what it changed into the file's document and counts it as a PSI modification.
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
import com.intellij.psi.impl.PsiDocumentManagerBase
import com.intellij.psi.impl.PsiManagerEx

class HostPomModel(private val project: Project) : UserDataHolderBase(), PomModel {
  private val tree = TreeAspect()

  override fun <T : PomModelAspect> getModelAspect(aClass: Class<T>): T? = tree.takeIf(aClass::isInstance)?.let(aClass::cast)

  override fun runTransaction(transaction: PomTransaction) {
    val file = transaction.changeScope.containingFile
    val synchronizer = (PsiDocumentManager.getInstance(project) as PsiDocumentManagerBase).synchronizer
    val document = file?.takeIf { it.isPhysical }?.let { PsiDocumentManager.getInstance(project).getCachedDocument(it) }
    val psi = PsiManager.getInstance(project) as PsiManagerEx
    psi.beforeChange(file?.isPhysical == true)
    document?.let { synchronizer.startTransaction(project, it, file) }
    try {
      transaction.run()
      val changes = transaction.accumulatedEvent?.getChangeSet(tree) as? TreeChangeEventImpl
      if (document != null && changes != null) synchronizer.processEvents(changes, file)
    } finally {
      document?.let { synchronizer.commitTransaction(it) }
      psi.afterChange(file?.isPhysical == true)
    }
  }
}
