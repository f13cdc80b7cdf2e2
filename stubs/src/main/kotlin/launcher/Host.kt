// Stand-in for the IDE's start-up (host, not served): builds the application and a project on the IntelliJ core of the
// kotlin-compiler jar and registers what the plug-in's META-INF/plugin.xml declares, as the IDE does when it loads a plug-in.
package launcher

import com.intellij.core.CoreFileTypeRegistry
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.command.CommandListener
import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.AsyncExecutionService
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.pom.PomModel
import org.jetbrains.kotlin.idea.references.HostKotlinReferences
import org.jetbrains.kotlin.psi.KotlinReferenceProvidersService
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.codeStyle.CodeStyleManagerImpl
import com.intellij.psi.impl.source.codeStyle.IndentHelper
import com.intellij.psi.impl.source.codeStyle.IndentHelperImpl
import com.intellij.psi.impl.DocumentCommitProcessor
import com.intellij.psi.impl.PsiDocumentManagerBase
import com.intellij.psi.impl.HostDocumentCommitProcessor
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.impl.VirtualFileManagerImpl
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.psi.stubs.StubInconsistencyReporter
import com.intellij.psi.stubs.StubTreeLoader
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.util.messages.Topic
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.IdeaStandaloneExecutionSetup
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreProjectEnvironment
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.picocontainer.ComponentAdapter
import org.picocontainer.PicoContainer
import org.w3c.dom.Element

/** A settings page plugin.xml declares: `instance` or `provider` class, made when the Settings dialog opens. */
data class ConfigurableDecl(val className: String, val isProvider: Boolean, val displayName: String?, val id: String?, val projectLevel: Boolean)

object Host {
  private val log = Logger.getInstance(Host::class.java)
  private const val PLUGIN_XML = "META-INF/plugin.xml"
  private const val CLOUDCODE_ENDPOINT = "idea.aiplugin.integration.test.endpoint.override"
  private var project: Project? = null
  private val appServices = HashMap<String, String>()
  private val projectServices = HashMap<String, String>()
  private val light = HashSet<String>()
  private val preload = mutableListOf<String>()
  val configurables = mutableListOf<ConfigurableDecl>()
  val widgetFactories = mutableListOf<StatusBarWidgetFactory>()
  /** Ids of groups plugin.xml adds to without declaring them (the host's menus, e.g. "EditorPopupMenu"). */
  val hostGroups = linkedSetOf<String>()
  val topGroups = mutableListOf<String>()
  lateinit var disposable: Disposable private set
  private val loader get() = Host::class.java.classLoader

