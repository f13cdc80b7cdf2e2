// Stand-in for the IDE's local file system and document saving (host, not served): the core's local files are read-only
// and made anew on every look-up; the IDE's are writable, one object per path, and its documents are saved to disk.
package launcher

import com.intellij.mock.MockFileDocumentManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.local.CoreLocalFileSystem
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.stubs.CoreStubTreeLoader
import com.intellij.psi.stubs.ObjectStubTree
import com.intellij.psi.stubs.PsiFileStub
import com.intellij.psi.stubs.StubTree
import com.intellij.psi.stubs.StubTreeBuilder
import com.intellij.util.indexing.FileContentImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

/** The "file" file system: one [HostFile] per path, created, written, renamed and deleted on disk. */
class HostLocalFileSystem : CoreLocalFileSystem() {
  private val files = ConcurrentHashMap<Path, HostFile>()

  internal fun file(path: Path?): HostFile? {
    val p = path?.toAbsolutePath()?.normalize() ?: return null
    if (!Files.exists(p)) { files.remove(p); return null }
    return files.computeIfAbsent(p) { HostFile(this, it) }
  }

  private fun pathOf(file: VirtualFile): Path = Path.of(file.path)

  override fun findFileByPath(path: String): VirtualFile? = runCatching { file(Path.of(path)) }.getOrNull()
  override fun findFileByIoFile(file: File): VirtualFile? = file(file.toPath())
  override fun findFileByNioFile(file: Path): VirtualFile? = file(file)
  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  override fun createChildFile(requestor: Any?, parent: VirtualFile, name: String): VirtualFile =
    file(Files.createFile(pathOf(parent).resolve(name))) ?: throw IOException("Cannot create $name in $parent")

  override fun createChildDirectory(requestor: Any?, parent: VirtualFile, name: String): VirtualFile =
    file(Files.createDirectories(pathOf(parent).resolve(name))) ?: throw IOException("Cannot create $name in $parent")

  override fun deleteFile(requestor: Any?, file: VirtualFile) {
    val p = pathOf(file)
    p.toFile().deleteRecursively()
    files.keys.removeIf { it.startsWith(p) }
    // The IDE closes the editors of a deleted file.
    SwingUtilities.invokeLater { ProjectManager.getInstance().openProjects.forEach { FileEditorManager.getInstance(it).closeFile(file) } }
  }

  override fun renameFile(requestor: Any?, file: VirtualFile, newName: String) {
    val p = pathOf(file)
    Files.move(p, p.resolveSibling(newName))
    files.keys.removeIf { it.startsWith(p) }
  }

  override fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile) {
    val p = pathOf(file)
    Files.move(p, pathOf(newParent).resolve(p.fileName))
    files.keys.removeIf { it.startsWith(p) }
  }

  override fun copyFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile =
    file(Files.copy(pathOf(file), pathOf(newParent).resolve(copyName))) ?: throw IOException("Cannot copy $file")
}

/** A file or folder on disk; its state is read from disk on each call. */
class HostFile internal constructor(private val fs: HostLocalFileSystem, private val nio: Path) : CoreLocalVirtualFile(fs, nio) {
  @Volatile private var stamp = 0L

  override fun isWritable() = Files.isWritable(nio)
  override fun isValid() = Files.exists(nio)
  override fun isDirectory() = Files.isDirectory(nio)
  override fun getLength() = if (Files.isRegularFile(nio)) Files.size(nio) else 0L
  override fun getTimeStamp() = if (Files.exists(nio)) Files.getLastModifiedTime(nio).toMillis() else 0L
  override fun getModificationStamp() = timeStamp + stamp
  override fun getParent(): VirtualFile? = fs.file(nio.parent)
  override fun getChildren(): Array<VirtualFile> =
    if (!Files.isDirectory(nio)) VirtualFile.EMPTY_ARRAY
    else Files.list(nio).use { s -> s.sorted().toList().mapNotNull { fs.file(it) }.toTypedArray() }
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() {
        Files.write(nio, toByteArray())
        stamp++
        (FileDocumentManager.getInstance() as? HostFileDocumentManager)?.contentsChanged(this@HostFile)
      }
    }
}

/** Documents of files, kept per file object; saving writes their text to disk in the file's charset. */
class HostFileDocumentManager : MockFileDocumentManagerImpl(CACHED, { DocumentImpl(it) }) {
  private val saved = ConcurrentHashMap<Document, Long>()
  /** Told of every file document's changes, as the IDE's event multicaster tells the project's PsiDocumentManager. */
  val listeners = mutableListOf<DocumentListener>()

  // The core's manager caches documents under another key than the one getCachedDocument reads.
  override fun getDocument(file: VirtualFile): Document? = super.getDocument(file)?.also { doc ->
    file.putUserData(CACHED, doc)
    if (saved.putIfAbsent(doc, doc.modificationStamp) == null) listeners.forEach { doc.addDocumentListener(it) }
  }

  /** A file written on disk reloads its document when that has no unsaved changes, as the IDE does. */
  internal fun contentsChanged(file: VirtualFile) {
    val document = getCachedDocument(file) ?: return
    if (!isDocumentUnsaved(document) && document.text != LoadTextUtil.loadText(file).toString()) reloadFromDisk(document, null)
  }

  override fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (!isDocumentUnsaved(document) || !file.isValid) return
    ApplicationManager.getApplication().runWriteAction {
      file.setBinaryContent(document.text.toByteArray(file.charset))
    }
    saved[document] = document.modificationStamp
  }

  override fun saveDocumentAsIs(document: Document) = saveDocument(document)

  override fun isDocumentUnsaved(document: Document) = saved[document]?.let { it != document.modificationStamp } ?: false

  override fun reloadFromDisk(document: Document, project: Project?) {
    val file = getFile(document) ?: return
    ApplicationManager.getApplication().runWriteAction { document.setText(LoadTextUtil.loadText(file)) }
    saved[document] = document.modificationStamp
  }

  override fun getLineSeparator(file: VirtualFile?, project: Project?) = "\n"

  private companion object { val CACHED = Key.create<Document>("host.document") }

  /** Saves every document changed since it was loaded or saved. */
  fun saveAllDocuments() {
    saved.keys.toList().forEach(::saveDocument)
  }
}

/** Saves every changed document, as the IDE does before it exits, builds or runs. */
fun saveAllDocuments() = (FileDocumentManager.getInstance() as HostFileDocumentManager).saveAllDocuments()

/** Builds a file's stubs from the text its PSI is parsed from, which is its document's while that is unsaved, as the IDE does. */
class HostStubTreeLoader : CoreStubTreeLoader() {
  override fun build(project: Project?, vFile: VirtualFile, psiFile: PsiFile?): ObjectStubTree<*>? {
    val documents = FileDocumentManager.getInstance()
    val unsaved = documents.getCachedDocument(vFile)?.let(documents::isDocumentUnsaved) == true
    if (!unsaved || psiFile == null) return super.build(project, vFile, psiFile)
    val stub = StubTreeBuilder.buildStubTree(FileContentImpl.createByText(vFile, psiFile.viewProvider.contents, project))
    return (stub as? PsiFileStub<*>)?.let(::StubTree)
  }
}
