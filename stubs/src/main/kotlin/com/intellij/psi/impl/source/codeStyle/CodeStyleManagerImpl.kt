// Stand-in for the IntelliJ Platform's code style and formatter (host, not served): the whitespace of Kotlin and Java
// code by nesting. A line is indented one step per bracket ({, ( or [) open around it, a step being the editor's
// indent size as the IDE detects it from the file (its smallest indent; 4 in a file without one); a doc comment's
// inner lines one space more. Only whitespace changes, through PSI, so physical files write it into their documents.
package com.intellij.psi.impl.source.codeStyle

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.TokenType
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.Indent
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.impl.source.tree.TreeUtil
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ThrowableRunnable

class CodeStyleManagerImpl(private val project: Project) : CodeStyleManager() {
  override fun getProject(): Project = project

  override fun reformat(element: PsiElement): PsiElement = reformat(element, false)
  override fun reformat(element: PsiElement, canChangeWhiteSpacesOnly: Boolean): PsiElement =
    element.also { layOut(it.containingFile, it.textRange.startOffset, it.textRange.endOffset) }
  override fun reformatRange(element: PsiElement, startOffset: Int, endOffset: Int): PsiElement =
    element.also { layOut(it.containingFile, startOffset, endOffset) }
  override fun reformatRange(element: PsiElement, startOffset: Int, endOffset: Int, canChangeWhiteSpacesOnly: Boolean): PsiElement =
    reformatRange(element, startOffset, endOffset)
  override fun reformatText(file: PsiFile, startOffset: Int, endOffset: Int) = layOut(file, startOffset, endOffset)
  override fun reformatText(file: PsiFile, ranges: Collection<TextRange>) = ranges.forEach { layOut(file, it.startOffset, it.endOffset) }
  override fun adjustLineIndent(file: PsiFile, rangeToAdjust: TextRange) = reformatText(file, rangeToAdjust.startOffset, rangeToAdjust.endOffset)
  override fun adjustLineIndent(file: PsiFile, offset: Int): Int = offset.also { layOut(file, offset, offset) }

  /** Code that PSI edits added: a comment ends its line, and the added lines are indented where they stand. */
  override fun reformatNewlyAddedElement(block: ASTNode, addedElement: ASTNode) {
    val file = addedElement.psi?.containingFile ?: return
    val next = TreeUtil.nextLeaf(addedElement)
    if (next != null && next.psi !is PsiWhiteSpace && TreeUtil.findLastLeaf(addedElement)?.psi?.let { PsiTreeUtil.getParentOfType(it, PsiComment::class.java, false) } != null)
      (next.treeParent as CompositeElement).addLeaf(TokenType.WHITE_SPACE, "\n", next)
    layOut(file, addedElement.startOffset, addedElement.startOffset + addedElement.textLength)
  }

  /** Gives each line break in [start, end] of [file] (and the one just before) the indent of the token after it. */
  private fun layOut(file: PsiFile, start: Int, end: Int) {
    if (file.language.id !in LANGUAGES) return
    val lines = file.text.lines().filter { it.isNotBlank() && !it.trim().startsWith("*") }
    val step = " ".repeat(lines.map { it.takeWhile(' '::equals).length }.filter { it > 0 }.minOrNull() ?: 4)
    val breaks = ArrayList<ASTNode>()
    fun collect(node: ASTNode) {
      if (node.startOffset > end || node.startOffset + node.textLength < start) return
      if (node.psi is PsiWhiteSpace) { if ('\n' in node.chars) breaks += node } else node.getChildren(null).forEach(::collect)
    }
    collect(file.node)
    for (space in breaks) {
      val token = TreeUtil.nextLeaf(space) ?: continue
      val inComment = token.chars.startsWith("*") && PsiTreeUtil.getParentOfType(token.psi, PsiComment::class.java, false) != null
      val text = "\n".repeat(space.chars.count { it == '\n' }) + step.repeat(depth(token)) + (if (inComment) " " else "")
      if (text != space.text) (space as LeafElement).replaceWithText(text)
    }
  }

  /** The brackets open around [token]: among the children before it at each level up; a closing one is outside its own. */
  private fun depth(token: ASTNode): Int {
    var depth = if (token.text in CLOSING) -1 else 0
    var child = token
    while (true) {
      val parent = child.treeParent ?: break
      var sibling = parent.firstChildNode
      while (sibling !== child) {
        if (sibling.textLength == 1 && sibling.firstChildNode == null) depth += if (sibling.text in OPENING) 1 else if (sibling.text in CLOSING) -1 else 0
        sibling = sibling.treeNext
      }
      child = parent
    }
    return depth.coerceAtLeast(0)
  }

  override fun adjustLineIndent(document: Document, offset: Int): Int = offset
  override fun isLineToBeIndented(file: PsiFile, offset: Int): Boolean = false
  override fun getLineIndent(file: PsiFile, offset: Int): String? = null
  override fun getLineIndent(document: Document, offset: Int): String? = null
  override fun getIndent(text: String, fileType: FileType): Indent = throw UnsupportedOperationException("not in the host's code style")
  override fun fillIndent(indent: Indent, fileType: FileType): String = throw UnsupportedOperationException("not in the host's code style")
  override fun zeroIndent(): Indent = throw UnsupportedOperationException("not in the host's code style")
  override fun isSequentialProcessingAllowed(): Boolean = true
  override fun performActionWithFormatterDisabled(r: Runnable) = r.run()
  override fun <T : Throwable> performActionWithFormatterDisabled(r: ThrowableRunnable<T>) = r.run()
  override fun <T> performActionWithFormatterDisabled(r: Computable<T>): T = r.compute()

  private companion object {
    val LANGUAGES = setOf("kotlin", "JAVA")
    val OPENING = setOf("{", "(", "[")
    val CLOSING = setOf("}", ")", "]")
  }
}

/** The indent of a node (the columns before it on its line; only its line's leading whitespace unless [includeNonSpace]). */
class IndentHelperImpl : IndentHelper() {
  override fun getIndent(file: PsiFile, element: ASTNode): Int = getIndent(file, element, false)

  override fun getIndent(file: PsiFile, element: ASTNode, includeNonSpace: Boolean): Int {
    val text = generateSequence(element) { it.treeParent }.last().chars
    val line = text.subSequence(text.lastIndexOf('\n', element.startOffset - 1) + 1, element.startOffset)
    return if (includeNonSpace) line.length else line.takeWhile { it == ' ' || it == '\t' }.length
  }
}
