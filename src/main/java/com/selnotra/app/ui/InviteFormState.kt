/*
 * Thin getters and setters over Compose MutableState holders for the login and invitation forms.
 * Each write replaces the held value, which recomposes whatever reads that state.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

// Field accessors of the login screen's invitation form (lifted from its state holders).

internal fun readInviteLink(state: MutableState<String>): String = state.value
internal fun readInviteUser(state: MutableState<String>): String = state.value
internal fun readInvitePass(state: MutableState<String>): String = state.value
internal fun writeLoginUser(state: MutableState<String>, value: String) { state.value = value }
internal fun writeLoginPass(state: MutableState<String>, value: String) { state.value = value }
internal fun writeInvitePass(state: MutableState<String>, value: String) { state.value = value }
internal fun writeInvitePassRepeat(state: MutableState<String>, value: String) { state.value = value }
internal fun writeInviteLink(state: MutableState<String>, value: String) { state.value = value }
/**
 * Passing null clears the form's message.
 */
internal fun writeInviteMessage(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Holds the flag that shows whether the form is busy.
 */
internal fun writeInviteBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
