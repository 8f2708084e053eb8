/*
 * Shows one movie's details from a MovieListItem passed in the fragment arguments: its title, HTML
 * description, duration, level, poster, an optional trailer and a chosen show date.
 * onActivityCreated reads the serialized item and hands it to setupContent. setupContent fills the
 * views that connectViews looked up and builds two parallel lists of show dates and FilmIDS from
 * the cinema list. The date view's tag holds the FilmIDS of the selected show, and the picker
 * dialog changes the text and the tag together. The buy button reads that tag to build a ticket
 * link, and ticket and trailer clicks are also forwarded to the host activity when it implements
 * View.OnClickListener.
 */
package com.oblalio.android.fragment.movie

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.activity.VideoPlayerActivity
import com.oblalio.android.activity.YoutubePlayerActivity
import com.oblalio.android.api.ApiResponseObject.MovieListItem
import com.oblalio.android.base.BaseFragment

class MovieDetailFragment : BaseFragment() {

    override fun getLayoutID(): Int {
        return R.layout.fragment_movie_detail
    }

    var pb: ProgressBar? = null

    /**
     * Set in onAttach only when the host context implements View.OnClickListener; otherwise it
     * stays null and clicks are not forwarded.
     */
    var activityClickCallback: View.OnClickListener? = null
    var tvButtonMore: TextView? = null
    var tvDesc: TextView? = null
    var tvDateVenue: TextView? = null
    var btnBuyTicket: Button? = null
    var alertDialog: AlertDialog? = null

    var movieResult: MovieListItem? = null
    /**
     * Parallel to filmDatesArray: the entry at index i in one describes the same show as the entry
     * at index i in the other.
     */
    var filmIds: ArrayList<FilmIDS> = ArrayList()
    var filmDatesArray: ArrayList<String> = ArrayList()

    companion object {

        // A null bundle becomes an empty Bundle, so arguments is never null; content only appears
        // when the bundle carries a MovieListItem under the key "MovieListItem".
        fun newInstance(b: Bundle?): MovieDetailFragment {
            val fragment = MovieDetailFragment()

            if (b == null) {
                fragment.arguments = Bundle()
            } else {
                fragment.arguments = b
            }
            return fragment
        }
    }

