// Stand-in for the IDE's PSI navigation service (host, not served): the core's PSI files navigate through
// PsiNavigationSupport, which only the IDE registers; here a PSI element opens its file in the editor at its offset.
package launcher

import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

class HostPsiNavigationSupport : PsiNavigationSupport() {
  override fun getDescriptor(element: PsiElement): Navigatable? =
    element.containingFile?.virtualFile?.let { createNavigatable(element.project, it, element.textOffset) }

  override fun createNavigatable(project: Project, vFile: VirtualFile, offset: Int): Navigatable = OpenFileDescriptor(project, vFile, offset)

  override fun canNavigate(element: PsiElement): Boolean = element.containingFile?.virtualFile?.isValid == true

  override fun navigateToDirectory(psiDirectory: PsiDirectory, requestFocus: Boolean) {}
}
