/*
 * Builds Font Awesome drawables at action-bar size through one private helper. They are tinted
 * with the app's primary colour unless a call passes white. Each call creates a new drawable.
 * Several names return the same glyph and colour, such as the four warning-triangle functions and
 * the two question-circle ones, so they differ only in name.
 */
package com.elnono.spatial.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import com.elnono.spatial.R
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons

/**
 * Font Awesome drawables for dialogs, menus and list rows, one member per role.
 * Java reaches it as IconProvider.INSTANCE.
 */
object IconProvider {

    /**
     * colorRes resolves the colour resource through the context, and actionBarSize sizes the
     * drawable to the action bar height.
     */
    private fun icon(context: Context, fa: FontAwesomeIcons, @ColorRes color: Int = R.color.app_primary): Drawable =
        IconDrawable(context, fa).colorRes(color).actionBarSize()

    /** Marks an enabled/active item (rows, toggles, editable fields). */
    fun getIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_check_square)

    /**
     * Same triangle and colour as getWarningIcon, alertIcon and iconFor.
     */
    fun getIconDrawable(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_exclamation_triangle)

    fun getWarningIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_exclamation_triangle)

    fun alertIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_exclamation_triangle)

    fun iconFor(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_exclamation_triangle)

    fun getDialogIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_question_circle)

    fun confirmDialogIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_question_circle)

    fun deleteDialogIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_trash)

    /**
     * White, whereas deleteDialogIcon draws the same trash glyph in the primary colour.
     */
    fun deleteIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_trash, R.color.white)

    fun navigationIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_location_arrow, R.color.white)

    /**
     * Identical to navigationIcon: white location arrow.
     */
    fun navigateIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_location_arrow, R.color.white)

    fun getVisibilityIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_eye, R.color.white)

    fun getDefaultIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_star, R.color.white)

    /**
     * Draws the same primary-coloured info circle as getInfoIcon.
     */
    fun numberingInfoBackground(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_info_circle)

    fun getInfoIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_info_circle)

    fun getSaveIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_save)

    fun arrowIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_chevron_right)

    /**
     * An upload arrow in the primary colour.
     */
    fun createIcon(context: Context): Drawable = icon(context, FontAwesomeIcons.fa_upload)
}
