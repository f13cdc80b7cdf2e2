/*
 * Keeps an undo-style history of transformation results, each wrapped as a diff request chain,
 * with a cursor into it and a (major, minor) version for each entry. Appending from the cursor
 * drops every entry after it, assigns the new entry a version and queues listener updates.
 * Separately it records TransformResultEvents, which answer acceptance checks, report the latest
 * displayed result and build a report grouped by result. It also tracks in-flight coroutine Jobs
 * that remove themselves when they finish. Public accessors lock the session object itself, so
 * @Synchronized members and synchronized(this) blocks share one monitor.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.util.truncate
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.Job

/**
 * The session model representing a series of transformations made.
 */
class TransformSession: UserDataHolderBase() {
  /**
   * Stores the session under KEY so code that only holds the user-data holder can look it up.
   */
  init {
    putUserData(KEY, this)
  }

  companion object {
    val KEY = Key.create<TransformSession>("TransformSession")
  }

  private val history: MutableList<Entry> = mutableListOf()
  // Each value in the versionNumbers is a (major, minor) Pair(Int, Int).
  // An entry whose result is a regeneration (regenerationCount > 0) keeps the previous
  // entry's major version and increments its minor version.
  // Any other entry increments the previous entry's major version and resets the minor version to 0.
  private val versionNumbers: MutableList<Pair<Int, Int>> = mutableListOf()
  /**
   * -1 only while history is empty; otherwise it is the index of the shown entry.
   */
  private var currentIndex = -1

  interface UpdateListener {
    @RequiresEdt
    fun onUpdate()
  }
  private val listeners: MutableSet<UpdateListener> = mutableSetOf()

  private val operationsInFlight = mutableSetOf<Job>()

  /**
   * Adding a job that is already present returns false, so no second completion handler is
   * registered. The handler takes the lock again because it can run on another thread once the job
   * ends.
   */
  fun addPendingJob(job: Job) = synchronized(this) {
    if (operationsInFlight.add(job)) {
      job.invokeOnCompletion {
        synchronized(this) {
          operationsInFlight.remove(job)
        }
      }
    }
  }

  fun hasPendingJobs() = synchronized(this) {
    operationsInFlight.isNotEmpty()
  }

  private val transformResultEvents = mutableListOf<TransformResultEvent>()

  fun hasAnyAcceptance(): Boolean = synchronized(this) {
    transformResultEvents.any { it is TransformResultEvent.AcceptPart || it is TransformResultEvent.AcceptAll }
  }

  fun isNotEmpty(): Boolean = synchronized(this) {
    history.isNotEmpty()
  }

  fun isEmpty(): Boolean = synchronized(this) {
    history.isEmpty()
  }

  fun getSize(): Int = synchronized(this) {
    history.size
  }

  fun appendFromCurrentPosition(entry: Entry) = synchronized(this) {
    // Example: with 4 entries and the cursor at 1, the cursor moves to 2, indices 2 and 3 are
    // cleared from both lists, and the new entry becomes index 2. This keeps history and
    // versionNumbers the same length.
    currentIndex += 1
    if (currentIndex < history.size) {
      history.subList(currentIndex, history.size).clear()
      versionNumbers.subList(currentIndex, versionNumbers.size).clear()
    }
    history.add(entry)
    // The first entry is always (1, 0). If the previous entry is (2, 0), a regeneration gets (2,
    // 1) and any other result gets (3, 0).
    val versionNumber = when {
      currentIndex <= 0 -> 1 to 0
      entry.transformResult.regenerationCount > 0 -> {
        val (major, minor) = versionNumbers[currentIndex - 1]
        major to minor + 1
      }
      else -> {
        val (major, _) = versionNumbers[currentIndex - 1]
        major + 1 to 0
      }
    }
    versionNumbers.add(versionNumber)
    updateListeners()
  }

  var position: Int
    @Synchronized
    get() {
      if (currentIndex < 0) {
        throw IllegalStateException("Cannot get position for an empty TransformSession!")
      }
      return currentIndex
    }

    @Synchronized
    set(newPosition) {
      // The range is checked before the equality test, so an out-of-range value throws even on an
      // empty session.
      if (newPosition !in 0 until history.size) {
        throw IllegalArgumentException("Position $newPosition invalid! Valid positions are ${history.indices}.")
      }
      // Setting the current position again does not notify listeners.
      if (newPosition == currentIndex) return
      currentIndex = newPosition
      updateListeners()
    }

  val currentEntry: Entry
    /**
     * Throws IndexOutOfBoundsException on an empty session, because currentIndex is then -1.
     */
    @Synchronized
    get() = history[currentIndex]

  fun hasNext() = synchronized(this) {
    currentIndex < history.size - 1
  }

