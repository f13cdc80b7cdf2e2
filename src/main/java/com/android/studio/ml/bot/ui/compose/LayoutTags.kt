/*
 * Builds the dot-separated string tags that name each part of the chat UI, such as
 * "chat.onboarding.scaffold.nextButton". Nested objects add one segment per level by putting a
 * parent prefix in front of their own names. Fixed elements are compile-time constants. Elements
 * that repeat, such as messages, chunks, sample queries, history entries and image attachments,
 * are classes built from an index. Their tag properties are computed once when the class is
 * constructed, so two instances with the same index produce equal strings.
 */
package com.android.studio.ml.bot.ui.compose

object LayoutTags {
  /**
   * Every tag in this object starts with this root segment. Each nested level declares its own
   * private base, which shadows this one inside that level.
   */
  private const val base = "chat"
  const val loadingRoot = "$base.loading"
  const val onboardingRoot = "$base.onboarding"
  const val timelineRoot = "$base.timeline"

  object Onboarding {
    /**
     * Equals onboardingRoot, so topLogo resolves to "chat.onboarding.topLogo".
     */
    private const val base = "$onboardingRoot"
    const val loading = "$onboardingRoot.loading"
    const val available = "$onboardingRoot.available"
    const val topLogo = "${base}.topLogo"

    object Scaffold {
      private const val base = "$onboardingRoot.scaffold"
      const val root = "$base.root"
      const val backButton = "$base.backButton"
      const val nextButton = "$base.nextButton"
    }

    object Authentication {
      private const val base = "$onboardingRoot.authentication"
      const val root = "$base.root"
      const val welcomeLabel = "$base.welcome"
      const val authBlurb = "$base.authBlurb"
      const val authButton = "$base.authButton"
      const val geolockNotice = "$base.geolockNotice"
      const val experimentalNotice = "$base.experimentalNotice"
      const val authorizedLabel = "$base.authorizedLabel"
    }

    object PrivacyNotice {
      private const val base = "$onboardingRoot.privacy"
      const val root = "$base.root"
      const val title = "$base.title"
      const val label = "$base.label"
    }

    object TermsAcceptance {
      private const val base = "$onboardingRoot.terms"
      const val root = "$base.root"
      const val blurb = "$base.blurb"
      const val checkbox = "$base.checkbox"
    }

    object ContextSharing {
      private const val base = "$onboardingRoot.contextSharing"
      const val root = "$base.root"
      const val alwaysShareRadio = "$base.alwaysShareRadio"
      const val askForEveryProjectRadio = "$base.askForEveryProjectRadio"
      const val neverShareRadio = "$base.neverShareRadio"
      const val optProjectInCheckbox = "$base.optProjectInCheckbox"
    }
  }

  object Timeline {
    private const val base = "$timelineRoot"
    /**
     * Inside Timeline this declaration shadows the outer loadingRoot, so it gives
     * "chat.timeline.loading" and not "chat.loading".
     */
    const val loadingRoot = "$base.loading"

    object Content {
      private const val base = "$timelineRoot.content"
      const val root = "$base.root"

      object History {
        private const val base = "$timelineRoot.content.history"
        const val root = "$base.root"
        const val messages = "$base.messages"

        /**
         * Holds the tags for one message in the history list. Its child tag groups take the
         * message itself as their parent.
         */
        class Message(val index: Int) {
          companion object {
            /**
             * Builds the same value as calling Message(index) directly.
             */
            fun withIndex(index: Int) = Message(index)
          }