  /** Builds the application and the project for [projectDir] once per JVM; later calls return the same project. */
  @Synchronized
  fun start(projectDir: Path): Project {
    project?.let { return it }
    // The compiler's setup points an unset config path at a relative dummy folder; settings go to the host's own.
    if (System.getProperty("idea.config.path").isNullOrBlank())
      System.setProperty("idea.config.path", Path.of(System.getProperty("user.home"), ".sml-host", "config").toString())
    // The IDE's system folder (caches, logs) likewise: the core finds no IDE home to place it in.
    if (System.getProperty("idea.system.path").isNullOrBlank())
      System.setProperty("idea.system.path", Path.of(System.getProperty("user.home"), ".sml-host", "system").toString())
    IdeaStandaloneExecutionSetup.doSetup()
    Logger.setFactory(HostLog)
    disposable = Disposer.newDisposable("host")
    val config = CompilerConfiguration()
    config.put(CommonConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
    config.put(CommonConfigurationKeys.MODULE_NAME, "host")
    val appEnv = KotlinCoreEnvironment.getOrCreateApplicationEnvironmentForProduction(disposable, config)
    useHostFiles(ApplicationManager.getApplication() as MockApplication)
    val dir = projectDir.toAbsolutePath().normalize()
    val env = object : KotlinCoreProjectEnvironment(disposable, appEnv) {
      override fun createProject(parent: PicoContainer, parentDisposable: Disposable): MockProject = HostProject(dir, parent, parentDisposable)
    }
    val p = env.project as Project
    KotlinCoreEnvironment.registerProjectExtensionPoints(p.extensionArea)
    KotlinCoreEnvironment.registerProjectServices(env.project)
    project = p
    ProjectManager.getInstance().addOpenProject(p)
    // PSI changes are written into the documents (the core's PomModel is cut out); Kotlin names get references.
    (p as MockProject).registerService(PomModel::class.java, HostPomModel(p))
    p.registerService(KotlinReferenceProvidersService::class.java, HostKotlinReferences())
    // Command events are published on the application bus; as in the IDE, the project's subscribers hear them too.
    ApplicationManager.getApplication().messageBus.connect(disposable).subscribe(CommandListener.TOPIC, p.messageBus.syncPublisher(CommandListener.TOPIC))
    // The IDE's code style: formatting, and the layout of code that PSI edits add.
    p.registerService(CodeStyleManager::class.java, CodeStyleManagerImpl(p))
    // The manager and its collector of the changes since the last commit, which smart pointers are updated from.
    val psiDocuments = PsiDocumentManager.getInstance(p) as PsiDocumentManagerBase
    (FileDocumentManager.getInstance() as HostFileDocumentManager).listeners += listOf(psiDocuments, psiDocuments.PriorityEventCollector())
    val app = ApplicationManager.getApplication() as MockApplication
    // Extension points of the IDE that the core lacks and that the core's own classes read (DocumentImpl.isWritable).
    for ((name, iface) in listOf("com.intellij.documentWriteAccessGuard" to "com.intellij.openapi.editor.impl.DocumentWriteAccessGuard",
      "com.intellij.updateAddedFileProcessor" to "com.intellij.psi.impl.file.UpdateAddedFileProcessor",
      "com.intellij.treeCopyHandler" to "com.intellij.psi.impl.source.tree.TreeCopyHandler",
      "com.intellij.editorFactoryListener" to "com.intellij.openapi.editor.event.EditorFactoryListener",
      "com.intellij.elementDescriptionProvider" to "com.intellij.psi.ElementDescriptionProvider",
      "com.intellij.inline.completion.provider" to "com.intellij.codeInsight.inline.completion.InlineCompletionProvider",
      "com.intellij.copyPastePostProcessor" to "com.intellij.codeInsight.editorActions.CopyPastePostProcessor")) {
      if (!app.extensionArea.hasExtensionPoint(name)) (app.extensionArea as ExtensionsAreaImpl).registerExtensionPoint(name, iface, ExtensionPoint.Kind.INTERFACE, true)
    }
    // The same for the project (PsiManagerImpl tells tree changes to these listeners).
    for ((name, iface) in listOf("com.intellij.psi.treeChangeListener" to "com.intellij.psi.PsiTreeChangeListener")) {
      if (!p.extensionArea.hasExtensionPoint(name)) (p.extensionArea as ExtensionsAreaImpl).registerExtensionPoint(name, iface, ExtensionPoint.Kind.INTERFACE, true)
    }
    // Registry keys of the IDE that the core's own classes read (PsiDocumentManagerBase on document changes).
    for (key in listOf("ide.activity.tracking.enable.debug")) addRegistryKey(key, "false", "")
    if (app.getService(ActionManager::class.java) == null) app.registerService(ActionManager::class.java, ActionManager())
    if (app.getService(AsyncExecutionService::class.java) == null) app.registerService(AsyncExecutionService::class.java, HostAsyncExecutionService())
    if (app.getService(IndentHelper::class.java) == null) app.registerService(IndentHelper::class.java, IndentHelperImpl())
    if (app.getService(StubInconsistencyReporter::class.java) == null) app.registerService(StubInconsistencyReporter::class.java, HostStubInconsistencyReporter())
    if (app.getService(PsiNavigationSupport::class.java) == null) app.registerService(PsiNavigationSupport::class.java, HostPsiNavigationSupport())
    // The core's ApplicationInfoImpl reads an IDE product descriptor that this host has not: the host's own info answers.
    app.picoContainer.unregisterComponent(ApplicationInfo::class.java.name)
    app.registerService(ApplicationInfo::class.java, ApplicationInfoEx.getInstanceEx())
    // The cloudcode_pa back end talks to its local replacement server, unless a run already named an endpoint.
    if (System.getProperty(CLOUDCODE_ENDPOINT) == null) System.setProperty(CLOUDCODE_ENDPOINT, cloudcode.CloudCodeServer.start().toString())
    // Its Service Usage calls (API enablement on the chosen cloud project) go to the same local server.
    if (System.getProperty("idea.aiplugin.serviceusage.endpoint.override") == null)
      System.setProperty("idea.aiplugin.serviceusage.endpoint.override", cloudcode.CloudCodeServer.start().toString())
    // The experimental Gemini models (GeminiModel) talk to the local Gemini API replacement, unless a run named a root.
    if (System.getProperty("gemini.api.endpoint") == null) System.setProperty("gemini.api.endpoint", gemini.GeminiServer.start().toString())
    // The AIDA back end talks to its local replacement server (module stubs/aida, found at run time: stubs cannot depend
    // on it); start() sets the aida.endpoint property. Unless a run already named an endpoint.
    if (System.getProperty("aida.endpoint") == null) runCatching { Class.forName("aida.server.AidaServer").getMethod("start").invoke(null) }
      .onFailure { log.warn("AIDA replacement server not started: $it") }
    val xmls = loader.getResources(PLUGIN_XML).toList()
    // Light services of the plug-in's classes are registered first, so plugin.xml declarations override them.
    xmls.forEach { url -> scanLightServices(url.toString().removeSuffix(PLUGIN_XML)) }
    // Extension points of every plug-in first (the stand-in plug-ins' too), then what each one registers.
    val roots = xmls.map { url -> url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement } }
    roots.forEach { declareExtensionPoints(it, app, p) }
    roots.forEach { load(it, app, p) }
    preload.forEach { app.getService(loader.loadClass(it)) }
    makeModules(p, dir)
    HostActions.register()
    return p
  }

