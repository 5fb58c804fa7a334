/*
 * Runs one rectangular area of the player screen. It mounts a RelativeLayout scaled from template
 * units to device pixels, chooses what to play next and reacts to the task callbacks that report
 * progress. The next item comes from the first source that has one: a pending ad order, media
 * interrupted by a pause or skip, the two-slot preload buffer, the playlist, or an empty
 * placeholder. playNext only picks the task and stores it in currentPlayer. postPlayCurrent then
 * prepares it on the UI thread, and PlaybackListener plays it when ready, finishes it and loops
 * back to playNext. Callbacks compare their playIndex with currentPlayCount to decide whether they
 * still own the region. attach must run before updateBounds or the stats code can use the view.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import android.widget.TextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import tv.oblalix.OblaLixActivity
import tv.oblalix.R

class ScreenRegion (private val context: Context, private val descriptor: Region, private var exhibitionsLogger: Logger, val activity: OblaLixActivity, private val isPrimary: Boolean) {

    private val logger = LoggerFactory.getLogger(ScreenRegion::class.java)

    init {
        // Only non-primary regions are put into RegionRegistry at construction; the primary region
        // is never registered here.
        if (!isPrimary) RegionRegistry.INSTANCE.put(this)
    }

    /**
     * Starts from the descriptor, but updateBounds later changes only this field and height, not
     * descriptor.width or height. x, y and z, by contrast, are written back into the descriptor.
     */
    var width: Int = descriptor.width
        private set
    var height: Int = descriptor.height
        private set

    var view: View? = null
        private set
    private var infoView: TextView? = null

    var playlist: BackgroundPlaylist? = null
        private set

    /**
     * Text "id - name" of the media most recently started, shown in the debug overlay, logs and
     * toString.
     */
    private var currentExecution: String? = null
    /**
     * playIndex of the task last passed to startExecution, or -1 when none counts as current.
     * Callbacks whose own index is lower treat themselves as stale.
     */
    private var currentPlayCount = -1
    /**
     * Pre-incremented for every task created, so playIndex values rise strictly: the first task
     * gets 1, the next 2.
     */
    private var playCounter = 0
    private var currentPlayer: TaskBase? = null
    /**
     * Set together with orderExecution when an order's task is created, and cleared together with
     * it in finishOrder.
     */
    private var currentOrder: PlayOrder? = null
    private var orderExecution: TaskBase? = null
    /**
     * A real media cut off by a pause or skip, replayed by nextFromPendingMedia before the buffer
     * or playlist. It is only filled while empty, so the first interrupted media wins.
     */
    private var pendingMedia: MediaContent? = null

    @Volatile
    private var paused = false
    var isRunning = false
        private set
    private var playFlag = true

    /**
     * Holds up to two preloaded tasks, filled by a background task in playNext and consumed there
     * on the next call. The collection is concurrent because the filling runs off the UI thread.
     */
    private val bufferQueue = ConcurrentLinkedQueue<TaskBase>()
    /**
     * Last saved task state per media id, written when a task finishes or fails and restored by
     * startExecution when that media plays again.
     */
    private val executionStates = mutableMapOf<Int, Any?>()
    /**
     * Number of tasks created so far per media id, counted from 0.
     */
    private val playCounts = mutableMapOf<Int, Int>()

    /**
     * Timeline entry of the media now on screen, opened in onStarted and closed by flushTimeline.
     */
    @Volatile
    private var pendingTimeline: TimelineEntry? = null

    /**
     * Closed entries accumulated by flushTimeline and sent whole with each timeline report.
     */
    @Volatile
    private var timelineEntries: List<TimelineEntry> = emptyList()
    private var startedAt: Long = 0L
    /**
     * Outgoing task kept running while the next one starts early for a transition. It is stopped
     * in onStarted of the new task, or by the delayed callback in startNextEarly.
     */
    private var preloadedExecution: TaskBase? = null
    /**
     * Counts consecutive zero-duration readiness reports in onReady before the region gives up on
     * the item.
     */
    private var repeatCount: Int = 0

    // Each slot alternates between two view ids so a new view never reuses the id of the one it replaces
    private var firstViewId = R.id.region_view_1a
    private var secondViewId = R.id.region_view_2a
    private var thirdViewId = R.id.region_view_3
    private var fourthViewId = R.id.region_view_4a
    private var youTubeViewId = R.id.region_youtube_a

    fun descriptorEnabled(): Boolean = descriptor.isEnabled

    private fun descriptorKey(): Int? = descriptor.playlistId

    private fun descriptorX(): Int = descriptor.x

    private fun descriptorY(): Int = descriptor.y

    private fun descriptorZ(): Int = descriptor.zIndex

    private fun setDescriptorX(value: Int) {
        descriptor.x = value
    }

    private fun setDescriptorY(value: Int) {
        descriptor.y = value
    }

    private fun setDescriptorZ(value: Int) {
        descriptor.setZ(value)
    }

    fun getId(): Int = descriptor.id

    fun getName(): String = descriptor.name

    /**
     * Builds a new 1000 ms fade on each call when the descriptor enables animated transitions,
     * otherwise returns null.
     */
    fun transition(): Transition? {
        return if (descriptor.isAnimateTransition) Transition.FACTORY.create("fade", 1000L, 0L, null) else null
    }

    /**
     * With animation disabled the transition is null, so this returns false.
     */
    fun isFlipTransition(): Boolean = transition()?.type == "flip"

    /**
     * Timeline times use the server clock, while startedAt and the exhibition date in reportMedia
     * use the device clock.
     */
    private fun currentTimeMs(): Long = ServerClock.now().time

    private fun executionStateFor(mediaId: Int): Any? = executionStates[mediaId]

    /**
     * Plays an order at once, interrupting whatever runs. A running order is first finished as
     * failed. The new task then takes the previous task's playIndex, so currentPlayCount keeps the
     * same value when startExecution reads it. The paused flag is not consulted here.
     */
    fun playOrder(order: PlayOrder, media: MediaContent) {
        val player = media.content
        if (player == null) {
            activity.adManager.reject(order, "not_ready")
            return
        }
        val previous = currentPlayer
        if (previous != null && orderExecution == previous) {
            finishOrder(previous, false)
        }
        previous?.stop()

        val execution = createExecution(player, true)
        if (previous != null) {
            val nextCallback = execution.listener as PlaybackListener
            val prevCallback = previous.listener as PlaybackListener
            nextCallback.playIndex = prevCallback.playIndex
        }

        currentOrder = order
        orderExecution = execution
        currentPlayer = execution

        activity.adManager.markStarted(order)
        startExecution(execution)
    }

    /**
     * Closes the open entry with its measured length. For example, start 10000 and now 25000 give
     * durationMs 15000; a backwards clock step is clamped to 0. Once cleared, a second call finds
     * nothing and does nothing. force is true only on the error path.
     */
    private fun flushTimeline(force: Boolean) {
        val last = pendingTimeline ?: return
        pendingTimeline = null
        val elapsedMs = currentTimeMs() - last.startAt
        val updated = last.copy(
            durationMs = elapsedMs.coerceAtLeast(0L),
            force = force
        )
        timelineEntries = TimelineUtils.append(timelineEntries, updated)
    }

    /**
     * Starts currentPlayer. On any failure it saves the task's state, releases it, resets
     * currentPlayCount and retries with the next item after 5 s. A null current with no playlist
     * is logged as info rather than as an error.
     */
    private fun playCurrentSafely() {
        if (paused) return
        val current: TaskBase? = currentPlayer
        val count = currentPlayCount
        try {
            check(current != null) { "execution must be valid" }
            startExecution(current)
        } catch (e: Exception) {
            if (current != null) {
                Log.errorFormat(
                    logger, "[Region #%s] Error playing. Count: %d, Media: #%d (%s)", e, getName(), count, current.media.id,
                    current.media.name
                )
                executionStates[current.media.id] = current.state
                current.release(false)
            } else {
                if (playlist == null) {
                    Log.info(logger, "[Region #%s] No playlist to play yet", getName())
                } else {
                    Log.errorFormat(logger, "[Region #%s] Error playing. Null PlayerExecution", e, getName())
                }
            }
            currentPlayCount = -1
            activity.runDelayed(
                Runnable {
                    playNext()
                    postPlayCurrent()
                },
                5000L
            )
        }
    }

    /**
     * Order matters: currentPlayCount is taken from the task's listener first, so callbacks of
     * older tasks see a higher count. Saved state is applied before prepare so the task starts
     * from it. Preparation only begins loading; playback starts later in PlaybackListener.onReady.
     */
    private fun startExecution(e: TaskBase) {
        val media = e.media
        Log.info(logger, "[Region #%s] Trying to play Media: #%d (%s)", getName(), media.id, media.name)
        playFlag = !playFlag
        startedAt = System.currentTimeMillis()
        val callback = e.listener as PlaybackListener
        currentPlayCount = callback.playIndex
        currentExecution = media.id.toString() + " - " + media.name
        // The fourth argument is true only for a real media that belongs to an order.
        activity.statusMonitor.updateStatus(
            getId(),
            "loading",
            null, media.id >= 0 && e == orderExecution, null
        )
        activity.runOnUiThread {
            // The view is hidden only for the placeholder, id below 0 and named "Empty"; any other
            // item makes the region visible.
            if (media.id >= 0 || media.name != "Empty") {
                view?.visibility = View.VISIBLE
            } else {
                view?.visibility = View.GONE
            }
            postInfo(e, "Playing: " + currentExecution)
        }
        val stateKey = media.id
        if (executionStates.containsKey(stateKey)) {
            e.restoreState(executionStateFor(stateKey))
        } else {
            e.resetState()
        }
        Log.info(logger, "[Region #%s] Preparing Media: #%d (%s)", getName(), media.id, media.name)
        e.prepare()
        // Analytics only for ids above 0, so the placeholder and id 0 are excluded.
        if (media.id > 0) {
            val bundle = Bundle()
            val versionCode = activity.resources.getInteger(R.integer.version_code).toString()
            bundle.putString("app_version_code", versionCode)
            bundle.putString("app_version_name", activity.getString(R.string.app_version_name))
            bundle.putString("app_flavor", context.getString(R.string.app_flavor))
            bundle.putString("project_id", activity.terminal.projectId.toString())
            bundle.putString("media_id", e.media.id.toString())
            bundle.putString("media_version", e.media.version)
            bundle.putString("player_id", activity.terminal.playerId)
            bundle.putString("device_id", activity.terminal.deviceId)
            Analytics.logEvent("media_exhibition", bundle)
        }
    }

    /**
     * paused is set before the running and playlist checks, so later playNext and
     * playCurrentSafely calls are no-ops even for a region that was idle. An interrupted order is
     * finished as failed and not resumed, while a real playlist media is kept in pendingMedia for
     * resume.
     */
    private fun pausePlayback() {
        if (paused) return
        paused = true
        if (!isRunning || playlist == null) return
        val execution = currentPlayer ?: return
        if (orderExecution == execution) {
            finishOrder(execution, false)
        } else if (execution.media.id >= 0 && pendingMedia == null) {
            pendingMedia = execution.media
        }
        execution.stop()
    }

    /**
     * Clears the flag, then advances. playNext picks a waiting order first and otherwise the
     * pendingMedia saved by pausePlayback.
     */
    private fun resumeFromPause() {
        if (!paused) return
        paused = false
        if (isRunning && playlist != null) {
            playNext()
            postPlayCurrent()
        }
    }

    /**
     * Same interruption bookkeeping as pausePlayback but without pausing, then moves on at once.
     * If the region is paused, playNext returns early and only the stop takes effect.
     */
    private fun playNextNow() {
        if (!isRunning || playlist == null) return
        val execution = currentPlayer
        if (execution != null) {
            if (orderExecution == execution) {
                finishOrder(execution, false)
            } else if (execution.media.id >= 0 && pendingMedia == null) {
                pendingMedia = execution.media
            }
            execution.stop()
        }
        playNext()
        postPlayCurrent()
    }

    fun start() {
        isRunning = true
        refreshPlaylist()
        // The comparison with false treats a null currentPlayer like a finished one, so playback
        // starts in both cases and a running task is left alone.
        if (currentPlayer?.isFinished != false) {
            playNext()
            postPlayCurrent()
        }
    }

    fun restart() {
        stop()
        // Clearing currentPlayer makes start pick a new item instead of waiting on the stopped
        // task.
        currentPlayer = null
        start()
    }

    /**
     * Does nothing when the descriptor has no playlist id or the terminal has no config for it. A
     * playlist with the same schedule id is updated in place rather than replaced.
     */
    private fun refreshPlaylist() {
        val key = descriptorKey() ?: return
        val newConfig = activity.terminal.playlists[key] ?: return
        val current = playlist
        if (current != null && current.schedule.id == key) {
            current.update(newConfig)
        } else {
            playlist = BackgroundPlaylist(activity, newConfig)
        }
    }

    /**
     * currentPlayer and the buffer are kept, so a later start only begins playing again if that
     * task has finished; restart clears currentPlayer for that reason.
     */
    fun stop() {
        isRunning = false
        activity.statusMonitor.clear(getId())
        currentPlayer?.stop()
        preloadedExecution?.stop()
        preloadedExecution = null
        activity.runOnUiThread { view?.visibility = View.GONE }
    }

    /**
     * Replaces the current task with the given media, without the order bookkeeping of playOrder,
     * and carries over the previous playIndex the same way.
     */
    fun play(media: MediaContent) {
        val previous = currentPlayer
        previous?.stop()
        val nextExecution = createExecution(media.content, true)
        if (previous != null) {
            val nextCallback = nextExecution.listener as PlaybackListener
            val prevCallback = previous.listener as PlaybackListener
            nextCallback.playIndex = prevCallback.playIndex
        }
        this.currentPlayer = nextExecution
        startExecution(nextExecution)
    }

    /**
     * scaleW and scaleH are template units per screen pixel, with the screen axes swapped when the
     * container is rotated 90 or 270 degrees. For example, a 1920x1080 template on a 960x540
     * screen gives 2.0 on both axes, so a region 640 wide at x 100 becomes 320 px wide at x 50.
     */
    fun attach(channel: Template, container: RelativeLayout, animated: Boolean) {
        val rootLayout = RelativeLayout(activity)
        rootLayout.setOnKeyListener { v, keyCode, event ->
            activity.onKeyUp(keyCode, event)
        }

        val metrics = ScreenMetrics.getSize(activity)
        val rotation = container.rotation
        val rotated = rotation == 90.0f || rotation == 270.0f
        val scaleW = channel.width.toFloat() / (if (rotated) metrics.height else metrics.width).toFloat()
        val scaleH = channel.height.toFloat() / (if (rotated) metrics.width else metrics.height).toFloat()

        val rw = (width.toFloat() / scaleW).roundToInt()
        val rh = (height.toFloat() / scaleH).roundToInt()
        val rx = (descriptorX().toFloat() / scaleW).roundToInt()
        val ry = (descriptorY().toFloat() / scaleH).roundToInt()

        rootLayout.layoutParams = RelativeLayout.LayoutParams(rw, rh)
        rootLayout.x = rx.toFloat()
        rootLayout.y = ry.toFloat()
        rootLayout.setBackgroundColor(Color.TRANSPARENT)

        // The overlay exists only in debug mode; postInfo does nothing without it.
        if (activity.terminal.isDebug) {
            val textView = TextView(activity).apply {
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.argb(180, 0, 0, 0))
                setPadding(15, 10, 15, 10)
                textSize = 10f
                maxLines = 10
                gravity = Gravity.START
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }
            rootLayout.addView(textView)
            infoView = textView
            postInfo(null, "Initializing...")
        }

        view = rootLayout
        // An animated mount starts at scale 0 and grows to full size over 1000 ms after it is
        // added to the container.
        if (animated) {
            rootLayout.scaleX = 0f
            rootLayout.scaleY = 0f
        }
        container.addView(rootLayout)

        if (animated) {
            rootLayout.animate().scaleX(1f).scaleY(1f).setDuration(1000).setListener(null)
        }
    }

    fun attachPrimary(channel: Template, container: RelativeLayout) {
        attach(channel, container, false)
    }

    /**
     * x, y and size changes are written first and mark the move as animated. z is stored without
     * animating or restacking the view. With nothing changed and forceAnimation false, the view is
     * left as it is.
     */
    fun updateBounds(channel: Template, x: Int, y: Int, z: Int, width: Int, height: Int, forceAnimation: Boolean) {
        // Requires attach to have run first.
        val rootLayout = this.view ?: throw IllegalStateException("region not mount. View must bu not null")

        var needsAnimation = false
        if (x != descriptorX()) {
            setDescriptorX(x)
            needsAnimation = true
        }
        if (y != descriptorY()) {
            setDescriptorY(y)
            needsAnimation = true
        }
        if (z != descriptorZ()) {
            setDescriptorZ(z)
        }
        if (width != this.width || height != this.height) {
            this.width = width
            this.height = height
            needsAnimation = true
        }

        val currentView = this.view
        // Rotation comes from the parent the view is mounted in; without a parent no swap is
        // applied.
        val rotation = if (currentView != null && currentView.parent != null) {
            (currentView.parent as RelativeLayout).rotation
        } else {
            0f
        }
        val rotated = rotation == 90.0f || rotation == 270.0f

        val metrics = ScreenMetrics.getSize(activity)
        val scaleW = channel.width.toFloat() / (if (rotated) metrics.height else metrics.width).toFloat()
        val scaleH = channel.height.toFloat() / (if (rotated) metrics.width else metrics.height).toFloat()

        val rw = (this.width.toFloat() / scaleW).roundToInt()
        val rh = (this.height.toFloat() / scaleH).roundToInt()
        val rx = (descriptorX().toFloat() / scaleW).roundToInt()
        val ry = (descriptorY().toFloat() / scaleH).roundToInt()

        if (needsAnimation || forceAnimation) {
            // Width and height are tweened through layout params from the current laid-out size,
            // while the position moves by property animation over the same 1000 ms.
            val anim = SizeAnimation(rootLayout, rootLayout.width.toFloat(), rootLayout.height.toFloat(), rw.toFloat(), rh.toFloat())
            anim.duration = 1000
            rootLayout.startAnimation(anim)
            rootLayout.animate().x(rx.toFloat()).y(ry.toFloat()).setDuration(1000).setListener(null)
        }
    }

    fun resize(channel: Template, x: Int, y: Int, z: Int, width: Int, height: Int) {
        updateBounds(channel, x, y, z, width, height, false)
    }

    /**
     * NOW mode interrupts the current item immediately; any other mode only advances a region that
     * is stuck.
     */
    fun onModeChanged(mode: OrderMode) {
        if (mode == OrderMode.NOW || isStuck()) {
            postPlayNext()
        }
    }

    // Active but not playing a real media (nothing loaded or only the empty placeholder)
    private fun isStuck(): Boolean {
        if (isRunning) {
            // A missing task counts as id -1, so a running region with no task is stuck.
            val mediaId = currentPlayer?.media?.id ?: -1
            if (mediaId < 0) {
                return true
            }
        }
        return false
    }

    fun playIfStuck() {
        if (isStuck()) {
            postPlayNext()
        }
    }

    /**
     * Runs on the UI thread and does nothing without the debug overlay. The item number is the
     * task's position, or the playlist's currentIndex plus one, which counts from 1. The overlay
     * is hidden while the region view is not visible, and its z of 9999 keeps it above the media
     * views.
     */
    private fun postInfo(playerExecution: TaskBase?, log: String) {
        activity.runOnUiThread {
            val textView = infoView
            if (textView != null) {
                val container = view
                if (container != null && container.visibility == View.VISIBLE) {
                    textView.visibility = View.VISIBLE
                    val builder = StringBuilder()
                    val current = playlist
                    if (current != null) {
                        builder.append("Playlist: " + current.name + "\n")
                        val index = if (playerExecution != null) {
                            playerExecution.position
                        } else current.currentIndex + 1
                        builder.append("Item: $index/" + current.size() + "\n")
                    }
                    if (playerExecution != null) builder.append("Type: " + playerExecution.media.type + "\n")
                    builder.append(log)
                    textView.text = builder.toString()
                    textView.bringToFront()
                    textView.z = 9999f
                } else {
                    textView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Takes the next order for this region from the ad manager. An order without content is
     * discarded, and one whose media is missing or not ready is rejected as "not_ready"; both give
     * null so playNext falls through. The previous task is stopped only after currentPlayer points
     * at the new one.
     */
    private fun playNextFromOrder(): TaskBase? {
        val manager = activity.adManager
        val order = manager.nextOrder(getId()) ?: return null
        if (order.content == null) {
            manager.discard(order)
            return null
        }
        val media = ContentRegistry.INSTANCE.getMedia(order.mediaId)
        val player = media?.content
        if (media == null || player == null || !media.isReady) {
            manager.reject(order, "not_ready")
            return null
        }

        val execution = createExecution(player, true)
        currentOrder = order
        orderExecution = execution
        val previous = currentPlayer
        currentPlayer = execution
        previous?.stop()
        manager.markStarted(order)
        return execution
    }

    /**
     * pendingMedia is cleared before the readiness check, so media that is not ready is dropped,
     * not retried.
     */
    private fun nextFromPendingMedia(): TaskBase? {
        val media = pendingMedia ?: return null
        pendingMedia = null
        val player = media.content
        if (player == null || !media.isReady) {
            return null
        }
        val execution = createExecution(player, true)
        val previous = currentPlayer
        currentPlayer = execution
        previous?.stop()
        return execution
    }

    /**
     * Fails on a null player. Example: the first task for media 7 gets playCount 0, the next one
     * 1. The playIndex passed in is the new playCounter value, and the same value goes into the
     * PlaybackListener.
     */
    private fun createExecution(player: PlayerBase?, buffer: Boolean): TaskBase {
        val worker = player ?: throw IllegalStateException("worker must be valid")
        val playIndex = ++playCounter
        val execution = worker.createTask(PlaybackListener(playIndex), activity, this, playIndex)
        val mediaId = execution.media.id
        val executionCount = playCounts[mediaId]
        execution.playCount = (executionCount ?: -1) + 1
        playCounts[mediaId] = execution.playCount
        if (buffer) {
            Log.info(logger, "pre-loading buffered Media #%s", worker.media.id)
            execution.preload()
        }
        return execution
    }

    /**
     * The placeholder never starts its successor early. The factory sees the transition, the task
     * duration, both media types and whether a buffered successor exists; a null delay means no
     * early start. The delayed call re-checks everything in startNextEarly.
     */
    private fun scheduleNextEarly(execution: TaskBase, playIndex: Int) {
        if (execution.media.id < 0) return
        val next = bufferQueue.peek()
        val delay = Transition.FACTORY.computeDelay(
            transition(),
            execution.duration,
            execution.media.type?.name,
            next?.media?.type?.name,
            next != null
        )
        if (delay != null) {
            activity.runDelayed(
                Runnable {
                    try {
                        startNextEarly(execution, playIndex)
                    } catch (caught: Exception) {
                        Log.error(logger, "Error starting the next media early", caught)
                    }
                },
                delay
            )
        }
    }

    /**
     * Saves state, logs the exhibition as successful, closes the timeline entry, then completes
     * the order if this task was one; finishOrder ignores any other task.
     */
    private fun finishExecution(execution: TaskBase) {
        postInfo(execution, "Finished: " + currentExecution)
        activity.statusMonitor.updateStatus(getId(), "finished")
        val mediaId = execution.media.id
        executionStates[mediaId] = execution.state
        val fromOrder = execution == orderExecution
        reportMedia(execution.media, true, execution.duration.toString(), execution.finishLog, fromOrder)
        flushTimeline(false)
        finishOrder(execution, true)
    }

    fun postResume() {
        activity.runOnUiThread {
            resumeFromPause()
        }
    }

    // Starts the next media while the current one is still ending, so both overlap during the transition
    private fun startNextEarly(execution: TaskBase, playIndex: Int) {
        // It gives up if the activity or region stopped, the region is paused, the task ended or
        // was replaced, or a newer playIndex started. It also gives up for an order task or an
        // empty buffer, since there would be nothing buffered to overlap with.
        if (!activity.running ||
            !isRunning ||
            playlist == null ||
            paused ||
            execution.isFinished ||
            execution != currentPlayer ||
            playIndex < currentPlayCount ||
            execution == orderExecution ||
            bufferQueue.isEmpty()
        ) {
            return
        }
        val currentTransition = transition()
        Log.info(logger, "[Region #%s] starting the next media early (overlap %d ms)", getName(), currentTransition?.overlapMs ?: 0L)
        // The outgoing media is reported as completed at this point, before it actually stops.
        finishExecution(execution)
        currentPlayCount = -1
        repeatCount = 0
        // preload true keeps the outgoing task in preloadedExecution instead of stopping it, so
        // both play during the transition.
        playNext(true)
        postPlayCurrent()
        // Backup stop: if onStarted of the new task has not already stopped the old one, it is
        // stopped after the overlap plus 3 s. The identity check leaves a newer preloaded task
        // untouched.
        val previous = preloadedExecution ?: return
        val callback = Runnable {
            if (preloadedExecution == previous) {
                preloadedExecution = null
                previous.stop()
            }
        }
        activity.runDelayed(callback, (transition()?.overlapMs ?: 0L) + 3000L)
    }

    /**
     * Only the order's own task can finish it, and both fields are cleared before the manager is
     * told. A second call for the same task, such as onAbort after onError, therefore reports
     * nothing more.
     */
    fun finishOrder(
        execution: TaskBase,
        success: Boolean,
        result: String = "error"
    ) {
        val order = currentOrder
        if (order != null && execution == orderExecution) {
            currentOrder = null
            orderExecution = null
            activity.adManager.finish(order, success, result)
        }
    }

    /**
     * Upcoming times start where the current entry ends, start plus duration, or at now when
     * unknown. For example, start 1000 and duration 5000 put a buffered item at 6000. If that item
     * lasts 8000 the next sits at 14000, and an item of unknown length is counted as 10000. The
     * list is then topped up to 6 entries from the playlist, and any failure is only logged.
     */
    private fun reportTimeline(curr: TimelineEntry?) {
        try {
            val currentTime = curr?.let { it.startAt + (it.durationMs ?: 0L) } ?: currentTimeMs()
            val upcoming = ArrayList<TimelineEntry>()
            var offset = currentTime

            for (item in bufferQueue.toList()) {
                val bm = item.media
                val duration = bm.duration.takeIf { it > 0L }
                // A type-specific status wins; otherwise an item with unknown length is marked
                // "load".
                val status = TimelineUtils.statusForType(bm.type.name) ?: if (duration == null) "load" else null
                upcoming.add(
                    TimelineEntry(
                        bm.id,
                        offset,
                        duration,
                        status
                    )
                )
                offset += (duration ?: 10L * 1000L)
            }

            val remaining = 6 - upcoming.size
            if (remaining > 0) {
                val currentPlaylist = playlist
                if (currentPlaylist != null) {
                    upcoming.addAll(currentPlaylist.upcomingEntries(offset, remaining))
                }
            }

            val id = TimelineUtils.timelineId(getId())

            val report = TimelineRegion(
                id,
                timelineEntries,
                curr,
                upcoming.take(6)
            )

            TimelineReporter.send(activity, report)

        } catch (e: Exception) {
            Log.notice(
                logger,
                "[Region #%s] timeline not reported: %s",
                getName(),
                e.javaClass.simpleName
            )
        }
    }

    /**
     * Only chooses the next task and stores it; callers start it with postPlayCurrent. Order and
     * pending media take priority and return before the buffer is refilled. With preload true the
     * previous task is kept in preloadedExecution rather than stopped.
     */
    fun playNext(preload: Boolean = false) {
        if (paused) return
        try {
            val currentPlaylist = playlist ?: return
            val nextExecution = playNextFromOrder() ?: nextFromPendingMedia()
            if (nextExecution != null) {
                activity.runOnUiThread {
                    postInfo(nextExecution, "Loading (order): " + nextExecution.media.name)
                }
                return
            }
            if (bufferQueue.isEmpty()) {
                var media: MediaContent? = currentPlaylist.next()
                if (media == null) {
                    // Placeholder item with id -1, 30 s long. An id below 0 keeps it out of
                    // reports, timelines and analytics, and startExecution hides the view for it.
                    val emptyInfo = Media().apply {
                        id = -1
                        name = "Empty"
                        duration = 30000L
                    }
                    media = MediaContent(emptyInfo, activity).apply {
                        content = PlayerBase(EmptyPlayer(), this)
                    }
                    Log.info(logger, "[Region #%s] No media to play. Playing EmptyMedia: %s", getName(), media)
                }
                val player = media.content
                check(player != null) { "player must be valid" }
                val execution = createExecution(player, true)
                val previous = currentPlayer
                currentPlayer = execution
                if (preload) preloadedExecution = previous else previous?.stop()
                activity.runOnUiThread {
                    postInfo(execution, "Loading: " + media.name)
                }
                Log.info(
                    logger, "[Region #%s] Media #%d (%s) loaded directly", getName(), media.id,
                    media.name
                )
            } else {
                val bufferedExecution = bufferQueue.poll()
                val previous = currentPlayer
                currentPlayer = bufferedExecution
                if (preload) preloadedExecution = previous else previous?.stop()
                activity.runOnUiThread {
                    postInfo(bufferedExecution, "Loading (buffer): " + bufferedExecution?.media?.name)
                }
                Log.info(logger, "[Region #%s] Media loaded from buffer. buffer size: %s", getName(), bufferQueue.size)
            }
            // Refills the buffer in the background to two tasks, stopping early when the playlist
            // returns null.
            val task = object : BackgroundTask("Preload next media") {
                override fun execute() {
                    while (bufferQueue.size < 2) {
                        val nextMedia = currentPlaylist.next() ?: break
                        Log.info(logger, "[Region #%s] pre-loading Media #%d for buffer", this@ScreenRegion.getName(), nextMedia.id)
                        bufferQueue.add(
                            createExecution(nextMedia.content, true)
                        )
                    }
                }
            }
            TaskExecutor.getInstance().submit(task)
        } catch (e: Exception) {
            Log.errorFormat(logger, "[Region #%s] Error moving to next media", e, getName())
        }
    }

    /**
     * Placeholder media is never reported. For an order shown in the primary region, the region
     * id, playlist key and stats are sent as null. The same fields go to both the exhibitions log
     * and the analytics tracker, and errorType is also tracked as a detail.
     */
    fun reportMedia(
        media: MediaContent,
        success: Boolean,
        extra: String,
        errorType: String?,
        order: Boolean
    ) {
        if (media.id < 0) return
        val dateString = DateFormats.formatDate(Date())
        val omitStats = order && this == activity.primaryRegion
        val statsPayload: StatsPayload? = if (omitStats) null else buildStats()
        val regionNumber: Int? = if (omitStats) null else getId()
        val playlistKey: Int? = if (omitStats) null else descriptorKey()
        exhibitionsLogger.trace(
            StatsBuilder.formatExhibition(
                dateString!!,
                media.id,
                media.title,
                success,
                extra,
                regionNumber,
                playlistKey,
                statsPayload
            )
        )
        AnalyticsTracker
            .getInstance().track(
                activity,
                PlaybackEvent(
                    media.id,
                    media.title,
                    dateString,
                    success,
                    extra,
                    regionNumber,
                    playlistKey,
                    statsPayload
                ).apply { setFromOrder(order) }
            )
        if (errorType != null) {
            AnalyticsTracker.getInstance().trackDetail(errorType)
        }
    }

    /**
     * Coordinates are relative to the parent, with screen size swapped for a rotated parent. The
     * region counts as focused only when shown, not transparent, the window has focus, the screen
     * is interactive and no overlay covers it. Coordinates are null unless the view is laid out,
     * and any exception yields null so the report goes out without stats.
     */
    private fun buildStats(): StatsPayload? {
        return try {
            val currentView = view
            val parent = currentView?.parent as? View
            val isRotated = parent != null && (parent.rotation == 90f || parent.rotation == 270f)
            val dimensions = ScreenMetrics.getSize(activity)
            val screenWidth = if (isRotated) dimensions.height else dimensions.width
            val screenHeight = if (isRotated) dimensions.width else dimensions.height
            val zIndex = descriptor.zIndex
            val viewRect = RegionBounds(
                if (currentView != null) currentView.x.roundToInt() else 0,
                if (currentView != null) currentView.y.roundToInt() else 0,
                currentView?.width ?: 0,
                currentView?.height ?: 0
            )
            val attached = currentView != null && parent != null
            val laidOut = attached && currentView!!.isLaidOut
            val isRegionFocused = if (attached) {
                currentView!!.isShown && currentView.alpha > 0f && activity.hasWindowFocus() && isScreenInteractive() && !activity.statusMonitor.isOverlayShown
            } else {
                false
            }

            val visiblePercent = StatsBuilder.computeVisibility(
                !attached || laidOut,
                isRegionFocused,
                viewRect,
                screenWidth,
                screenHeight
            ) { collectOtherRects() }
            if (laidOut) {
                StatsPayload(
                    viewRect.x,
                    viewRect.y,
                    viewRect.width,
                    viewRect.height,
                    zIndex,
                    screenWidth,
                    screenHeight,
                    visiblePercent
                )
            } else {
                StatsPayload(null, null, null, null, zIndex, screenWidth, screenHeight, visiblePercent)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun isScreenInteractive(): Boolean {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    // Bounds of the visible regions stacked above this one
    private fun collectOtherRects(): List<RegionBounds> {
        val values = activity.regions.values
        val otherRegions = ArrayList<ScreenRegion>()
        for (region in values) {
            // Only regions with a strictly higher zIndex count; equal z is ignored.
            if (region != this && region.descriptor.zIndex > descriptor.zIndex) {
                otherRegions.add(region)
            }
        }
        val rects = ArrayList<RegionBounds>()
        for (region in otherRegions) {
            val currentView = region.view
            // Hidden, transparent, detached or not yet laid-out regions cover nothing and are
            // skipped.
            val rect = if (currentView != null && currentView.parent != null && currentView.isShown && currentView.alpha > 0f && currentView.isLaidOut) {
                RegionBounds(currentView.x.roundToInt(), currentView.y.roundToInt(), currentView.width, currentView.height)
            } else {
                null
            }
            if (rect != null) {
                rects.add(rect)
            }
        }
        return rects
    }

    override fun toString(): String {
        return "[[ ScreenRegion: " + activity + ", playCounter: " + this.playCounter + ", currentPlayCount: " + this.currentPlayCount + ", currentExecution: " + this.currentExecution + "]]"
    }

    /**
     * Playback is always started from the UI thread, whichever thread the caller is on.
     */
    private fun postPlayCurrent() {
        activity.runOnUiThread {
            playCurrentSafely()
        }
    }

    private fun postPlayNext() {
        activity.runOnUiThread { playNextNow() }
    }

    fun postPause() {
        activity.runOnUiThread { pausePlayback() }
    }

    /**
     * The id toggles on each call, so consecutive calls alternate between two views. The one with
     * the new id is reused while still attached, otherwise a fresh one is created and added to the
     * region.
     */
    fun youTubeView(): YouTubePlayerView {
        val container = view as ViewGroup
        val viewId = this.nextYouTubeViewId()
        val youTubeView = container.findViewById<YouTubePlayerView>(viewId)
        return youTubeView ?: this.createYouTubeView(
            viewId
        ).also { container.addView(it) }
    }

    /**
     * Toggles between the two ids and returns the new value, so the first call returns
     * region_view_1b.
     */
    fun nextFirstViewId(): Int {
        val next = if (firstViewId == R.id.region_view_1a) R.id.region_view_1b else R.id.region_view_1a
        firstViewId = next
        return next
    }

    fun nextSecondViewId(): Int {
        val next = if (secondViewId == R.id.region_view_2a) R.id.region_view_2b else R.id.region_view_2a
        secondViewId = next
        return next
    }

    fun nextFourthViewId(): Int {
        val next = if (fourthViewId == R.id.region_view_4a) R.id.region_view_4b else R.id.region_view_4a
        fourthViewId = next
        return next
    }

    fun nextYouTubeViewId(): Int {
        val next = if (youTubeViewId == R.id.region_youtube_a) R.id.region_youtube_b else R.id.region_youtube_a
        youTubeViewId = next
        return next
    }

    /**
     * The view observes the activity lifecycle and fills the whole region with a transparent
     * background.
     */
    private fun createYouTubeView(id: Int): YouTubePlayerView {
        val view = YouTubePlayerView(activity)
        view.id = id
        activity.lifecycle.addObserver(view)
        view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        view.setBackgroundColor(Color.TRANSPARENT)
        return view
    }

    /**
     * One listener per task carries that task's playIndex, which each callback compares with
     * currentPlayCount to learn whether the task still owns the region.
     */
    inner class PlaybackListener(var playIndex: Int) : TaskBase.PlayerCallback {

        override fun onComplete(player: TaskBase) {
            // A task that was overlapped by an early start is only released; its finish was
            // already reported in startNextEarly.
            if (player == preloadedExecution) {
                preloadedExecution = null
                activity.runOnUiThread {
                    player.release(true)
                }
                return
            }
            Log.debug(logger, "[Region #%s] onComplete(): %s \n player: %s", getName(), this@ScreenRegion, player)
            finishExecution(player)

            activity.runOnUiThread {
                player.release(true)
                // Only the newest task advances the region. For example, with currentPlayCount 5,
                // a late completion of task 4 just resets the count to -1. Nothing advances while
                // the activity is not running, and a stopped region or missing playlist leads to
                // stop instead.
                if (playIndex >= currentPlayCount) {
                    currentPlayCount = -1
                    repeatCount = 0
                    if (activity.running) {
                        if (isRunning && playlist != null) {
                            playNext()
                            postPlayCurrent()
                        } else {
                            stop()
                        }
                    }
                } else {
                    this@ScreenRegion.currentPlayCount = -1
                }
            }
        }

        /**
         * Finishes a running order as failed and releases the task, without reporting or
         * advancing.
         */
        override fun onAbort(player: TaskBase) {
            Log.debug(logger, "[Region #%s] onAbort(). \nPlayer: %s\nMedia: %s\nplayCount: %d", getName(), player, player.media.name, playIndex)
            finishOrder(player, false)
            activity.runOnUiThread {
                try {
                    player.release(true)
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Logs and reports the failure, closes the timeline entry as forced, fails the order and
         * saves the state. It advances only when playIndex equals currentPlayCount exactly, which
         * is stricter than the check in onComplete.
         */
        override fun onError(player: TaskBase, e: Throwable) {
            Log.errorFormat(
                logger, "[Region #%s] onError(). \nPlayer: %s\nMedia: %s\nplayCount: %d\ncurrentPlayCount: %d",
                e, getName(), player, player.media.name, playIndex, currentPlayCount
            )
            CrashReporter.getInstance().record(e)
            postInfo(player, "Error: " + e.message + "\nMedia: " + currentExecution)
            val mediaMsg = e.message ?: e.javaClass.simpleName
            activity.statusMonitor.updateStatus(getId(), "error", mediaMsg)
            reportMedia(player.media, false, "" + e.message, player.errorLog, player == orderExecution)
            flushTimeline(true)
            finishOrder(player, false)
            executionStates[player.media.id] = player.state
            activity.runOnUiThread {
                try {
                    player.release(false)
                } catch (caught: Throwable) {
                    Log.errorFormat(logger, "Error releasing player: %s", caught, player)
                }
                if (playIndex == currentPlayCount) {
                    currentPlayCount = -1
                    if (isRunning && activity.running) {
                        playNext()
                        postPlayCurrent()
                    }
                } else {
                    currentPlayCount = -1
                }
            }
        }

        /**
         * A task with positive duration starts on the UI thread, and a failure while starting goes
         * through onError.
         */
        override fun onReady(player: TaskBase) {
            if (player.duration > 0L) {
                activity.runOnUiThread {
                    try {
                        player.play()
                        onStarted(player)
                    } catch (e: Throwable) {
                        onError(player, e)
                    }
                }
                return
            }
            Log.warn(logger, "DURATION 0: " + player)
            // Zero duration is retried by re-running the current task; after three retries the
            // fourth such report resets the counter and moves to the next item.
            if (repeatCount < 3) repeatCount++ else {
                repeatCount = 0
                playNext()
            }
            postPlayCurrent()
        }

        /**
         * Opens a timeline entry for real media and stops any task kept running for the overlap,
         * now that the new one plays. The status is "idle" for the placeholder.
         */
        fun onStarted(player: TaskBase) {
            if (player.media.id >= 0) {
                val startAt = currentTimeMs()
                val duration = player.duration.takeIf { it > 0L }
                val entry = TimelineEntry(
                    player.media.id,
                    startAt,
                    duration
                )
                pendingTimeline = entry
                reportTimeline(entry)
            }

            preloadedExecution?.let {
                preloadedExecution = null
                it.stop()
            }

            // The watchdog allows 30 percent over the reported duration, so 10000 ms gives 13000
            // ms.
            val length = (player.duration * 1.3).roundToLong()

            activity.statusMonitor.updateStatus(
                getId(),
                if (player.media.id < 0) "idle" else "playing",
                null, false, length
            )
            scheduleNextEarly(player, playIndex)
            Log.debug(logger, "[Region #%s] playing: %d/%d [%s] %s (%d)", getName(), playIndex, currentPlayCount, currentExecution, player, player.duration)
            activity.runDelayed(
                Runnable {
                    try {
                        // Fires only if this task is still current, unfinished and the count is
                        // set; it forces a timeout and then completes normally.
                        if (activity.running && currentPlayCount != -1 && playIndex >= currentPlayCount && !player.isFinished) {
                            Log.warn(logger, "[Region #%s] PLAYING TIMEOUT(%d/%d): (%d) - %s", getName(), playIndex, currentPlayCount, length, currentExecution)
                            player.timeout()
                            onComplete(player)
                        }
                    } catch (caught: Exception) {
                        Log.error(logger, "Error finishing timeout", caught)
                    }
                },
                length
            )
        }
    }

    /**
     * Tweens layout width and height linearly. For example, 200 to 400 at interpolatedTime 0.5
     * gives 300. The default 300 ms duration is replaced by 1000 in updateBounds.
     */
    class SizeAnimation(private val mView: View, private val startWidth: Float, private val startHeight: Float, private val endWidth: Float, private val endHeight: Float) : Animation() {
        init {
            setDuration(300)
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val layoutParams = mView.layoutParams
            layoutParams.height = ((endHeight - startHeight) * interpolatedTime + startHeight).toInt()
            layoutParams.width = ((endWidth - startWidth) * interpolatedTime + startWidth).toInt()
            mView.requestLayout()
        }
    }
}
