package unnamed

import android.content.Context
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import tv.oblalix.OblaLixActivity

/**
 * The player of one media, made by its descriptor (EmptyPlayer). Each play of it in a region is a
 * TaskBase made by createTask; this base plays the empty placeholder.
 */
open class PlayerBase(val descriptor: EmptyPlayer, val media: MediaContent) {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /** Downloads this player starts are filed under its media. */
    val owner: Any
        get() = media

    var isStartSyncAtFinish: Boolean = false

    val context: Context
        get() = media.activity

    open val isReady: Boolean
        get() = true

    open fun createTask(listener: TaskBase.PlayerCallback, activity: OblaLixActivity, region: ScreenRegion, id: Int): TaskBase {
        return TaskBase(this, listener, activity, region, id)
    }

    /** The media's local file. */
    open val path: String
        get() = media.filePath

    override fun toString(): String = javaClass.simpleName + "[" + media.id + " " + media.name + "]"
}