  /** Swaps the core's read-only local file system, its document manager that never saves and its disk-only stub builder for the host's own. */
  private fun useHostFiles(app: MockApplication) {
    val old = app.getService(VirtualFileManager::class.java)
    val systems = listOf(HostLocalFileSystem()) + listOf("jar", "jrt").mapNotNull { old.getFileSystem(it) }
    app.picoContainer.unregisterComponent(VirtualFileManager::class.java.name)
    app.registerService(VirtualFileManager::class.java, VirtualFileManagerImpl(systems))
    app.picoContainer.unregisterComponent(FileDocumentManager::class.java.name)
    app.registerService(FileDocumentManager::class.java, HostFileDocumentManager())
    app.registerService(DocumentCommitProcessor::class.java, HostDocumentCommitProcessor())
    app.picoContainer.unregisterComponent(StubTreeLoader::class.java.name)
    app.registerService(StubTreeLoader::class.java, HostStubTreeLoader())
  }

  /**
   * One module per folder under [dir] with a Gradle build file, named after the folder (the project folder's own after
   * the project): its content root is the folder, its source roots the Gradle layout's source folders that exist.
   * A Gradle sync runs it again: modules whose build file is gone are dropped, new ones made, new source folders added.
   */
  internal fun makeModules(project: Project, dir: Path) {
    val fs = VirtualFileManager.getInstance().getFileSystem("file")
    val skip = setOf("build", ".gradle", ".idea", ".git")
    val manager = ModuleManager.getInstance(project)
    val folders = dir.toFile().walkTopDown().onEnter { it.name !in skip || it.toPath() == dir }
      .filter { it.isDirectory && (File(it, "build.gradle").exists() || File(it, "build.gradle.kts").exists()) }
      .associateBy { if (it.toPath() == dir) project.name else it.name }
    manager.modules.filter { it.name !in folders }.forEach(manager::disposeModule)
    folders.forEach { (name, folder) ->
        val root = fs.findFileByPath(folder.path) ?: return@forEach
        val module = manager.findModuleByName(name) ?: manager.newModule(name, root)
        for ((path, type) in listOf("src/main/java" to JavaSourceRootType.SOURCE, "src/main/kotlin" to JavaSourceRootType.SOURCE,
          "src/test/java" to JavaSourceRootType.TEST_SOURCE, "src/test/kotlin" to JavaSourceRootType.TEST_SOURCE)) {
          root.findFileByRelativePath(path)?.let { ModuleRootManager.getInstance(module).addSourceRoot(it, type) }
        }
      }
  }

  fun project(): Project = project ?: error("Host.start was not called")

  // --- services -----------------------------------------------------------------------------------------------------

  private fun registerAppService(app: MockApplication, key: String, impl: String) {
    val adapter = object : ComponentAdapter {
      val instance by lazy { create(loader.loadClass(impl), app, null) }
      override fun getComponentKey() = key
      override fun getComponentImplementation() = loader.loadClass(impl)
      override fun getComponentInstance(): Any = instance
    }
    app.picoContainer.unregisterComponent(key)
    app.picoContainer.registerComponent(adapter)
  }

