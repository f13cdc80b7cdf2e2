// Stand-in for the IntelliJ Platform's notifications (host, not served): only the members this plug-in and the launcher
// call. A notification is logged and kept in a list that the launcher's status bar shows.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  var project: Project? = null
    private set
  private val actionList = CopyOnWriteArrayList<AnAction>()

  /** The actions offered with this notification, in the order added. */
  val actions: List<AnAction> get() = actionList.toList()

  /** True once [expire] was called: the notification's actions no longer apply. */
  var isExpired: Boolean = false
    private set

  fun addAction(action: AnAction): Notification = apply { actionList.add(action) }

  fun expire() { isExpired = true }

  /** Shows this notification: logs it and adds it to [shown]. */
  fun notify(project: Project?) {
    this.project = project
    val text = listOf(title, content).filter { it.isNotEmpty() }.joinToString(": ")
    when (type) {
      NotificationType.ERROR -> LOG.warn("[$groupId] $text")
      else -> LOG.info("[$groupId] $text")
    }
    shownList.add(this)
    listeners.forEach { it(this) }
  }

  override fun toString(): String = listOf(title, content).filter { it.isNotEmpty() }.joinToString(": ")

  companion object {
    private val LOG = Logger.getInstance(Notification::class.java)
    private val shownList = CopyOnWriteArrayList<Notification>()
    private val listeners = CopyOnWriteArrayList<(Notification) -> Unit>()

    /** Every notification shown so far, oldest first. */
    @JvmStatic val shown: List<Notification> get() = shownList.toList()

    /** Host side: [listener] hears each notification as it is shown. */
    @JvmStatic fun addListener(listener: (Notification) -> Unit) { listeners.add(listener) }
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, "", content, type)

  fun createNotification(title: String, content: String, type: NotificationType): Notification =
    Notification(displayId, title, content, type)

  companion object {
    @JvmStatic fun findRegisteredGroup(displayId: String): NotificationGroup? = NotificationGroupManager.getInstance().findGroup(displayId)
  }
}

/** The notification groups the plug-in declares (the launcher registers them from plugin.xml). */
open class NotificationGroupManager {
  private val groups = ConcurrentHashMap<String, NotificationGroup>()

  /** The registered group; an unregistered id is an error, as the group must be declared. */
  open fun getNotificationGroup(groupId: String): NotificationGroup =
    findGroup(groupId) ?: throw IllegalStateException("Notification group $groupId is not registered")

  internal fun findGroup(groupId: String): NotificationGroup? = groups[groupId]

  /** Host side: declares a group. */
  open fun registerNotificationGroup(groupId: String): NotificationGroup = groups.computeIfAbsent(groupId) { NotificationGroup(it) }

  companion object {
    private val fallback by lazy { NotificationGroupManager() }

    @JvmStatic
    fun getInstance(): NotificationGroupManager =
      ApplicationManager.getApplication()?.getService(NotificationGroupManager::class.java) ?: fallback
  }
}
