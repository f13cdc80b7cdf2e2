// Stand-in for the IntelliJ Platform's localization marker annotations (host, not served): markers only.
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY,
  AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.PROPERTY_GETTER)
annotation class NlsSafe

class NlsActions private constructor() {
  @Retention(AnnotationRetention.BINARY)
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
  annotation class ActionText
}

class NlsContexts private constructor() {
  @Retention(AnnotationRetention.BINARY)
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
  annotation class PopupTitle
}
