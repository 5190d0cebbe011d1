/*
 * States that mark when a server configuration refresh starts and when it finishes.
 */
package com.valtetor.proxy.viewmodel.user

import contract.State

sealed class UiEvent : State {

    object RefreshStarted : UiEvent()

    object RefreshFinished : UiEvent()
}
