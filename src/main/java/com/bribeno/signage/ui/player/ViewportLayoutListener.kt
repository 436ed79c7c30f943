package com.bribeno.signage.ui.player

import android.content.Context
import android.view.View

/** Reports the view's size and screen density to the ViewModel once, on the first layout. */
internal class ViewportLayoutListener(
    private val context: Context,
    private val viewModel: PlayerViewModel,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Removed on the first call, so later layout changes are never reported.
        view.removeOnLayoutChangeListener(this)
        val density = context.resources.displayMetrics.density
        // Width and height are in pixels.
        viewModel.reportViewport(view.width, view.height, density)
    }
}
