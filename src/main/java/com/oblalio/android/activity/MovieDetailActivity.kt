/*
 * Shows one movie's details by passing the serializable "MovieListItem" extra it was launched with
 * into a detail fragment's arguments. The activity is only a container. Its onClick records
 * analytics events for the trailer and buy-ticket views and does nothing else for them.
 */
package com.oblalio.android.activity

import android.os.Bundle
import android.view.View

import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.movie.MovieDetailFragment

class MovieDetailActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(resources.getString(R.string.menu_movie))
        setShowSearchButton(true);

        // Callers must supply this extra, as MovieListActivity does; the cast to a non-null type
        // has no fallback when it is absent.
        val item = this.intent.extras?.getSerializable("MovieListItem") as ApiResponseObject.MovieListItem

        startMovieDetailFragment(item)
    }

    private fun startMovieDetailFragment(item: ApiResponseObject.MovieListItem) {
        var b = Bundle()
        // Same key as the incoming extra, so the fragment reads the item exactly as the activity
        // received it.
        b.putSerializable("MovieListItem", item);

        val frag = MovieDetailFragment.newInstance(b)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, frag)
            .commit()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_movie_trailer -> {
                FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_Movie_Details, FirebaseAnalyticsHelper.BUTTON_Play)
            }
            R.id.btn_buy_ticket -> {
                FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_Movie_Details, FirebaseAnalyticsHelper.BUTTON_BuyTicket)
            }
        }
    }
}
