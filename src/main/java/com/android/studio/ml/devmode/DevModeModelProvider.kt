/*
 * Wraps another model provider so that chat, code-generation and completion requests can be
 * recorded to [DevModeCache] and played back from it. Each request becomes a text key plus a
 * shorter question, and DevModeCache.lookup decides from the playback behavior whether a cached
 * answer is used: null means ask the backend, and in the test behaviors a miss throws. Backend
 * answers pass through unchanged and are then recorded, with Content turned into Part by toPart
 * and back by toContent. All other members delegate to [backend] on every access, so a later
 * setBackend takes effect at once.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CitationHandler
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.PrivacyOptOutSubmitter
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.devmode.DevModeCache.Entry
import com.android.studio.ml.devmode.DevModeCache.Part
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Development mode: answers like its [backend] provider, but records the exchanges in
 * [DevModeCache] and plays cached answers back as [DevModePlayback.behavior] says.
 */
class DevModeModelProvider : ModelProvider {
  override val id = "com.android.studio.ml.devmode.DevModeModel"

  /**
   * Null until setBackend is called; until then the backend getter searches the extension list on
   * every read.
   */
  private var backendOrNull: ModelProvider? = null

  /** The provider asked for what the cache does not answer; the first other registered one by default. */
  val backend: ModelProvider
    get() =
      backendOrNull
        ?: ModelProvider.EP_NAME.extensionList.firstOrNull { it !is DevModeModelProvider }
        ?: error("Dev mode needs another registered model provider")

  /**
   * Rejects any DevModeModelProvider, just as the default lookup in the backend getter skips them,
   * so dev mode never answers through another dev mode provider.
   */
  internal fun setBackend(provider: ModelProvider) {
    require(provider !is DevModeModelProvider) { "Dev mode can't back itself" }
    backendOrNull = provider
  }

  /**
   * Created once, but both wrappers read backend on each call, so they follow a later setBackend.
   */
  override val model: Model = DevModeModel()
  override val completionModel: CompletionModel = DevModeCompletionModel()
  /**
   * These getters re-resolve backend on each read instead of holding the provider found at
   * construction.
   */
  override val transformService: TransformService get() = backend.transformService
  override val citationHandler: CitationHandler get() = backend.citationHandler
  override val errorHandler: ErrorHandler get() = backend.errorHandler
  override val licensingIssue: Flow<ModelIssue?> get() = backend.licensingIssue
  override val privacyOptOutSubmitter: PrivacyOptOutSubmitter? get() = backend.privacyOptOutSubmitter
  override val isEnabled: Boolean get() = backend.isEnabled
  override val isGeoLocked: Boolean get() = backend.isGeoLocked
  override val state: ModelProvider.State get() = backend.state
  override val completionEventListener: SmlCodeCompletionEventListener? get() = backend.completionEventListener
  override val codeEditedListener: SmlCodeEditedListener? get() = backend.codeEditedListener

  override fun reportClientEvent(event: ChatBotEvent) = backend.reportClientEvent(event)
  override fun createOnboardingProvider(project: Project): OnboardingProvider = backend.createOnboardingProvider(project)
  override fun configurableContributors(): List<ConfigurableContributor> = backend.configurableContributors()
  override fun featureFlags(): StudioBotFlags = backend.featureFlags()
  override fun productBranding(): ProductBrandingProvider = backend.productBranding()
  override fun metricsReporter(): MetricsReporter = backend.metricsReporter()

  private inner class DevModeModel : Model {
    override fun config() = backend.model.config()

    // The flow is cold, so the lookup happens only when it is collected; on a hit the cached parts
    // are emitted in order and the backend is not asked at all.
    override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
      val key = promptKey(prompt)
      val question = lastQuestion(prompt)
      // Returns null in Live or on a Replay miss; in Test and TestQueryOnly a miss throws
      // IllegalStateException out of the flow.
      val cached = DevModeCache.lookup(DevModeDataType.CHAT, key, question)
      if (cached != null) {
        cached.parts.forEach { emit(it.toContent()) }
        return@flow
      }
      // Each backend item is forwarded as it arrives and also kept; the record is written only
      // after the backend flow completes, so a failing or cancelled stream records nothing.
      val received = mutableListOf<Content>()
      backend.model.generateContent(prompt, config).collect {
        received += it
        emit(it)
      }
      DevModeCache.record(Entry(DevModeDataType.CHAT, key, question, received.map { it.toPart() }))
    }

