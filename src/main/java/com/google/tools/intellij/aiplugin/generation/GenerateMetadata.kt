package com.google.tools.intellij.aiplugin.generation

/** Completion request metadata asking for code generation; [jobRunningStateReceiver] hears when the job runs. */
data class GenerateMetadata(
  val isGenerateCodeRequest: Boolean?,
  val jobRunningStateReceiver: (Boolean) -> Unit = {},
)
