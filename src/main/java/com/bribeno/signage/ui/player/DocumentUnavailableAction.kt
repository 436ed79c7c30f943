package com.bribeno.signage.ui.player

/** Reports a failed document load to the ViewModel. */
internal class DocumentUnavailableAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    /**
     * No detail about the failure is passed, only the event itself.
     */
    override fun invoke() { viewModel.onDocumentUnavailable() }
}
