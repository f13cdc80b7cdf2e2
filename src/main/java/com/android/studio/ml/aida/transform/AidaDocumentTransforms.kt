package com.android.studio.ml.aida.transform

private const val BEGIN_DOCSTRING_MARKER = "/**"
/**
 * The leading space lines the closing marker up under the opening asterisks.
 */
private const val END_DOCSTRING_MARKER = " */"
private const val DOCSTRING_FORMAT_ERROR_USER_MESSAGE = "Can't insert the model response as documentation"
private const val KDOC_MAX_OUTPUT_TOKENS = 512
