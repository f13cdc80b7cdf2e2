// Stand-in for the IntelliJ Platform's JavaSourceRootType (host, not served): the two root kinds this plug-in asks for.
package org.jetbrains.jps.model.java

class JavaSourceRootType private constructor(val isForTests: Boolean) {
  companion object {
    @JvmField val SOURCE = JavaSourceRootType(false)
    @JvmField val TEST_SOURCE = JavaSourceRootType(true)
  }
}