  /** Called by [HostProject.getService] when the core has no such service. */
  internal fun <T> projectService(project: Project, serviceClass: Class<T>): T? {
    val impl = projectServices[serviceClass.name] ?: serviceClass.name.takeIf { serviceClass.isAnnotationPresent(Service::class.java) } ?: return null
    return serviceClass.cast(create(loader.loadClass(impl), project, project))
  }

  /** Makes a service with a constructor the platform allows: (), (Project), (CoroutineScope), (Project, CoroutineScope). */
  private fun create(c: Class<*>, owner: ComponentManager, project: Project?): Any {
    val ctor = c.declaredConstructors.sortedByDescending { it.parameterCount }.firstOrNull { k ->
      k.parameterTypes.all { (it == Project::class.java && project != null) || it == CoroutineScope::class.java }
    } ?: error("No service constructor in ${c.name}")
    ctor.isAccessible = true
    val args = ctor.parameterTypes.map { if (it == CoroutineScope::class.java) scopeFor(owner, c.simpleName) else project }
    val service = ctor.newInstance(*args.toTypedArray())
    if (service is Disposable) Disposer.register(owner, service)
    return service
  }

  /** A scope that ends when [owner] is disposed. */
  fun scopeFor(owner: Disposable, name: String): CoroutineScope {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))
    Disposer.register(owner) { scope.cancel() }
    return scope
  }

  /** Finds the classes annotated @Service under [root] (the folder or jar holding plugin.xml) by their bytes. */
  private fun scanLightServices(root: String) {
    val marker = "Lcom/intellij/openapi/components/Service;".toByteArray()
    fun check(name: String, bytes: ByteArray) {
      if (indexOf(bytes, marker) < 0) return
      val c = runCatching { Class.forName(name.removeSuffix(".class").replace('/', '.'), false, loader) }.getOrNull() ?: return
      val ann = c.getAnnotation(Service::class.java) ?: return
      val levels = runCatching { (ann.javaClass.getMethod("value").invoke(ann) as Array<*>).map { it.toString() } }.getOrDefault(emptyList())
      if (levels.isEmpty() || "APP" in levels) light += c.name
    }
    when {
      root.startsWith("file:") -> File(java.net.URI(root)).walkTopDown().filter { it.name.endsWith(".class") }
        .forEach { check(it.relativeTo(File(java.net.URI(root))).path, it.readBytes()) }
      root.startsWith("jar:") -> JarFile(File(java.net.URI(root.removePrefix("jar:").substringBefore("!/")))).use { jar ->
        jar.entries().asSequence().filter { it.name.endsWith(".class") }.forEach { check(it.name, jar.getInputStream(it).readBytes()) }
      }
    }
    val app = ApplicationManager.getApplication() as MockApplication
    light.forEach { registerAppService(app, it, it) }
  }

  private fun indexOf(bytes: ByteArray, part: ByteArray): Int {
    outer@ for (i in 0..bytes.size - part.size) {
      for (j in part.indices) if (bytes[i + j] != part[j]) continue@outer
      return i
    }
    return -1
  }

  // --- plugin.xml ---------------------------------------------------------------------------------------------------

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

  private fun declareExtensionPoints(root: Element, app: MockApplication, project: Project) {
    val pluginId = root.children("id").firstOrNull()?.textContent?.trim() ?: "host.plugin"
    for (eps in root.children("extensionPoints")) for (ep in eps.children("extensionPoint")) {
      val name = ep.attr("qualifiedName") ?: "$pluginId.${ep.attr("name")}"
      val kind = if (ep.attr("interface") != null) ExtensionPoint.Kind.INTERFACE else ExtensionPoint.Kind.BEAN_CLASS
      val area = if (ep.attr("area") == "IDEA_PROJECT") project.extensionArea else app.extensionArea
      if (!area.hasExtensionPoint(name)) (area as ExtensionsAreaImpl).registerExtensionPoint(name, ep.attr("interface") ?: ep.attr("beanClass")!!, kind, true)
    }
  }

  private fun load(root: Element, app: MockApplication, project: Project) {
    val pluginId = root.children("id").firstOrNull()?.textContent?.trim() ?: "host.plugin"
    for (exts in root.children("extensions")) {
      val ns = exts.attr("defaultExtensionNs") ?: exts.attr("xmlns") ?: pluginId
      for (e in exts.children()) runCatching { extension(ns, e, app, project) }.onFailure { log.warn("plugin.xml <${e.tagName}>: $it", it) }
    }
    for (tag in listOf("applicationListeners", "projectListeners")) for (ls in root.children(tag)) for (l in ls.children("listener")) {
      runCatching { listen(l.attr("topic")!!, l.attr("class")!!, if (tag == "projectListeners") project else app, project) }
        .onFailure { log.warn("plugin.xml listener ${l.attr("class")}: $it", it) }
    }
    for (actions in root.children("actions")) for (a in actions.children()) {
      runCatching { action(a, null)?.let { if (it.second is ActionGroup && a.children("add-to-group").isEmpty()) topGroups += it.first } }
        .onFailure { log.warn("plugin.xml action ${a.attr("id")}: $it", it) }
    }
  }

  private fun extension(ns: String, e: Element, app: MockApplication, project: Project) {
    val impl = e.attr("implementation") ?: e.attr("implementationClass") ?: e.attr("instance")
    when ("$ns.${e.tagName}") {
      "com.intellij.applicationService" -> {
        val key = e.attr("serviceInterface") ?: e.attr("serviceImplementation") ?: impl!!
        registerAppService(app, key, e.attr("serviceImplementation") ?: impl!!)
        // A preloaded service is made as the application starts.
        if (e.attr("preload") == "true") preload += key
      }
      "com.intellij.projectService" -> projectServices[e.attr("serviceInterface") ?: e.attr("serviceImplementation")!!] = e.attr("serviceImplementation")!!
      "com.intellij.toolWindow" -> {
        val factory = create(loader.loadClass(e.attr("factoryClass")!!), project, project) as ToolWindowFactory
        if (!factory.shouldBeAvailable(project)) return
        val window = ToolWindowImpl(e.attr("id")!!, project, ToolWindowAnchor.fromText(e.attr("anchor") ?: "right"))
        ToolWindowManagerEx.getInstanceEx(project).register(window)
        factory.init(window)
        // The IDE builds tool-window content on the event dispatch thread.
        onEdt { factory.createToolWindowContent(project, window) }
      }
      "com.intellij.applicationConfigurable", "com.intellij.projectConfigurable" -> configurables += ConfigurableDecl(
        e.attr("instance") ?: e.attr("provider")!!, e.attr("instance") == null, e.attr("displayName") ?: e.attr("key"), e.attr("id"),
        e.tagName == "projectConfigurable")
      // A file type is found by extension in the core's registry; a file name such as ".aiexclude" by its extension too.
      "com.intellij.fileType" -> {
        val c = loader.loadClass(e.attr("implementationClass")!!)
        val type = (e.attr("fieldName")?.let { c.getField(it).get(null) } ?: c.getDeclaredConstructor().newInstance()) as FileType
        (e.attr("extensions").orEmpty().split(';') + e.attr("fileNames").orEmpty().split(';').map { it.substringAfterLast('.') })
          .filter { it.isNotEmpty() }.forEach { (FileTypeRegistry.getInstance() as CoreFileTypeRegistry).registerFileType(type, it) }
      }
      "com.intellij.statusBarWidgetFactory" -> widgetFactories += create(loader.loadClass(impl!!), project, null) as StatusBarWidgetFactory
      "com.intellij.notificationGroup" -> NotificationGroupManager.getInstance().registerNotificationGroup(e.attr("id")!!)
      "com.intellij.registryKey" -> addRegistryKey(e.attr("key")!!, e.attr("defaultValue") ?: "", e.attr("description") ?: "")
      "com.intellij.postStartupActivity" -> {
        val activity = create(loader.loadClass(impl!!), project, null)
        val execute = activity.javaClass.methods.first { it.name == "execute" && it.parameterCount == 2 }
        scopeFor(project, "startup").launch { suspendCoroutineUninterceptedOrReturn<Any?> { execute.invoke(activity, project, it) } }
      }
      else -> {
        // An extension of an extension point the plug-in (or the core) registered; others are ignored as in the IDE without them.
        val name = "$ns.${e.tagName}"
        val area = listOf(app.extensionArea, project.extensionArea).firstOrNull { it.hasExtensionPoint(name) } ?: return
        val c = loader.loadClass(impl ?: return)
        val ext = if (e.attr("instance") != null || e.attr("implementation") != null) create(c, app, null) else return
        area.getExtensionPoint<Any>(name).registerExtension(ext, disposable)
      }
    }
  }

  /** Registry.addKey from the Registry stand-in (called reflectively: it is a host-facing member, static or on the companion). */
  private fun addRegistryKey(key: String, value: String, description: String) {
    val registry = Class.forName("com.intellij.openapi.util.registry.Registry")
    val static = registry.methods.firstOrNull { it.name == "addKey" && java.lang.reflect.Modifier.isStatic(it.modifiers) }
    if (static != null) static.invoke(null, key, value, description)
    else {
      val companion = registry.getField("Companion").get(null)
      companion.javaClass.methods.first { it.name == "addKey" }.invoke(companion, key, value, description)
    }
  }

  private fun listen(topicClass: String, listenerClass: String, owner: ComponentManager, project: Project) {
    val t = loader.loadClass(topicClass)
    val holders = listOfNotNull(t, runCatching { t.getField("Companion").type }.getOrNull())
    val topic = holders.flatMap { h -> h.fields.filter { Topic::class.java.isAssignableFrom(it.type) } }
      .map { it.get(if (java.lang.reflect.Modifier.isStatic(it.modifiers)) null else t.getField("Companion").get(null)) as Topic<*> }
      .first { it.listenerClass == t }
    @Suppress("UNCHECKED_CAST")
    owner.messageBus.connect(disposable).subscribe(topic as Topic<Any>, create(loader.loadClass(listenerClass), owner, project.takeIf { owner === it }))
  }

  /** Registers an <action> or <group> (with its children) and returns its id and object. */
  private fun action(e: Element, parent: DefaultActionGroup?): Pair<String, AnAction>? {
    val manager = ActionManager.getInstance()
    val (id, action) = when (e.tagName) {
      "action", "group" -> {
        val cls = e.attr("class")
        val a = if (cls != null) create(loader.loadClass(cls), ApplicationManager.getApplication(), null) as AnAction else DefaultActionGroup()
        val id = e.attr("id") ?: cls ?: "group${System.identityHashCode(a)}"
        e.attr("text")?.let { a.templatePresentation.text = it }
        e.attr("description")?.let { a.templatePresentation.description = it }
        if (a is ActionGroup) a.isPopup = e.attr("popup") == "true"
        manager.registerAction(id, a)
        if (a is DefaultActionGroup) e.children().forEach { action(it, a) }
        id to a
      }
      "reference" -> {
        val ref = e.attr("ref") ?: e.attr("id")!!
        ref to (manager.getAction(ref) ?: return null)
      }
      "separator" -> { parent?.addSeparator(); return null }
      else -> return null
    }
    parent?.add(action)
    for (g in e.children("add-to-group")) {
      val groupId = g.attr("group-id")!!
      val group = manager.getAction(groupId) as? DefaultActionGroup
        ?: DefaultActionGroup().also { manager.registerAction(groupId, it); hostGroups += groupId }
      if (g.attr("anchor") == "first") group.addAction(action) else group.add(action)
    }
    return id to action
  }
}

