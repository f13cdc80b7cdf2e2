@file:JvmName("JvmCodeSelectionExtractorKt")

package com.android.studio.ml.bot.action

// Matches a file-level annotation line, e.g. @file:JvmName("Name")
internal val RE_FILE_ANNOTATION = Regex("""@file:\w+\("\w+"\)\n""")

// Matches a leading block comment such as a copyright header
internal val RE_COPYRIGHT = Regex("""^\s*/\*\n(\s\*[^/].*\n)*\s\*/\n*""")

// Matches a leading package declaration
internal val RE_PACKAGE = Regex("""^\s*package \w+(\.\w+)*;?\n*""")

// Matches a leading block of import statements
internal val RE_IMPORTS = Regex("""^\s*(import( static)? \w+(\.[\w*]+)+;?\n)+\n*""")
