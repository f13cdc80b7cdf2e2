package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.fileChooser.FileChooserDescriptor

/**
 * Returns a descriptor for choosing a single image file with one of [supportedExtensions].
 */
fun getImageFileChooserDescriptor(supportedExtensions: Collection<String>): FileChooserDescriptor =
  FileChooserDescriptor(
    /* chooseFiles = */ true,
    /* chooseFolders = */ false,
    /* chooseJars = */ false,
    /* chooseJarsAsFiles = */ false,
    /* chooseJarContents = */ false,
    /* chooseMultiple = */ false,
  )
    .withExtensionFilter("Image files", *supportedExtensions.toTypedArray())
