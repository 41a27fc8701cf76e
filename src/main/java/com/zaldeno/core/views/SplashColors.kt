/*
 * Turns the splash colour resources into the values and drawables the splash screen uses.
 * Instances come only from forContext, and each call resolves its colour fresh against that
 * context's theme.
 */
package com.zaldeno.core.views

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.zaldeno.core.R

/** The splash's colours, from the colour resources. */
class SplashColors private constructor(private val context: Context) {

    companion object {
        fun forContext(context: Context): SplashColors = SplashColors(context)
    }

    private fun color(id: Int): Int = ContextCompat.getColor(context, id)

    fun background(): Drawable = ColorDrawable(color(R.color.splash_background))

    /**
     * Builds a two-layer progress drawable: a full-width track under a bar that a ClipDrawable
     * clips from the start edge. The ids background and progress let a ProgressBar find the layers
     * and set the bar's clip level from its progress.
     */
    fun progressDrawable(resources: Resources): Drawable {
        val track = ColorDrawable(resources.getColor(R.color.splash_progress_track, context.theme))
        val bar = ClipDrawable(ColorDrawable(resources.getColor(R.color.splash_progress, context.theme)), Gravity.START, ClipDrawable.HORIZONTAL)
        return LayerDrawable(arrayOf(track, bar)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    fun titleColor(): Int = color(R.color.splash_title)

    fun versionColor(): Int = color(R.color.splash_version)

    fun statusColor(): Int = color(R.color.splash_status)
}
