package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeEditedListener

/** Told about code edits while the AIDA back end is active; every member has a default. */
interface AidaCodeEditedListener : SmlCodeEditedListener
