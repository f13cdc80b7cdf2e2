package com.google.tools.intellij.aiplugin

/** Base of the back end's own failures. */
open class AiPluginException : Exception()
