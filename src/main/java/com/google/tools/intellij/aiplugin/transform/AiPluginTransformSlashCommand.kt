package com.google.tools.intellij.aiplugin.transform

import com.android.studio.ml.transform.TransformSlashCommand

/** The slash commands the transformCode API knows. */
enum class AiPluginTransformSlashCommand(override val command: String) : TransformSlashCommand {
  DOC("/doc"),
  FIX("/fix"),
  GENERATE("/generate"),
  SIMPLIFY("/simplify"),
}

/** The API's name of [command] in TransformCodeRequest.command. */
fun convertToCcpaTransformApiCommand(command: AiPluginTransformSlashCommand): String = command.name
