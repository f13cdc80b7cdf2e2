/*
 * Empty AidaCodeEditedListener implementation that relies only on the interface's defaults.
 */
package com.android.studio.ml.aida

class StubAidaCodeEditedListener : AidaCodeEditedListener
