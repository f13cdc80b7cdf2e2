package com.android.studio.ml.designer.compose.utils

/**
 * Annotates which kind of Kotlin structure this represents.
 */
enum class KotlinCodeFragmentType {
  /**
   * CLASS and DECLARATION parse identically; each must hold exactly one declaration.
   */
  IMPORTS, CLASS, DECLARATION, BLOCK, COMMENT
}
