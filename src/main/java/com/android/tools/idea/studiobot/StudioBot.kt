package com.android.tools.idea.studiobot

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The entry point of the AI assistant for other parts of the IDE (an application service). */
interface StudioBot {
  companion object {
    @JvmStatic fun getInstance(): StudioBot = service<StudioBot>()
  }

  /** True when the active model provider is ready to take requests. */
  fun isAvailable(): Boolean

  /** The maximum size, in characters, of a request submitted to the bot. */
  val MAX_QUERY_CHARS: Int

  /** True when the user allows sending context from [project] (code, files) to the model. */
  fun isContextAllowed(project: Project): Boolean

  fun chat(project: Project): ChatService

  fun aiExcludeService(project: Project): AiExcludeService

  /** The model of the given [modelType]. */
  fun model(project: Project, modelType: ModelType = ModelType.CHAT): Model
}