    override fun connectViews() {
        pb = view?.findViewById(R.id.pb)

        tvDesc = view(R.id.tv_movie_detail_desc) as TextView?
        tvButtonMore = view(R.id.tv_movie_detail_more_info) as TextView?
        tvButtonMore?.setOnClickListener {
            // Lifting the line limit shows the whole description, and the button is hidden because
            // there is nothing more to reveal.
            tvDesc?.maxLines = Int.MAX_VALUE
            tvButtonMore?.visibility = View.GONE
        }

        btnBuyTicket = view(R.id.btn_buy_ticket) as Button?
        tvDateVenue = view(R.id.tv_movie_detail_date_venue) as TextView?
        btnBuyTicket?.setOnClickListener {
            buyTicket()
        }
        tvDateVenue?.setOnClickListener {
            showDateVenuePicker()
        }

        (view(R.id.iv_movie_trailer) as ImageView?)?.visibility = View.GONE

        // This listener replaces the one set above, since a view keeps only its last click
        // listener.
        btnBuyTicket?.setOnClickListener {
            if (movieResult != null && movieResult?.film_detail != null && tvDateVenue?.tag != null) {
                // A per-show ticketLink wins; without one, Configure builds the link from the film
                // id, cinema id and show id. The tag is only set when setupContent found at least
                // one show, so no link is opened before then.
                val ticketLink =
                    if ((tvDateVenue?.tag as FilmIDS).ticketLink != null)
                        (tvDateVenue?.tag as FilmIDS).ticketLink
                    else
                        Configure.getMovieBuyTicketLink(
                            movieResult?.film_detail?.id,
                            (tvDateVenue?.tag as FilmIDS).cinemaID,
                            (tvDateVenue?.tag as FilmIDS).showID
                        )
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ticketLink)
                    )
                )
            }
            // The host callback runs whether or not a link was opened.
            if (activityClickCallback != null)
                activityClickCallback?.onClick(it)
        }
    }

    fun setupContent(result: MovieListItem) {
        movieResult = result

        (view(R.id.tv_movie_detail_title) as TextView?)?.text = result.film_detail.title

        // API 24 and later need the flags overload; FROM_HTML_MODE_LEGACY matches the older
        // single-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvDesc?.text = Html.fromHtml(
                result.film_detail.introduction,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            tvDesc?.text = Html.fromHtml(result.film_detail.introduction)
        }
        // Show the "more" button once the laid-out description turns out to be ellipsized
        Handler().postDelayed(Runnable {
            // The 100 ms delay gives the TextView time to lay out. The button appears only if the
            // last visible line is cut short; while layout is still null the button stays hidden.
            if (tvDesc?.layout != null && tvDesc?.layout?.getEllipsisCount(tvDesc?.layout!!.lineCount - 1)!! > 0) {
                tvButtonMore?.visibility = View.VISIBLE
            }
        }, 100)

        //Trailer:
        if (movieResult != null &&
            movieResult?.film_detail != null &&
            movieResult?.film_detail?.trailer != null &&
            movieResult?.film_detail?.trailer?.isNotEmpty()!!
        ) {
            (view(R.id.iv_movie_trailer) as ImageView?)?.visibility = View.VISIBLE

            (view(R.id.iv_movie_trailer) as ImageView?)?.setOnClickListener {
                val webURL: String? = movieResult?.film_detail?.trailer
                if (webURL != null) {
                    // Any URL containing "youtu", such as a youtube.com or youtu.be link, opens
                    // YoutubePlayerActivity, and every other URL opens VideoPlayerActivity. Both
                    // receive it under "bundle_web_url".
                    if (webURL.contains("youtu")) {
                        val intent = Intent(context, YoutubePlayerActivity::class.java)
                        intent.putExtra("bundle_web_url", webURL)
                        startActivity(intent)
                    } else {
                        val intent = Intent(context!!, VideoPlayerActivity::class.java)
                        intent.putExtra("bundle_web_url", webURL)
                        startActivity(intent)
                    }
                }
                if (activityClickCallback != null)
                    activityClickCallback?.onClick(it)
            }
        }

        (view(R.id.tv_movie_detail_duration) as TextView?)?.text =
            getString(R.string.movie_duration) + ": " + result.film_detail.duration + getString(R.string.mins)

        (view(R.id.tv_movie_detail_level) as TextView?)?.text =
            getString(R.string.movie_category) + ": " + result.film_detail.level


        // context!! throws if the fragment is not attached when content is set up.
        Glide.with(context!!)
            .load(result.film_detail.image)
            .into(view(R.id.iv_movie_detail) as ImageView)


        //Date venue list:
        if (movieResult != null && movieResult?.film_detail != null &&
            movieResult?.film_detail?.cinema_list != null && movieResult?.film_detail?.cinema_list?.size != 0
        ) {
            // The lists are filled only while one of them is empty, so a second setupContent call
            // does not duplicate shows. For example, two cinemas with 2 and 3 shows give 5 entries
            // in each list.
            if (filmDatesArray.size == 0 || filmIds.size == 0)
                for (x in movieResult?.film_detail?.cinema_list!!) {
                    for (f in x.film_show) {
                        filmDatesArray.add(f.getFormattedDate(context).toString())
                        filmIds.add(FilmIDS(x.cinema_id, f.id, f.ticket_link))
                    }
                }

            // The first show is preselected, so the buy button works without opening the picker.
            if (filmDatesArray != null && filmDatesArray.size > 0) {
                tvDateVenue?.visibility = View.VISIBLE
                tvDateVenue?.text = filmDatesArray[0]
                tvDateVenue?.tag = filmIds[0]
            } else {
                tvDateVenue?.visibility = View.INVISIBLE
            }
        }
    }

    private fun showDateVenuePicker() {
        val alertDialogBuilder: AlertDialog.Builder? =
            AlertDialog.Builder(context!!)

        val listView = ListView(context!!)

        listView.adapter =
            ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, filmDatesArray)

        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The dialog is dismissed before the choice is applied; both the date text and its
                // FilmIDS tag change together.
                alertDialog?.dismiss()
                handleFilmSelected(position)
            }
        })
        alertDialogBuilder?.setView(listView)
        alertDialog = alertDialogBuilder?.create()
        alertDialog?.show()
    }

    /**
     * pos indexes both parallel lists and must be below their shared size.
     */
    fun handleFilmSelected(pos: Int) {
        tvDateVenue?.text = filmDatesArray[pos]
        tvDateVenue?.tag = filmIds[pos]
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws ClassCastException when the host is not a click listener; catching
            // it leaves the callback null.
            this.activityClickCallback = context as View.OnClickListener?
        } catch (e: Exception) {
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The argument must be a Serializable MovieListItem; without it, no content is shown.
        if (arguments?.getSerializable("MovieListItem") != null) {
            val result: MovieListItem? =
                arguments?.getSerializable("MovieListItem") as MovieListItem
            setupContent(result!!)
        }
    }


    fun buyTicket() {

    }

    /**
     * Holds the ids needed to buy a ticket for one show; ticketLink is null when the show has no
     * direct link.
     */
    inner class FilmIDS(var cinemaID: String, var showID: String, var ticketLink: String?) {
    }
}
