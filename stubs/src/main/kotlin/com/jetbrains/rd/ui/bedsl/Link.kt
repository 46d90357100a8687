// Stand-in for the client UI model's link builder.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String? = null, action: (() -> Unit)? = null) = BeLink(text, url, action)
