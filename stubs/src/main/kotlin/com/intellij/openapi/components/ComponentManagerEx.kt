// Stand-in for the IntelliJ Platform's ComponentManagerEx (host, not served): named as a supertype in the Kotlin
// metadata of the core's MockProject but absent from the kotlin-compiler jar; empty, so the launcher can subclass MockProject.
package com.intellij.openapi.components

interface ComponentManagerEx : ComponentManager