    override suspend fun generateCode(
      userQuery: String,
      file: FileWithSelection,
      language: MimeType,
      config: GenerationConfig,
      history: Prompt?,
      diffResponses: Boolean,
      blob: Blob?,
    ): List<Content> {
      // The key joins query, path, selection, full text, language and the diff flag with newlines,
      // then the history's prompt key; blob and config are not part of it, so requests differing
      // only in those share a cached answer.
      val key =
        listOf(userQuery, file.path, file.selected, file.full, language.toString(), diffResponses.toString())
          .joinToString("\n") + (history?.let { "\n" + promptKey(it) } ?: "")
      // The question is the user query alone, which is what TestQueryOnly matches on.
      DevModeCache.lookup(DevModeDataType.CODE, key, userQuery)?.let { entry ->
        return entry.parts.map { it.toContent() }
      }
      val result = backend.model.generateCode(userQuery, file, language, config, history, diffResponses, blob)
      DevModeCache.record(Entry(DevModeDataType.CODE, key, userQuery, result.map { it.toPart() }))
      return result
    }
  }

  private inner class DevModeCompletionModel : CompletionModel {
    override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
      // The NUL separates prefix from suffix within the key; the question is the prefix's last
      // line, e.g. prefix "fun a() {\n  val x" gives "  val x".
      val key = "${req.filePath}\n${req.prefix}\u0000${req.suffix}"
      val question = req.prefix.substringAfterLast('\n')
      // Cached texts become samples with score 1f, no extra data and their list index; a part
      // without text gives an empty completion.
      DevModeCache.lookup(DevModeDataType.COMPLETION, key, question)?.let { entry ->
        return SmlCodeCompletionResponse(
          entry.parts.mapIndexed { i, part -> SmlCodeCompletionSample(part.text ?: "", 1f, emptyList(), i) }
        )
      }
      val response = backend.completionModel.complete(req)
      // Only each suggestion's completion text is kept, so other suggestion fields come back as
      // the fixed values above on replay.
      val parts = response.suggestions.map { Part(text = it.completion) }
      DevModeCache.record(Entry(DevModeDataType.COMPLETION, key, question, parts))
      return response
    }

    override fun isSupportedLanguage(mimeType: MimeType) = backend.completionModel.isSupportedLanguage(mimeType)

    override fun flags() = backend.completionModel.flags()

    override val quotaStatus get() = backend.completionModel.quotaStatus
  }
}

/** Makes [model] the provider that this dev mode provider records and falls back to. */
fun DevModeModelProvider.setDevModeBackendModel(model: ModelProvider) = setBackend(model)

/**
 * Each message is prefixed with its class's simple name, so the same text under a different role
 * gives a different key.
 */
private fun promptKey(prompt: Prompt): String =
  prompt.messages.joinToString("\n") { message ->
    message.javaClass.simpleName + ": " + message.chunks.joinToString("") { it.text() }
  }

/**
 * Uses the last user message only; a prompt without one gives an empty question.
 */
private fun lastQuestion(prompt: Prompt): String =
  prompt.messages.lastOrNull { it is Prompt.UserMessage }?.chunks?.joinToString("") { it.text() } ?: ""

/**
 * Code chunks are fenced with their language; a blob is described by mime type, size and content
 * hash, so equal bytes give equal text.
 */
private fun Prompt.Chunk.text(): String =
  when (this) {
    is Prompt.TextChunk -> text
    is Prompt.CodeChunk -> "```${language ?: ""}\n$text\n```"
    is Prompt.BlobChunk -> "[$mimeType, ${data.size} bytes, ${data.contentHashCode()}]"
  }

/**
 * Text stays text and a function call keeps its name and args.
 */
private fun Content.toPart(): Part =
  when (this) {
    is Content.TextContent -> Part(text = text)
    is Content.FunctionCall -> Part(call = name, args = args)
  }

/**
 * A part with a call name becomes a function call (missing args become an empty map); otherwise a
 * text, empty when the part has none.
 */
private fun Part.toContent(): Content =
  if (call != null) Content.FunctionCall(call, args ?: emptyMap()) else Content.TextContent(text ?: "")
