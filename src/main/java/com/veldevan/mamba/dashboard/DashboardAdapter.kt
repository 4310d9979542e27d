/*
 * Builds the dashboard list: a user-details row and a driving-assessment row, then either a
 * no-trips row or one row for each collapsed trip group and one row for each trip of an expanded
 * group. setData rebuilds the row list from the trip groups, summary, skills and medal count, then
 * refreshes the whole list. getItemViewType returns each entry's enum ordinal, and
 * onCreateViewHolder turns that ordinal back into the enum to choose a layout and holder.
 * onBindViewHolder hands the adapter's stored state to the matching holder. The holders report
 * taps on the assessment, avatar, date tabs, groups and trips through the DashboardAdapterListener
 * given at construction. The companion's styledDuration and styledDistance build bold-number texts
 * for both the assessment and logbook rows.
 */
package com.veldevan.mamba.dashboard

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.drivingSkills.DrivingSkillsItem
import com.veldevan.mamba.models.BannerView
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.FileUtil
import com.veldevan.mamba.utils.setTextWithLink
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.EventExceptionType
import com.veldevan.portalapiclient.models.Trip

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

import org.joda.time.DateTime

/**
 * The callback is passed to the assessment and logbook holders, which react to taps; the details
 * and no-trips holders receive none.
 */
