package com.oblalio.android.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments: inflates the layout a subclass gives in getLayoutID(), then calls
 * connectViews() once the view exists (getView() is set), before onActivityCreated runs.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutID(): Int

    /**
     * Looks the views up. Runs from onViewCreated, so both view(id) and view?.findViewById work.
     */
    open fun connectViews() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutID(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        connectViews()
    }

    /**
     * findViewById on the fragment's view: null when there is no view or no such id. The type is
     * taken from the target (`etSearch = view(id)`) or the cast (`view(id) as TextView?`).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> view(id: Int): T = view?.findViewById<View>(id) as T

}
