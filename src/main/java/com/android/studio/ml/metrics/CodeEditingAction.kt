package com.android.studio.ml.metrics

import com.android.studio.ml.SmlCodeReportEvent

/** What produced the next code edit, as told by the paste handlers; [source] is how the edit is reported. */
enum class CodeEditingAction(val source: SmlCodeReportEvent.Source) {
  PasteFromChat(SmlCodeReportEvent.Source.PASTE_FROM_CHAT),
  UserPaste(SmlCodeReportEvent.Source.USER_PASTE),
}
