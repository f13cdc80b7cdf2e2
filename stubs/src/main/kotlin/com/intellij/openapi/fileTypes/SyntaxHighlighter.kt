// Stand-in for the IntelliJ Platform's SyntaxHighlighter (host, not served): no member is called.
package com.intellij.openapi.fileTypes

interface SyntaxHighlighter
