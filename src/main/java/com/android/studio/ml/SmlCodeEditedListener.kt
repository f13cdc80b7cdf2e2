package com.android.studio.ml

/** Told about edits of code, e.g. to measure how much code AI features wrote. */
interface SmlCodeEditedListener {
  fun onCodeEdited(event: SmlCodeReportEvent.CodeEdited) {}
}
