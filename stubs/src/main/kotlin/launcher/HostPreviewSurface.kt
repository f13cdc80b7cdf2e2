// Stand-in for the IDE's Compose preview (host, not served; it renders composables on a design surface): for a Kotlin
// file with @Preview functions, a surface with a plain placeholder picture per preview. Its data context gives the
// design surface, whose scene managers answer the preview element instance that points at each @Preview function.
package launcher

import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.common.model.NlComponent
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.common.surface.SceneView
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.preview.PreviewElementInstance
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.RenderedImage
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import java.awt.Color
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

object HostPreviewSurface {
  /** The group whose actions the surface's context menu holds (plugin.xml adds to it). */
  const val POPUP_GROUP = "ComposePreviewSurfacePopupMenu"

  /** The surface for [file]: one picture per @Preview function, each a JLabel; null when the file has none. */
  fun create(project: Project, file: VirtualFile): JPanel? {
    val previews = runReadAction {
      (PsiManager.getInstance(project).findFile(file) as? KtFile)?.declarations.orEmpty().filterIsInstance<KtNamedFunction>()
        .filter { f -> f.annotationEntries.any { it.shortName?.asString() == "Preview" } }
        .mapNotNull { f -> f.bodyExpression?.let { f.name.orEmpty() to SmartPointerManager.createPointer<PsiElement>(it) } }
    }
    if (previews.isEmpty()) return null
    val managers = previews.map { (_, body) ->
      val instance = object : PreviewElementInstance { override val previewBody = body }
      LayoutlibSceneManager(NlModel(DataContext { if (it == PREVIEW_ELEMENT_INSTANCE.name) instance else null })).also { Disposer.register(project, it) }
    }
    val surface = NlDesignSurface(managers)
    val panel = JPanel(GridLayout(0, 1, 0, 8))
    panel.border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
    previews.zip(managers).forEach { (preview, manager) ->
      val image = placeholder()
      manager.renderResult = RenderResult(RenderedImage(image))
      val picture = JLabel(preview.first, ImageIcon(image), JLabel.CENTER)
      picture.horizontalTextPosition = JLabel.CENTER
      picture.verticalTextPosition = JLabel.BOTTOM
      // Pressing a picture (either button) selects its preview and makes it the one under the mouse.
      picture.addMouseListener(object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
          surface.sceneViewAtMousePosition = SceneView(manager)
          surface.selectionModel.selection = listOf(NlComponent(manager.model))
        }
      })
      panel.add(picture)
    }
    DataManager.registerDataProvider(panel, DataProvider { if (it == DesignerDataKeys.DESIGN_SURFACE.name) surface else null })
    return panel
  }

  /** A plain rendering: one solid light rectangle with a darker frame. */
  private fun placeholder(): BufferedImage {
    val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
      color = Color(0xE8F0FE)
      fillRect(0, 0, 160, 120)
      color = Color(0x5F6368)
      drawRect(0, 0, 159, 119)
      dispose()
    }
    return image
  }
}
