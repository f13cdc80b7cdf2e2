/*
 * Mutable template record holding a name, prompt text and two flags.
 */
package com.android.studio.ml.templates

data class PromptTemplate(var name: String = "", var text: String = "", var executeImmediately: Boolean = false, var enabled: Boolean = false)
{
}
