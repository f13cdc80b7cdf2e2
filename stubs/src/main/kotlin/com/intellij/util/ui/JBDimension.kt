// Stand-in for the IntelliJ Platform's JBDimension (host, not served): a plain Dimension, no scaling.
package com.intellij.util.ui

import java.awt.Dimension

open class JBDimension(width: Int, height: Int) : Dimension(width, height)
