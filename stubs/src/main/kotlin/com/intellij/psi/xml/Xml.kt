// Stand-in for the IntelliJ Platform's XML PSI (host, not served): only the members this plug-in needs.
package com.intellij.psi.xml

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface XmlTag : PsiElement {
  fun getName(): String
}

interface XmlFile : PsiFile {
  fun getRootTag(): XmlTag?
}
