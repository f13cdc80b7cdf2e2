/*
 * Declares a separate AiPluginException subtype, with no members of its own, that can be caught on
 * its own.
 */
package com.google.tools.intellij.aiplugin

class EmptySuggestionException : AiPluginException()