class DashboardAdapter(private val callback: DashboardAdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the groups from the last setData call; collapsed rows are bound with their group's
     * index in this list, found by indexOf.
     */
    private var tripGroups = ArrayList<TripGroup>()
    private var drivingSummary: DrivingSummary? = null
    private var drivingSkills: DrivingSkillsItem? = null
    /**
     * When null, the assessment holder leaves the medals layout untouched; when non-null, it shows
     * that layout with the count.
     */
    private var medalsCount: Int? = null
    /**
     * Before the first setData call, the list holds only the two header rows, so the dashboard can
     * render them without trip data.
     */
    private var dashboardComponentsList = arrayListOf(
            DashboardAdapterObject(DashboardViewEnum.DETAILS),
            DashboardAdapterObject(DashboardViewEnum.DRIVING_ASSESSMENT)
    )
    /**
     * Passed to the assessment holder to decide which date tab it marks as selected.
     */
    private var sevenDaysSelected: Boolean = true

    /**
     * Returns the list index of the first row of the last expanded group, or 0 if no group is
     * expanded. For example, with A collapsed and B expanded with three trips, the rows are
     * DETAILS, DRIVING_ASSESSMENT, LOGBOOK(A), then B's trips at 3, 4 and 5, so it returns 3. If
     * two groups are expanded, the later one wins.
     */
    fun setData(groups: ArrayList<TripGroup>, summary: DrivingSummary?, skills: DrivingSkillsItem?, medals: Int?, sevenDays: Boolean): Int {
        this.tripGroups = groups
        this.drivingSummary = summary
        this.drivingSkills = skills
        this.sevenDaysSelected = sevenDays
        this.medalsCount = medals
        var groupPosition = 0

        // The header rows are always added first, so they sit at positions 0 and 1 and any trip or
        // no-trips row starts at index 2.
        this.dashboardComponentsList = arrayListOf()
        this.dashboardComponentsList.add(DashboardAdapterObject(DashboardViewEnum.DETAILS))
        this.dashboardComponentsList.add(DashboardAdapterObject(DashboardViewEnum.DRIVING_ASSESSMENT))

        if (tripGroups.isEmpty()) {
            // With no groups, the no-trips row is the only row after the headers, at position 2.
            this.dashboardComponentsList.add(DashboardAdapterObject(DashboardViewEnum.NO_TRIPS))
        } else {
            for (tripGroup in tripGroups) {
                if (tripGroup.trips.size > 1) {
                    // Sorts in place by end time, oldest first, which changes the caller's
                    // TripGroup objects. After sorting, last() in LogbookViewHolder is the trip
                    // that ended latest.
                    tripGroup.trips.sortBy { it.endLocalTimestamp }
                }
                if (tripGroup.expanded) {
                    // Records where this group's first trip row will land before its trips are
                    // appended.
                    groupPosition = this.dashboardComponentsList.size
                    for (trip in tripGroup.trips) {
                        // An expanded group gives one LOGBOOK_EXP row per trip, each carrying both
                        // its group and its trip so a tap can report both.
                        this.dashboardComponentsList.add(DashboardAdapterObject(DashboardViewEnum.LOGBOOK_EXP, tripGroup, trip))
                    }
                } else {
                    this.dashboardComponentsList.add(DashboardAdapterObject(DashboardViewEnum.LOGBOOK, tripGroup))
                }
            }
        }
        // Refreshes the entire list instead of notifying per row, so no item-level change
        // animations run.
        notifyDataSetChanged()
        return groupPosition
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // viewType comes from getItemViewType as an ordinal, so indexing values() gives back the
        // same enum constant. Both sides use the same ordering, so reordering the enum keeps them
        // consistent.
        when(DashboardViewEnum.values()[viewType]) {
            DashboardViewEnum.DETAILS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_user_details, parent, false)
                viewHolder = UserDetailsViewHolder(view)
            }
            DashboardViewEnum.DRIVING_ASSESSMENT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_driving_assessment, parent, false)
                viewHolder = DrivingAssessmentViewHolder(view, callback)
            }
            DashboardViewEnum.LOGBOOK -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_logbook, parent, false)
                viewHolder = LogbookViewHolder(view, callback)
            }
            DashboardViewEnum.LOGBOOK_EXP -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_logbook_expanded, parent, false)
                viewHolder = LogbookExpandedViewHolder(view, callback)
            }
            DashboardViewEnum.NO_TRIPS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_no_trips, parent, false)
                viewHolder = NoTripsViewHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * NoTripsViewHolder matches none of the branches and has nothing bound. UserDetailsViewHolder
     * reads from the PortalApiClient singleton rather than from adapter state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UserDetailsViewHolder -> holder.bind()
            is DrivingAssessmentViewHolder -> holder.bind(sevenDaysSelected, drivingSummary, drivingSkills, medalsCount)
            is LogbookViewHolder -> holder.bind(dashboardComponentsList[position].tripGroup, tripGroups.indexOf(dashboardComponentsList[position].tripGroup))
            is LogbookExpandedViewHolder -> holder.bind(dashboardComponentsList[position].tripGroup, dashboardComponentsList[position].trip)
        }
    }

    override fun getItemCount(): Int {
        return dashboardComponentsList.size
    }

    override fun getItemViewType(position: Int): Int {
        val adapterObject = dashboardComponentsList[position]
        // The !! throws if an entry was created without an objectType. The ordinal must match the
        // values() lookup in onCreateViewHolder.
        return adapterObject.objectType!!.ordinal
    }

    private class UserDetailsViewHolder(view:View) : RecyclerView.ViewHolder(view) {

        private val profileName = itemView.findViewById<TextView>(R.id.profile_name)

        /**
         * The name is read from the singleton on every bind, so a rebind picks up changes. If
         * either part is null, Kotlin's string template inserts the text "null".
         */
        fun bind() {
            PortalApiClient.getInstance().run {
                profileName.text = "$firstName $lastName"
            }
        }
    }

    private class NoTripsViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Shows the period's distance and time, the feedback text with an optional link, an animated
     * star rating, the 7-day and month tabs, the avatar, and the medal count.
     */
    class DrivingAssessmentViewHolder(view: View, val listener: DashboardAdapterListener?) : RecyclerView.ViewHolder(view) {

        private val assessmentLayout = itemView.findViewById<LinearLayout>(R.id.assessment_layout)
        private val title = itemView.findViewById<TextView>(R.id.driving_assessment_title)
        private val distance = itemView.findViewById<TextView>(R.id.driving_assessment_distance_text)
        private val drivingTime = itemView.findViewById<TextView>(R.id.driving_assessment_time_text)
        private val starsView = itemView.findViewById<RatingBar>(R.id.driving_assessment_stars)
        private val feedbackTitle = itemView.findViewById<TextView>(R.id.score_feedback_title)
        private val feedbackDescription = itemView.findViewById<TextView>(R.id.score_feedback_details)
        private val feedbackLayout = itemView.findViewById<RelativeLayout>(R.id.score_feedback_layout)
        private val sevenDaysTab = itemView.findViewById<RelativeLayout>(R.id.seven_days_tab)
        private val monthTab = itemView.findViewById<RelativeLayout>(R.id.month_tab)

        private var isRequestingBadges = false

        /**
         * Called on every rebind. Each section changes the view only when its data is present, so
         * a missing summary or skills object leaves the previous values on screen.
         */
        fun bind(mSevenDaysSelected: Boolean, drivingSummary: DrivingSummary?, drivingSkills: DrivingSkillsItem?, medalsCount: Int?) {

            title.text = MyApp.context.getString(R.string.evaluation)

            if (drivingSummary != null) {
                distance.text = styledDistance(drivingSummary.drivingDistance)
                // drivingTime is divided by 60 and truncated before styledDuration, which works in
                // minutes. For example, 3725 becomes 62, shown as "1h02".
                drivingTime.text = styledDuration((drivingSummary.drivingTime/60).toInt())
            }

            // Feedback
            // Only changes the feedback if it is a new one
            if (drivingSkills?.feedback != null && !(drivingSkills.feedback?.title == feedbackTitle.text && drivingSkills.feedback?.description == feedbackDescription.text)) {
                // The margin is read before the text changes. The slide-in animation runs only
                // when the layout is currently offset upward with a negative top margin.
                val topInitialMargin = (feedbackLayout.layoutParams as ViewGroup.MarginLayoutParams).topMargin

                feedbackTitle.text = drivingSkills.feedback?.title
                val commonDescription = drivingSkills.feedback?.commonDescription
                val references = drivingSkills.feedback?.references
                // A link is added only when both commonDescription and references are non-empty.
                // The description and commonDescription are joined with a space, and the
                // commonDescription part becomes a primary-coloured link that opens the references
                // in EmbeddedWebView.
                if (!commonDescription.isNullOrEmpty() && !references.isNullOrEmpty()) {
                    val totalDescription = drivingSkills.feedback?.description + " " + commonDescription
                    setTextWithLink(feedbackDescription, totalDescription, commonDescription,
                            itemView.resources.getColor(R.color.colorPrimary)) {
                        EmbeddedWebView.show(itemView.context, references, true)
                    }
                } else {
                    feedbackDescription.text = drivingSkills.feedback?.description
                }

                // Animate feedback text change
                if (topInitialMargin < 0) {
                    animateFeedbackDescription()
                }
            }

            // Stars rating
            drivingSkills?.expression?.value?.toFloat()?.let {
                // Animates only when the target differs from the current rating, moving from the
                // shown value to the new one over 500 ms. For example, a view at 2 stars counts up
                // to 4 stars rather than jumping.
                if (starsView.rating != it) {
                    val animator = ValueAnimator.ofFloat(starsView.rating, it)
                    animator.duration = 500
                    animator.addUpdateListener {
                        starsView.rating = it.animatedValue as Float
                    }
                    animator.start()
                }
            }

            // Taps pass notify=true so the listener hears about the user's choice. The
            // programmatic selection below passes false, so binding does not call back into the
            // listener.
            sevenDaysTab.setOnClickListener { selectSevenDaysTab(true) }
            monthTab.setOnClickListener { selectMonthTab(true) }

            if (mSevenDaysSelected) {
                selectSevenDaysTab(false)
            } else {
                selectMonthTab(false)
            }

            assessmentLayout.setOnClickListener { listener?.onAssessmentClicked() }

            // A stored avatar bitmap from FileUtil takes priority. Otherwise a girl or boy
            // drawable is chosen from userContacts.isFemale, and if userContacts is null the image
            // is left as it was.
            itemView.findViewById<ImageView>(R.id.iv_avatar).let {
                val avatar = FileUtil.getAvatar()
                if (avatar != null) {
                    it.setImageBitmap(avatar)
                }else {
                    PortalApiClient.getInstance().userContacts?.run {
                        it.setImageResource(
                            if (isFemale) {
                                R.drawable.avatar_girl
                            }else {
                                R.drawable.avatar_boy
                            }
                        )
                    }
                }
                it.setOnClickListener { listener?.onAvatarClicked() }
            }

            //medals
            medalsCount?.let {
                itemView.findViewById<LinearLayout>(R.id.medals_layout).run {
                    visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tv_medals).run {
                        // getQuantityString picks the plural form for the count and also formats
                        // the count into the string.
                        text = itemView.resources.getQuantityString(R.plurals.numberOfMedals, it, it)
                    }
                }
            }
        }

        /**
         * Does nothing if the tab is already selected, so repeated taps do not notify the listener
         * again. The two tabs are always flipped together.
         */
        private fun selectSevenDaysTab(notify: Boolean) {
            if (!sevenDaysTab.isSelected) {
                sevenDaysTab.isSelected = true
                monthTab.isSelected = false

                if (notify) {
                    listener?.onDateRangePickerChange(selectLast7Days = true)
                }
            }
        }

        private fun selectMonthTab(notify: Boolean) {
            if (!monthTab.isSelected) {
                monthTab.isSelected = true
                sevenDaysTab.isSelected = false

                if (notify) {
                    listener?.onDateRangePickerChange(selectLast7Days = false)
                }
            }
        }

        private fun animateFeedbackDescription() {
            // Slides the feedback layout from one full height above its place down to a top margin
            // of 0 over 800 ms, easing in and out. The cast to RelativeLayout.LayoutParams
            // requires the layout's parent to be a RelativeLayout.
            val valueAnimator = ValueAnimator.ofFloat(-feedbackLayout.height.toFloat(), 0F)
            valueAnimator.interpolator = AccelerateDecelerateInterpolator()
            valueAnimator.duration = 800L

            valueAnimator.addUpdateListener {
                val value = it.animatedValue as Float
                feedbackLayout.layoutAnimation
                (feedbackLayout.layoutParams as RelativeLayout.LayoutParams).let { params ->
                    params.setMargins(0, value.toInt(), 0, 0)
                    // Reassigning layoutParams on each frame makes the view lay out again with the
                    // new margin.
                    feedbackLayout.layoutParams = params
                }
            }

            valueAnimator.start()
        }
    }

    /**
     * Collapsed row for a whole trip group: the map of its latest trip, a day title, totals for
     * trips, distance and time, and a banner graded by the group's event count.
     */
    class LogbookViewHolder(view: View, val listener: DashboardAdapterListener?) : RecyclerView.ViewHolder(view) {

        private val mapImage = itemView.findViewById<ImageView>(R.id.map_image)
        private val bannerView = itemView.findViewById<BannerView>(R.id.banner_view)
        private val titleTextView = itemView.findViewById<TextView>(R.id.title)

        private val tripCountTextView = itemView.findViewById<TextView>(R.id.trips_text)
        private val distanceTextView = itemView.findViewById<TextView>(R.id.distance_text)
        private val durationTextView = itemView.findViewById<TextView>(R.id.time_text)

        /**
         * Both values are recomputed from resources and the display on every loadImage call.
         */
        private var mapWidth: Int = 0
        private var mapHeight: Int = 150

        /**
         * groupIndex is not used for display; it is only passed back with the group when the row
         * is tapped.
         */
        fun bind(group: TripGroup?, groupIndex: Int) {
            group?.let {
                it.trips?.let { trips ->
                    if (group.trips.isNotEmpty()) {
                        // Because setData sorted the trips by end time, this is the trip that
                        // ended latest.
                        loadImage(group.trips.last(), false)
                    }

                    // Set header
                    if (trips.isNotEmpty()) {
                        val trip = trips[trips.size - 1]
                        // sevenDaysAgo keeps the current time of day. If it is Monday 10:00 now, a
                        // trip that started Tuesday 09:00 of last week is earlier than the cutoff
                        // and gets the "d MMM" format, while one that started Tuesday 11:00 shows
                        // the weekday name from "EEEE".
                        val sevenDaysAgo = DateTime().minusDays(6)
                        val formatter = if (trip.startLocalTimestamp.isBefore(sevenDaysAgo)) {
                            SimpleDateFormat("d MMM", Locale.getDefault())
                        } else {
                            SimpleDateFormat("EEEE", Locale.getDefault())
                        }
                        titleTextView.text = formatter.format(trip.startLocalTimestamp.toDate())
                    }

                    // Calculate info
                    var distanceFloat = 0.0
                    // Only braking, acceleration and cornering exceptions count as events; other
                    // exception types are ignored.
                    var durationFloat = 0.0
                    var events = 0
                    for (trip in trips) {
                        distanceFloat += trip.distance
                        durationFloat += trip.durationInMinutes
                        for (exception in trip.exceptions) {
                            if (exception.type == EventExceptionType.BRAKING || exception.type == EventExceptionType.ACCELERATION || exception.type == EventExceptionType.CORNERING) {
                                events += 1
                            }
                        }
                    }
                    tripCountTextView.text = styledTripCount(trips.size)
                    distanceTextView.text = styledDistance(distanceFloat)
                    // The summed minutes are rounded to the nearest whole minute, while
                    // styledDistance floors the kilometres.
                    durationTextView.text = styledDuration(durationFloat.roundToInt())

                    // Set up banner
                    var color = R.color.banner_green
                    var smileIcon = R.drawable.ic_smiling_smile
                    // The banner is green when there are fewer events than trips, orange from one
                    // event per trip, and red from two per trip. For example, with 3 trips, 0–2
                    // events give green, 3–5 give orange and 6 or more give red. The red check
                    // comes second so it overrides orange. With 0 trips, 0 >= 0 holds and the
                    // banner ends up red.
                    if (events >= trips.size) {
                        color = R.color.banner_orange
                        smileIcon = R.drawable.ic_neutral_smile
                    }
                    if (events >= trips.size * 2) {
                        color = R.color.banner_red
                        smileIcon = R.drawable.ic_sad_smile
                    }

                    bannerView.setBackgroundColor(ContextCompat.getColor(MyApp.context, color))
                    bannerView.setImage(smileIcon)
                }
            }

            // This listener is set even when group is null, but a tap then does nothing.
            itemView.setOnClickListener {
                if (group != null) {
                    listener?.onTripGroupSelected(group, groupIndex)
                }
            }
        }

        /**
         * Loads the static map for the trip into mapImage, showing the placeholder while loading
         * and after an error. A failed first attempt schedules one more attempt with
         * secondTry=true on the main thread, so each call makes at most two requests. Returning
         * false lets Glide apply the error drawable itself.
         */
        fun loadImage(trip: Trip?, secondTry: Boolean) {
            getMapDimensions()

            Glide.with(itemView)
                    .load(trip?.getGoogleStaticMapsUrl(mapWidth, mapHeight, "YOUR_GOOGLE_MAPS_API_KEY"))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            if (!secondTry) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    loadImage(trip, true)
                                }
                            }
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean { return false }
                    })
                    .apply(RequestOptions()
                            .placeholder(R.drawable.trip_placeholder)
                            .error(R.drawable.trip_placeholder))
                    .into(mapImage)
        }

        /**
         * Produces text such as "3 trips", with only the number in bold.
         */
        fun styledTripCount(tripCount: Int): SpannableString {
            val tripCountInt = tripCount.toString() + " " + MyApp.context.getString(R.string.trips)
            val styledTripCount = SpannableString(tripCountInt)
            styledTripCount.setSpan(StyleSpan(Typeface.BOLD), 0, tripCount.toString().length, 0)
            return styledTripCount
        }

        /**
         * The height comes from the static_map_height dimension in pixels, and the width is the
         * full display width in pixels; scaleMapDimensions then caps both.
         */
        private fun getMapDimensions() {
            mapHeight = MyApp.context.resources.getDimension(R.dimen.static_map_height).toInt()
            val windowManager = MyApp.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            mapWidth = size.x
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            scaleMapDimensions()
        }

        private fun scaleMapDimensions() {
            // Caps the map width at 640 pixels and scales the height by the same ratio
            if (mapWidth > 640) {
                // For example, a 1080 px wide display with a 300 px height gives 300 * 640 / 1080
                // = 177.7, which truncates to 177, and the width becomes 640.
                mapHeight = (mapHeight * 640F / mapWidth).toInt()
                mapWidth = 640
            }
        }
    }

    /**
     * Row for a single trip inside an expanded group: its map, day title, distance and time, start
     * and end times with addresses, per-type event counts, and a banner.
     */
    class LogbookExpandedViewHolder(view: View, val listener: DashboardAdapterListener?) : RecyclerView.ViewHolder(view) {
        private val mapImage = itemView.findViewById<ImageView>(R.id.map_imageView)
        private val bannerView = itemView.findViewById<BannerView>(R.id.info_bannerView)
        private val titleTextView = itemView.findViewById<TextView>(R.id.title_textView)
        private val distanceTextView = itemView.findViewById<TextView>(R.id.distance_textView)
        private val durationTextView = itemView.findViewById<TextView>(R.id.time_textView)

        private val startTextView = itemView.findViewById<TextView>(R.id.start_textView)
        private val endTextView = itemView.findViewById<TextView>(R.id.end_textView)

        private val accelValueTextView = itemView.findViewById<TextView>(R.id.acceleration_value_textView)
        private val breakingValueTextView = itemView.findViewById<TextView>(R.id.breaking_value_textView)
        private val corneringValueTextView = itemView.findViewById<TextView>(R.id.corner_value_textView)

        private val accelIconImageView = itemView.findViewById<ImageView>(R.id.acceleration_icon_imageView)
        private val breakingIconImageView = itemView.findViewById<ImageView>(R.id.breaking_icon_imageView)
        private val corneringIconImageView = itemView.findViewById<ImageView>(R.id.corner_icon_imageView)

        private val accelTitleTextView = itemView.findViewById<TextView>(R.id.acceleration_title_textView)
        private val breakingTitleTextView = itemView.findViewById<TextView>(R.id.breaking_title_textView)
        private val corneringTitleTextView = itemView.findViewById<TextView>(R.id.corner_title_textView)

        private var mapWidth: Int = 0
        private var mapHeight: Int = 150

        /**
         * If trip is null, nothing is changed, including the click listener left by an earlier
         * bind.
         */
        fun bind(group: TripGroup?, trip: Trip?) {
            trip?.let {
                loadImage(trip, false)

                // Set header
                val sevenDaysAgo = DateTime().minusDays(6)
                val formatter = if (trip.startLocalTimestamp.isBefore(sevenDaysAgo)) {
                    SimpleDateFormat("d MMM", Locale.getDefault())
                } else {
                    SimpleDateFormat("EEEE", Locale.getDefault())
                }
                titleTextView.text = formatter.format(trip.startLocalTimestamp.toDate())

                // The tap reports both the trip and its group, and only fires when group is
                // non-null.
                itemView.setOnClickListener {
                    if (group != null) {
                        listener?.onTripSelected(trip, group)
                    }
                }

                // Calculate info
                distanceTextView.text = trip.styledDistance()
                durationTextView.text = trip.styledDuration()

                var accelCount = 0
                var breakingCount = 0
                var corneringCount = 0
                // Each exception increments exactly one counter by type; other types fall into the
                // empty else branch.
                for (exception in trip.exceptions) {
                    when (exception.type) {
                        EventExceptionType.BRAKING -> breakingCount += 1
                        EventExceptionType.ACCELERATION -> accelCount += 1
                        EventExceptionType.CORNERING -> corneringCount += 1
                        else -> { }
                    }
                }
                // "%02d" pads to two digits, so 3 is shown as "03" and 12 as "12".
                accelValueTextView.text = String.format("%02d", accelCount)
                breakingValueTextView.text = String.format("%02d", breakingCount)
                corneringValueTextView.text = String.format("%02d", corneringCount)

                val context = MyApp.context

                // A count above zero turns the value, the icon tint and the title red together;
                // zero turns all three grey, so a recycled view never keeps the previous trip's
                // colours.
                if (accelCount > 0) {
                    accelValueTextView.setTextColor(ContextCompat.getColor(context, R.color.banner_red))
                    ImageViewCompat.setImageTintList(accelIconImageView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.banner_red)))
                    accelTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.banner_red))
                } else {
                    accelValueTextView.setTextColor(ContextCompat.getColor(context, R.color.summary_item_grey))
                    ImageViewCompat.setImageTintList(accelIconImageView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.summary_item_grey)))
                    accelTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.summary_item_grey))
                }

                if (breakingCount > 0) {
                    breakingValueTextView.setTextColor(ContextCompat.getColor(context, R.color.banner_red))
                    ImageViewCompat.setImageTintList(breakingIconImageView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.banner_red)))
                    breakingTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.banner_red))
                } else {
                    breakingValueTextView.setTextColor(ContextCompat.getColor(context, R.color.summary_item_grey))
                    ImageViewCompat.setImageTintList(breakingIconImageView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.summary_item_grey)))
                    breakingTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.summary_item_grey))
                }

                if (corneringCount > 0) {
                    corneringValueTextView.setTextColor(ContextCompat.getColor(context, R.color.banner_red))
                    ImageViewCompat.setImageTintList(corneringIconImageView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.banner_red)))
                    corneringTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.banner_red))
                } else {
                    corneringValueTextView.setTextColor(ContextCompat.getColor(context, R.color.summary_item_grey))
                    ImageViewCompat.setImageTintList(corneringIconImageView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.summary_item_grey)))
                    corneringTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.summary_item_grey))
                }

                // Start and End
                val format = SimpleDateFormat("H'h'mm", Locale.getDefault())
                format.timeZone = TimeZone.getDefault()

                val startDateString = format.format(trip.startLocalTimestamp.toDate()).toString() + " - "
                // Both a null and an empty location fall back to the not_available string.
                val startAddressString = trip.startLocation?.let {
                    if (it.isNotEmpty()) {
                        trip.startLocation
                    } else {
                        context.getString(R.string.not_available)
                    }
                } ?: run {
                    context.getString(R.string.not_available)
                }
                val startString = SpannableString(startDateString + startAddressString)
                // Only the address is bold; the "9h05 - " prefix stays plain because the span
                // starts at its length.
                startString.setSpan(StyleSpan(Typeface.BOLD), startDateString.length, startString.length, 0)

                val endDateString = format.format(trip.endLocalTimestamp.toDate()).toString() + " - "
                val endAddressString = trip.endLocation?.let {
                    if (it.isNotEmpty()) {
                        trip.endLocation
                    } else {
                        context.getString(R.string.not_available)
                    }
                } ?: run {
                    context.getString(R.string.not_available)
                }
                val endString = SpannableString(endDateString + endAddressString)
                endString.setSpan(StyleSpan(Typeface.BOLD), endDateString.length, endString.length, 0)

                startTextView.text = startString
                endTextView.text = endString

                // Set up banner
                var color = R.color.banner_green
                var smileIcon = R.drawable.ic_smiling_smile
                // Any event at all turns the banner red. Unlike the group row, there is no orange
                // step here.
                if ((breakingCount + accelCount + corneringCount) > 0) {
                    color = R.color.banner_red
                    smileIcon = R.drawable.ic_sad_smile
                }

                bannerView.setBackgroundColor(ContextCompat.getColor(context, color))
                bannerView.setImage(smileIcon)
            }
        }

        /**
         * Works like LogbookViewHolder.loadImage, except that the retry also requires Glide to
         * report isFirstResource.
         */
        fun loadImage(trip: Trip?, secondTry: Boolean) {
            getMapDimensions()

            Glide.with(itemView)
                    .load(trip?.getGoogleStaticMapsUrl(mapWidth, mapHeight, "YOUR_GOOGLE_MAPS_API_KEY"))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // Both conditions must hold: this must be the first attempt, and the
                            // failure must come from the first resource.
                            if (!secondTry && isFirstResource) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    loadImage(trip, true)
                                }
                            }
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean { return false }
                    })
                    .apply(RequestOptions()
                            .placeholder(R.drawable.trip_placeholder)
                            .error(R.drawable.trip_placeholder))
                    .into(mapImage)
        }

        private fun getMapDimensions() {
            mapHeight = MyApp.context.resources.getDimension(R.dimen.static_map_height).toInt()
            val windowManager = MyApp.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            mapWidth = size.x
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            scaleMapDimensions()
        }

        private fun scaleMapDimensions() {
            // Caps the map width at 640 pixels and scales the height by the same ratio
            if (mapWidth > 640) {
                mapHeight = (mapHeight * 640F / mapWidth).toInt()
                mapWidth = 640
            }
        }
    }

    /**
     * These helpers are shared by the assessment holder and the logbook holders, and each puts the
     * numbers in bold.
     */
    companion object {

        /**
         * Values under 60 are shown in minutes, such as "45 min". Whole hours drop the minutes, so
         * 120 becomes "2h". Otherwise hours and zero-padded minutes are joined, so 125 becomes
         * "2h05", with both numbers bold and the "h" plain.
         */
        fun styledDuration(durationInMinutes: Int): SpannableString {
            if (durationInMinutes >= 60) {
                val durationInMinutesHours = durationInMinutes / 60
                // This is the remainder after whole hours; for example, 125 gives 2 hours and 5
                // minutes.
                val durationInMinutesMinutes = durationInMinutes - durationInMinutesHours * 60

                if (durationInMinutesMinutes > 0) {
                    val durationHourString = durationInMinutesHours.toString()
                    val double2DigitFormat = DecimalFormat("00")
                    val durationMinuteString = double2DigitFormat.format(durationInMinutesMinutes)
                    val styledDuration = SpannableString(durationHourString + "h" + durationMinuteString)
                    styledDuration.setSpan(StyleSpan(Typeface.BOLD), 0, durationHourString.length, 0)
                    // The second span starts one character past the hours so it skips the "h".
                    styledDuration.setSpan(StyleSpan(Typeface.BOLD), durationHourString.length + 1, durationHourString.length + 1 + durationMinuteString.length, 0)
                    return styledDuration
                } else {
                    val durationHourString = durationInMinutesHours.toString()
                    val styledDuration = SpannableString("${durationHourString}h")
                    styledDuration.setSpan(StyleSpan(Typeface.BOLD), 0, durationHourString.length, 0)
                    return styledDuration
                }
            } else {
                val minString = durationInMinutes.toString()
                val styledDuration = SpannableString("$minString min")
                styledDuration.setSpan(StyleSpan(Typeface.BOLD), 0, minString.length, 0)
                return styledDuration
            }
        }

        fun styledDistance(distance: Double): SpannableString {
            // Floors rather than rounds, so 12.9 is shown as "12 km" with only "12" in bold.
            val distanceInt = Math.floor(distance).toInt()
            val text = distanceInt.toString() + " km"
            val styledDistance = SpannableString(text)
            styledDistance.setSpan(StyleSpan(Typeface.BOLD), 0, distanceInt.toString().length, 0)
            return styledDistance
        }
    }
}
