// Stand-in for the IntelliJ Platform's @Service (cut down in the kotlin-compiler jar): adds the level.
package com.intellij.openapi.components

/** Marks a light service, made on first request at the given levels (the application when none is given). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}
