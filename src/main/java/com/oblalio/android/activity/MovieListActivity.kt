/*
 * Shows the movie list in a fragment and reacts to row taps. A tap opens MovieDetailActivity with
 * the tapped item and logs an analytics event named by that film.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.movie.MovieListFragment

class MovieListActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(resources.getString(R.string.movie))
        startMovieListFragment()
    }

    private fun startMovieListFragment() {
        // The list fragment is created without arguments.
        val frag = MovieListFragment.newInstance(null)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, frag)
            .commit()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ll_item_container -> {
                var b = Bundle()
                // Each row view carries its MovieListItem in its tag, which is how the tap knows
                // which movie was chosen.
                val item = v?.tag as ApiResponseObject.MovieListItem
                // This key must match the one MovieDetailActivity reads in onCreate.
                b.putSerializable("MovieListItem", item)
                val intent = Intent(this, MovieDetailActivity::class.java)
                intent.putExtras(b)
                startActivity(intent)

                // The event label is the film's trackingName, so each movie is counted separately.
                FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_Movie, item.film_detail.trackingName)
            }
        }
    }
}
