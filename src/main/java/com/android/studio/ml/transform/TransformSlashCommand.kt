package com.android.studio.ml.transform

/** A slash command (such as `/doc`) that a [com.android.studio.ml.TransformService] offers. */
interface TransformSlashCommand {
  /** The command as typed, without the leading slash. */
  val command: String
}