  fun hasPrevious() = synchronized(this) {
    currentIndex > 0
  }

  fun moveForward() = synchronized(this) {
    // The position setter takes the same lock again, which is allowed because JVM monitors are
    // re-entrant. Listeners are notified only when the cursor actually moves.
    if (hasNext()) position = currentIndex + 1
  }

  fun moveBack() = synchronized(this) {
    if (hasPrevious()) position = currentIndex - 1
  }

  val indices: IntRange
    @Synchronized
    get() = history.indices

  fun getIndexedDisplayQuery(index: Int, maxLength: Int? = null) : String = synchronized(this) {
    val (major, minor) = versionNumbers[index]
    // A minor of 0 is shown as "3"; otherwise as "3.1".
    val versionText =
      if (minor > 0) "${major}.${minor}"
      else "$major"
    SmlBundle.message("sml.studiobot.diff.random.access", versionText, history[index].getDisplayQuery(maxLength))
  }

  fun getCurrentIndexedDisplayQuery(maxLength: Int? = null) : String = synchronized(this) {
    val (major, minor) = versionNumbers[currentIndex]
    val versionText =
      if (minor > 0) "${major}.${minor}"
      else "$major"
    SmlBundle.message("sml.studiobot.diff.history.title", versionText, history[currentIndex].getDisplayQuery(maxLength))
  }

  /**
   * Returns false for a listener that is already registered, and in that case no disposal hook is
   * added.
   */
  fun addListener(listener: UpdateListener, parentDisposable: Disposable? = null) = synchronized(this) {
    // True if the session did not already contain the specified element.
    val success = listeners.add(listener)
    if (success && parentDisposable != null) {
      Disposer.register(parentDisposable) {
        removeListener(listener)
      }
    }
    success
  }

  fun removeListener(listener: UpdateListener) = synchronized(this) {
    listeners.remove(listener)
  }


  private fun updateListeners() = synchronized(this) {
    // Each onUpdate is posted with invokeLater, so it runs later on the EDT as @RequiresEdt
    // requires, not while this lock is held.
    listeners.forEach { listener -> invokeLater { listener.onUpdate() } }
  }

  data class Entry(val diffRequestChain: DiffRequestChain, val transformResult: TransformResult) {
    companion object {
      fun fromResult(project: Project, transformResult: TransformResult): Entry {
        // Files other than EditedFile are logged and dropped, so the chain can hold fewer requests
        // than modifiedFiles.
        val requests = transformResult.modifiedFiles.mapNotNull { modifiedFile ->
          // Only support EditedFile.
          if (modifiedFile !is ModifiedFile.EditedFile) {
             Logger.getInstance(ModifiedFile::class.java).error("Unsupported ModifiedFile: ${modifiedFile.javaClass}!")
            return@mapNotNull null
          }
          val contentFactory = DiffContentFactory.getInstance()
          val fileName = modifiedFile.virtualFile.name
          val originalContent = contentFactory.create(project, modifiedFile.virtualFile)
          val proposedContent = contentFactory.create(project, modifiedFile.newContent, modifiedFile.virtualFile)
          BotSimpleDiffRequest(
            fileName,
            originalContent,
            proposedContent,
            modifiedFile.virtualFile.name + " (Original)",
            modifiedFile.virtualFile.name + " (Proposed)"
          )
        }
        return Entry(SimpleDiffRequestChain(requests), transformResult)
      }
    }
    /**
     * Truncates only when maxLength is given; otherwise the full query is returned.
     */
    fun getDisplayQuery(maxLength: Int? = null) = maxLength?.let { transformResult.displayQuery.truncate(it) } ?: transformResult.displayQuery
  }

  @Synchronized
  fun addTransformResultEvent(transformResultEvent: TransformResultEvent) {
    transformResultEvents.add(transformResultEvent)
  }

  @Synchronized
  fun removeTransformResultEvent(transformResultEvent: TransformResultEvent) {
    transformResultEvents.remove(transformResultEvent)
  }

  @Synchronized
  fun displayedResult(): TransformResult? {
    // Picks the most recently added Display event by insertion order, or null if there is none.
    return transformResultEvents.findLast { it is TransformResultEvent.Display }?.transformResult
  }

  @Synchronized
  fun buildReport(): TransformSessionReport {
    // The constructor sorts and groups the list into a new map, so later changes to the events do
    // not show up in the report.
    return TransformSessionReportImpl(transformResultEvents)
  }

  private class TransformSessionReportImpl(eventsList: List<TransformResultEvent>) : TransformSessionReport {
    /**
     * sorted() relies on the events' natural ordering. Each result's list keeps that sorted order.
     */
    override val events: Map<TransformResult, List<TransformResultEvent>> =
      eventsList.sorted().groupBy { it.transformResult }
  }
}
