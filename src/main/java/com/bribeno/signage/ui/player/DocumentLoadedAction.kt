package com.bribeno.signage.ui.player

/** Reports a successful document load to the ViewModel. */
internal class DocumentLoadedAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    /**
     * No arguments are passed; the ViewModel learns only that loading finished.
     */
    override fun invoke() { viewModel.onDocumentLoaded() }
}