/** The project over a folder: a MockProject whose base path is the folder and whose getService makes light services. */
class HostProject(private val dir: Path, parent: PicoContainer, parentDisposable: Disposable) : MockProject(parent, parentDisposable) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  override fun getName(): String = dir.fileName?.toString() ?: dir.toString()
  override fun getBasePath(): String = dir.toString().replace(File.separatorChar, '/')
  override fun getBaseDir(): VirtualFile? = VirtualFileManager.getInstance().getFileSystem("file").findFileByPath(basePath)
  override fun getProjectFilePath(): String = "$basePath/.idea/misc.xml"
  override fun getLocationHash(): String = name + Integer.toHexString(basePath.hashCode())

  override fun <T : Any?> getService(serviceClass: Class<T>): T? {
    super.getService(serviceClass)?.let { return it }
    services[serviceClass]?.let { return serviceClass.cast(it) }
    return synchronized(services) {
      services[serviceClass]?.let { serviceClass.cast(it) }
        ?: Host.projectService(this, serviceClass)?.also { services[serviceClass] = it as Any }
    }
  }
}

private fun onEdt(block: () -> Unit) {
  if (javax.swing.SwingUtilities.isEventDispatchThread()) block()
  else {
    var failure: Throwable? = null
    javax.swing.SwingUtilities.invokeAndWait { runCatching(block).onFailure { failure = it } }
    failure?.let { throw it }
  }
}
