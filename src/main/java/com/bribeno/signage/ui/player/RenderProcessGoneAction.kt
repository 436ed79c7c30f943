package com.bribeno.signage.ui.player

/** Reports a WebView render-process loss to the ViewModel. */
internal class RenderProcessGoneAction(
    private val viewModel: PlayerViewModel,
) : () -> Unit {
    /**
     * Only the loss is reported; the WebView itself is not touched here.
     */
    override fun invoke() { viewModel.onRenderProcessGone() }
}
