/*
 * Provides the message bundle read from messages.SplitBackendBundle, and wraps a string with text
 * attributes into RichText.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

object SplitBackendBundle : DynamicBundle("messages.SplitBackendBundle")

fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes)
