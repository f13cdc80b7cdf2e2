// Stand-in for the Android plug-in's designer model (host, not served): only the members this plug-in calls.
package com.android.tools.idea.common.model

import com.intellij.openapi.actionSystem.DataContext

/** The model behind one rendered preview; [dataProvider] answers data keys about it (e.g. its preview element). */
class NlModel(val dataProvider: DataContext?)
