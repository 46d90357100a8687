// Stand-in for the IDE platform's service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

inline fun <reified T : Any> Application.serviceAsync(): T = getService(T::class.java)
