/*
 * Starts a platform host on the sample directory before each test and registers two fake
 * providers. The tests then check which provider activeModelProvider() returns under the registry
 * key and under the enterprise system property. tearDown resets both switches and disposes the
 * registrations, so each test starts from the extension list alone.
 */
package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Path
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** ModelProvider.activeModelProvider() over the EP `com.android.sml.model` as plugin.xml declares it. */
class ModelProviderTest {
  /**
   * The two fakes differ only in the enterprise flag.
   */
  private class TestProvider(id: String, override val supportsEnterpriseTier: Boolean = false) : FakeModelProvider(id)

  private val disposable = Disposer.newDisposable()
  private val first = TestProvider("test.FirstModel")
  private val enterprise = TestProvider("test.EnterpriseModel", supportsEnterpriseTier = true)

  @BeforeEach
  fun setUp() {
    Host.start(Path.of("sample"))
    val point = ApplicationManager.getApplication().extensionArea.getExtensionPoint<ModelProvider>(ModelProvider.EP_NAME.name)
    // Registered ahead of any provider plugin.xml brings, in this order.
    point.registerExtension(first, disposable)
    /**
     * If no provider earlier in the list supports the enterprise tier, this one is the answer the
     * enterprise test expects.
     */
    point.registerExtension(enterprise, disposable)
  }

  @AfterEach
  fun tearDown() {
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
    System.clearProperty(ModelProvider.SYSPROP_USE_GEMINI_ENTERPRISE)
    Disposer.dispose(disposable)
  }

  @Test
  fun `registry key picks the provider, blank or unknown ids fall back to the first registered`() {
    val registered = ModelProvider.EP_NAME.extensionList
    // With no registry value, the first registered extension is chosen.
    assertSame(registered.first(), ModelProvider.activeModelProvider())

    ModelProvider.setActiveModelProvider(first)
    assertSame(first, ModelProvider.activeModelProvider())
    // Setting the provider also updates the flow of the ActiveModelProvider service.
    assertSame(first, ApplicationManager.getApplication().getService(ActiveModelProvider::class.java).modelProvider.value)

    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("no.such.Model")
    // An id that matches no provider falls back just as a blank one does.
    assertSame(registered.first(), ModelProvider.activeModelProvider())
  }

  @Test
  fun `enterprise property picks the first provider that supports the enterprise tier`() {
    val registered = ModelProvider.EP_NAME.extensionList
    System.setProperty(ModelProvider.SYSPROP_USE_GEMINI_ENTERPRISE, "true")
    assertSame(registered.first { it.supportsEnterpriseTier }, ModelProvider.activeModelProvider())

    System.setProperty(ModelProvider.SYSPROP_USE_GEMINI_ENTERPRISE, "false")
    // Set to "false", the property no longer selects by tier.
    assertSame(registered.first(), ModelProvider.activeModelProvider())
  }
}
