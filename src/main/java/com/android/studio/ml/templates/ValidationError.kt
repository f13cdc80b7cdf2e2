package com.android.studio.ml.templates

/** Why a template can't be saved (PromptTemplatesManager.validate). */
enum class ValidationError {
  EmptyName,
  NameTooLong,
  DuplicateName,
}
