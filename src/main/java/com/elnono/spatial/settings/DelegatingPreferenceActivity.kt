/*
 * Wraps a platform PreferenceActivity so it can use AppCompat features, such as a support action
 * bar and AppCompat-styled views, by routing content, menu, title and lifecycle calls to one
 * AppCompatDelegate. The delegate is created on first use and then reused, so every override talks
 * to the same instance. The delegate's lifecycle hooks follow the activity's own callbacks, so the
 * order of each super call matters.
 */
package com.elnono.spatial.settings

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

/**
 * A [android.preference.PreferenceActivity] which implements and proxies the necessary calls
 * to be used with AppCompat.
 */
abstract class DelegatingPreferenceActivity : PreferenceActivity() {

    /**
     * Created lazily by getDelegate and kept for the activity's lifetime; the null passed as
     * callback means the delegate reports to no extra listener.
     */
    private var delegate: AppCompatDelegate? = null

    private fun getDelegate(): AppCompatDelegate {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null)
        }
        return delegate!!
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().addContentView(view, params)
    }

    fun getSupportActionBar(): ActionBar? {
        return getDelegate().supportActionBar
    }

    override fun getMenuInflater(): MenuInflater {
        return getDelegate().menuInflater
    }

    override fun invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getDelegate().onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory is installed and the delegate created before super.onCreate, so any
        // views inflated during super's setup already go through AppCompat's factory; moving these
        // calls after super would leave those views unthemed.
        getDelegate().installViewFactory()
        getDelegate().onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        getDelegate().onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getDelegate().onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        getDelegate().onPostResume()
    }

    override fun onStop() {
        super.onStop()
        getDelegate().onStop()
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        // Forwards each title change so the delegate's action bar shows the same text as the
        // platform title.
        getDelegate().setTitle(title)
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        // All three setContentView overloads go through the delegate, so content is placed inside
        // the AppCompat decor rather than the platform one.
        getDelegate().setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        getDelegate().setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().setContentView(view, params)
    }
}
