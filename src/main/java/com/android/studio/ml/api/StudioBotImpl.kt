package com.android.studio.ml.api

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.experimental.GeminiModel
import com.android.studio.ml.experimental.GeminiModels
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelType
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Application-level implementation of [StudioBot].
 */
@Service(Service.Level.APP)
class StudioBotImpl: StudioBot {

  /**
   * Only Ready counts as available. With no else branch, a new state type must be handled here
   * before this compiles.
   */
  override fun isAvailable(): Boolean = when (ModelProvider.activeModelProvider().state) {
    is ModelProvider.State.Ready -> true
    is ModelProvider.State.MissingRequirements -> false
    is ModelProvider.State.Onboarding -> false
  }

  /** Gets the max size, in characters, of a request submitted to the bot.  */
  override val MAX_QUERY_CHARS get() = 22000

  override fun isContextAllowed(project: Project): Boolean {
    // A missing settings service throws rather than returning false. A failed lookup is therefore
    // never mistaken for context sharing being turned off.
    return service<StudioBotAppSettings>().isContextSharingEnabled(project)
  }

  override fun chat(project: Project): ChatServiceImpl = ChatServiceImpl.getInstance(project)

  /**
   * Returns a project level instance of [AiExcludeService]
   *
   * @param project current project
   * @return Instance of [AiExcludeService] for the current project
   */
  override fun aiExcludeService(project: Project): AiExcludeServiceImpl {
    // Throws rather than returning null when the project has no such service.
    return project.service<AiExcludeServiceImpl>()
  }

  /**
   * Gets a [Model] for the given type.
   */
  override fun model(project: Project, modelType: ModelType): Model {
    // Only CHAT follows the active provider. The experimental types always get a fixed Gemini
    // model, whatever provider is active and whether or not it is ready.
    return when (modelType) {
      ModelType.CHAT -> ModelProvider.activeModelProvider().model
      ModelType.EXPERIMENTAL_LONG_CONTEXT -> {
        GeminiModel.geminiModel(GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT)
      }
      ModelType.EXPERIMENTAL_FLASH -> {
        GeminiModel.geminiModel(GeminiModels.GEMINI_EXP)
      }
    }
  }
}
