package com.android.studio.ml.bot.ui.timeline

/**
 * Query length limit, private to this file.
 */
private const val MAX_QUERY_LENGTH = 22000