          /**
           * Here base resolves to History's private base, so Message(3).root is
           * "chat.timeline.content.history.message3" and avatar is
           * "chat.timeline.content.history.message3.avatar".
           */
          val root = "$base.message$index"
          val avatar = "$root.avatar"
          val loadingIndicator = "$root.loadingIndicator"
          /**
           * Feedback, Citations and Attachments read parent.root in their own initializers. These
           * properties must therefore stay declared after root, or they would see root still unset
           * while this object is being built.
           */
          val feedbackActions = Feedback(this)
          val chunksContainer = "$root.chunksContainer"
          fun chunkWithIndex(index: Int) = ChunkWithIndex(this, index)
          class ChunkWithIndex(val parent: Message, val index: Int) {
            val root = "$base${parent.index}.chunk$index"
            val copyButton = "$root.copy"
            val insertAtCursorButton = "$root.insertAtCursor"
            val insertIntoNewFileButton = "$root.insertIntoNewFile"
            val scratchFileButton = "$root.scratchFile"
            val insertDependenciesButton = "$root.insertDependencies"
          }
          val citations = Citations(this)
          class Citations(val parent: Message) {
            // This private base shadows History's base for the members of Citations, so a citation
            // tag for message 3 is "chat.timeline.content.history.message3.citations.titleLabel".
            private val base = "${parent.root}.citations"
            val root = "$base.root"
            val titleLabel = "$base.titleLabel"
            val titleIcon = "$base.titleIcon"
            val showMoreLink = "$base.showMoreLink"
            val urls = "$base.urls"
          }
          class Feedback(val parent: Message) {
            private val base = "${parent.root}.feedback"
            val root = "$base.root"
            val upvoteButton = "$base.upvote"
            val downvoteButton = "$base.downvote"
            val feedbackButton = "$base.provideFeedback"
          }
          val attachments = Attachments(this)
          class Attachments(val parent: Message) {
            private val base = "${parent.root}.attachments"
            val root = "$base.root"
            fun imageWithIndex(index: Int) = ImageAttachment(this, index)
            class ImageAttachment(val parent: Attachments, val index: Int) {
              // Builds on the parent's root tag rather than its base. Image 0 of message 3
              // therefore gets base
              // "chat.timeline.content.history.message3.attachments.root.image0" and root
              // "…image0.root".
              private val base = "${parent.root}.image$index"
              val root = "$base.root"
              val loadedImage = "$base.image"
              val loadingIndicator = "$base.loadingIndicator"
              val errorPlaceholder = "$base.errorPlaceholder"
            }
          }
        }
      }

      /**
       * Uses Content's base, which gives "chat.timeline.content.legalDisclaimer".
       */
      const val legalDisclaimer = "$base.legalDisclaimer"

      object EmptyState {
        private const val base = "$timelineRoot.content.emptyState"
        const val root = "$base.root"
        const val greetingFirstRow = "$base.greetingFirstRow"
        const val greetingSecondRow = "$base.greetingSecondRow"
        const val sampleQueriesBlurb = "$base.sampleQueriesBlurb"

        fun sampleQueryWithIndex(index: Int): SampleQuery = SampleQuery(index)
        class SampleQuery(val index: Int) {
          // The index is appended directly to the segment, so index 2 gives
          // "chat.timeline.content.emptyState.sampleQuery2.queryText" for its text.
          private val base = "$timelineRoot.content.emptyState.sampleQuery${index}"
          val root = "$base.root"
          val queryText = "$base.queryText"
          val arrowIcon = "$base.arrowIcon"
        }
      }

      object QueryHistoryPopup {
        private const val base = "$timelineRoot.content.queryHistoryPopup"
        const val root = "$base.root"
        const val header = "$base.header"
        const val headerTitle = "$base.headerTitle"
        const val list = "$base.list"

        fun entryWithIndex(index: Int) = HistoryEntry(index)
        class HistoryEntry(val index: Int) {
          // The index follows historyEntry in the same way, so entry 0's text tag is
          // "chat.timeline.content.queryHistoryPopup.historyEntry0.queryText".
          private val base = "$timelineRoot.content.queryHistoryPopup.historyEntry${index}"
          val root = "$base.root"
          val queryText = "$base.queryText"
        }
      }

      object QueryBox {
        private const val base = "$timelineRoot.content.queryBox"
        const val root = "$base.root"
        const val contentRoot = "$base.contentRoot"
        const val textArea = "$base.textArea"
        object ActionsBar {
          private const val base = "$timelineRoot.content.actionsBar"
          const val root = "$base.root"
          const val attachButton = "$timelineRoot.content.queryBox.attachFileButton"
          const val historyButton = "$timelineRoot.content.queryBox.historyButton"
          const val submitButton = "$timelineRoot.content.queryBox.submitButton"
          object Attachments {
            private const val base = "$timelineRoot.content.queryBox.attachments"
            const val root = "$base.root"
            fun imageWithIndex(index: Int) = ImageAttachment(index)
            class ImageAttachment(val index: Int) {
              // Unlike message attachments, root carries no ".root" suffix. Image 1 is
              // "chat.timeline.content.queryBox.attachments.image1", and its remove button is that
              // string plus ".removeButton".
              val root = "$base.image$index"
              val loadedImage = "$root.image"
              val loadingIndicator = "$root.loadingIndicator"
              val errorIcon = "$root.errorIcon"
              val errorText = "$root.errorText"
              val removeButton = "$root.removeButton"
            }
          }
        }
      }
    }
  }
}
