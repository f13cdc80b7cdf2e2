// Stand-in for the Android tools resource item (host, not served): only the members this plug-in calls.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.ide.common.util.PathString
import com.android.resources.ResourceType

/** One resource definition: `<string name="[name]">` in [source], a file of a folder with [configuration]. */
class ResourceItem(
  val name: String,
  val type: ResourceType,
  val namespace: ResourceNamespace,
  val configuration: FolderConfiguration,
  val source: PathString?,
)
