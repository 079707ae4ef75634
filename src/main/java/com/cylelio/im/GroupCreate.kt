/*
 * Creates a group, splicing the raw result into the reply's group field.
 */
package com.cylelio.im

suspend fun MainActivity.groupCreate(name: String): String =
    """{"ok":true,"group":${chat.createGroup(name)}}"""
