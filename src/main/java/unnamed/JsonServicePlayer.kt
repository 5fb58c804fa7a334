/*
 * Keeps a JSON result from a remote service, cached in a file in the media folder, and reports
 * whether it can be shown. The isReady getter first loads the cached file into memory if needed.
 * It then checks the result's expiry against the clock and the subclass's validity flags, and
 * calls fetchData when the data is stale, on the first check, or when nothing is ready. fetchData
 * throttles by updateInterval and queues a forced download. Its file callback parses, normalizes,
 * merges and validates the response, then writes it back to the cache. Subclasses supply the URL,
 * params and processing hooks.
 */
package unnamed

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.UnsupportedEncodingException
import java.util.Calendar
import java.util.Date
import org.json.JSONException
import org.json.JSONObject
import tv.oblalix.OblaLixActivity
import tv.oblalix.player.jsonservice.JsonServicePlayerDescriptor

open class JsonServicePlayer(descriptor: JsonServicePlayerDescriptor, media: MediaContent) :
    PlayerBase(descriptor, media) {
    /**
     * In-memory copy of the last result; null means not loaded yet, and isReady then tries the
     * cache file.
     */
    var result: JSONObject? = null
    /**
     * Guards against overlapping fetches; isReady and requestUpdate check it before calling
     * fetchData.
     */
    var updating: Boolean = false
    /**
     * Start time of the last fetch attempt that passed the throttle, set before the download
     * begins.
     */
    var lastUpdated: Date? = null
    /**
     * Minimum gap between fetches in milliseconds, compared with elapsed milliseconds; 0 makes
     * every call due.
     */
    var updateInterval: Long = 0

    @get:Throws(UnsupportedEncodingException::class)
    open val url: String
        get() = (descriptor as JsonServicePlayerDescriptor).url

    /**
     * Concatenated directly onto media.folderPath, so any separator must already be part of that
     * path.
     */
    open val resultFileName: String
        get() = "result.dsp"

    override fun createTask(listener: TaskBase.PlayerCallback, activity: OblaLixActivity, region: ScreenRegion, id: Int): TaskBase {
        return ServicePlayerTask(this, listener, activity, region, id)
    }

    /**
     * oldResult is the in-memory result before this fetch and may be null; the default drops it in
     * favour of incoming.
     */
    open fun mergeResult(oldResult: JSONObject?, incoming: JSONObject): JSONObject {
        // process `incoming` and merge it with the previous result...
        return incoming
    }

    @Throws(JSONException::class)
    open fun processJson(json: JSONObject): JSONObject {
        // process `json`...
        return json
    }

    /**
     * Returning false deletes the cache file, but the result is still kept in memory until
     * replaced.
     */
    open fun isValidResult(result: JSONObject): Boolean {
        return true
    }

    /**
     * When false, isReady always reports not ready and fetchData ends without a download.
     */
    open val usesRemoteSource: Boolean
        get() = true

    /**
     * Clears both copies, so the next isReady check finds nothing and starts a fetch.
     */
    fun clearCache() {
        result = null
        File(media.folderPath + this.resultFileName).delete()
    }

    // error results without their own expiry are kept for 30 minutes
    @Throws(JSONException::class)
    fun normalizeResult(json: JSONObject): JSONObject {
        // Error responses skip processJson. An error fetched at 12:00 without expiresAt gets 12:30
        // and is not refetched before then.
        if (json.has("error")) {
            if (!json.has("expiresAt")) {
                val now = Date()
                val calendar = Calendar.getInstance()
                calendar.time = now
                calendar.add(Calendar.MINUTE, 30)
                json.put("expiresAt", DateFormats.formatDate(calendar.time))
            }
            return json
        }
        return processJson(json)
    }

    @Throws(UnsupportedEncodingException::class)
    fun requestUpdate() {
        // Same guard as isReady; fetchData sets the flag again itself.
        if (!updating) {
            updating = true
            fetchData()
        } else {
            Log.debug(logger, "Updating already in progress...")
        }
    }

    /**
     * Forces one fetch on the first check that finds a result, even if the cached result is still
     * valid.
     */
    private var firstRun = true

    override val isReady: Boolean
        get() {
            // The firstRun property only decides whether this is the first check since construction.
            var fetchNow = false
            var hasError = false
            var isReady = false
            try {
                var result = result

                if (result == null) {
                    result = readCachedResult()
                    this.result = result
                }

                if (result != null) {
                    var validity: Date? = null
                    val now = Date()
                    try {
                        if (result.has("expiresAt")) {
                            // Replacing "Z" with "+0000" gives the parser a numeric offset, so
                            // "10:00:00Z" becomes "10:00:00+0000". A non-string value fails the
                            // cast and goes to the catch below.
                            val expiresAt = (result.get("expiresAt") as String).replace("Z", "+0000")

                            validity = DateFormats.parseIsoDate(expiresAt)
                        }

                        // validity is only a fallback, used when expiresAt is absent or did not
                        // yield a date.
                        if (validity == null && result.has("validity")) {
                            val validityString = result.get("validity") as String
                            try {
                                validity = DateFormats.parseIsoDate(validityString.replace("Z", "+0000"))
                            } catch (ise: Exception) {
                                try {
                                    // Second attempt with the general date format; if that fails
                                    // too, validity stays null, which counts as valid.
                                    validity = DateFormats.getDateFormat()
                                        .parse(validityString)
                                } catch (ise2: Exception) {
                                    Log.warn(logger, "invalid date: %s", ise2, validityString)
                                }
                            }
                        }

                        hasError = result.has("error")
                        var outdatedVisibility = if (result.has("showOutdated")) {
                            result.get("showOutdated") as Boolean
                        } else {
                            false
                        }

                        // A dated result is valid only while the clock is trusted and the date is
                        // not past; with an untrusted clock it is never valid.
                        var valid = validity == null || (DateFormats.isClockValid(context) && validity >= now)

                        if (!hasError) {
                            // if no error validity check by player
                            val validityFlags =
                                getValidityFlags(result)
                            // Flags from the subclass only narrow the outcome, and only for
                            // non-error results.
                            valid = valid and validityFlags[0]
                            outdatedVisibility = outdatedVisibility and validityFlags[1]
                        }

                        // Error results are never ready. With valid false but showOutdated and
                        // flag 1 both true, stale data is still shown.
                        isReady = !hasError && (valid || outdatedVisibility)

                        Log.debug(
                            logger,
                            "error: %s, validity: %s, showOutdated: %s, valid: %s, ready: %s",
                            hasError,
                            validity,
                            outdatedVisibility,
                            valid,
                            isReady
                        )

                        if (this.firstRun) {
                            this.firstRun = false
                            Log.debug(logger, "First Time. Getting new data from service.")
                            fetchNow = true
                        } else {
                            fetchNow = !valid
                        }

                    } catch (e: Exception) {
                        Log.error(logger, "Error in JsonServicePlayer.isReady()", e)
                        // Returns the readiness computed so far and skips the fetch step below.
                        return isReady
                    }
                }

                // A player without a remote source is never ready.
                isReady = this.usesRemoteSource and isReady
                // No result at all gives not ready and no error, so a fetch starts. An error still
                // within its expiresAt gives no fetch, and once it expires fetchNow triggers one.
                if ((!isReady && !hasError) || fetchNow) {
                    if (!updating) {
                        updating = true
                        fetchData()
                    } else {
                        Log.debug(logger, "Updating already in progress...")
                    }
                }
            } catch (e: Exception) {
                Log.error(logger, "Error in JsonServicePlayer.isReady()", e)
            }
            return isReady
        }

    // each player type has its own validity flags, set over here
    // return: 0 = result still valid, 1 = outdated result may be shown
    open fun getValidityFlags(lastResult: JSONObject): BooleanArray {
        // Default keeps every result valid and allows outdated display.
        return booleanArrayOf(true, true)
    }

    /**
     * Each item gets a 60000 ms timeout and this player's owner before being queued.
     */
    fun downloadImages(images: List<DownloadItem>) {
        if (images.isNotEmpty()) for (item in images) {
            item.setTimeout(1000 * 60)
            item.setOwner(this.owner)
            ContentDownloader.getInstance().queue(item, 0, 0)
        }
    }

    /**
     * Called after a failed parse or processing in the file callback and after a failed download,
     * but not on cancel.
     */
    open fun onError() {}

    @Throws(UnsupportedEncodingException::class)
    fun fetchData() {
        val now = Date()
        val nowTime = now.time
        // The flag is cleared on every path that ends an attempt: not due yet, the file callback,
        // cancel, failure and a player without a remote source.
        updating = true

        // check if it is time already
        var isTime = true
        if (lastUpdated != null) {
            val elapsed = nowTime - lastUpdated!!.time
            // Minutes are used only for logging and wrap at 60, so 75 minutes logs as 15.
            val minutes = elapsed / (1000 * 60) % 60
            Log.debug(logger, "Updated %d minutes ago", minutes)

            // With updateInterval 600000 and 300000 ms elapsed, isTime is false and the fetch is
            // skipped.
            isTime = elapsed >= updateInterval
        }

        // The result's own "time" field can still veto the fetch, which throttles after a restart
        // when lastUpdated is null. Parse errors are ignored and leave isTime true.
        if (isTime && result != null && result!!.has("time")) {
            try {
                val sdf = DateFormats.getDateFormat()
                val time = result!!.get("time") as String
                val date = sdf.parse(time)

                try {
                    if (date != null) {
                        val diffInMs = nowTime - date.time
                        val minutes = diffInMs / (1000 * 60) % 60
                        Log.debug(logger, "Updated %d minutes ago (from file)", minutes)

                        isTime = diffInMs >= updateInterval
                    }
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }
        }

        if (!isTime) {
            Log.debug(logger, "This media was updated recently.")
            updating = false
            return
        }

        // Set before the download, so a failed attempt also counts toward the interval.
        lastUpdated = now

        val callback = ContentDownloader.FileCallback { tempFile ->
            val filesDir = media.folderPath
            val resultFile = File(filesDir + resultFileName)
            try {
                try {
                    // the downloaded service response is expected to be JSON
                    val sb = StringBuilder()
                    BufferedReader(FileReader(tempFile)).use { br ->
                        var line: String?
                        while ((br.readLine().also { line = it }) != null) {
                            sb.append(line)
                            sb.append('\n')
                        }
                    }
                    // The whole file must be one JSON object; lines are rejoined with '\n'.
                    val result = JSONObject(sb.toString())

                    // Normalizing happens first, so errors get their expiry before mergeResult
                    // sees them.
                    val finalResult =
                        mergeResult(
                            this@JsonServicePlayer.result, normalizeResult(result)
                        )

                    if (!isValidResult(finalResult)) {
                        // result is not valid
                        resultFile.delete()
                    } else {
                        val dataString = finalResult.toString()
                        Log.debug(logger, "%s", dataString)
                        FileWriter(resultFile).use { fw -> fw.write(dataString) }

                    }

                    // Kept even when isValidResult rejected it, so isReady judges it until the
                    // next fetch.
                    this@JsonServicePlayer.result = finalResult
                } catch (e: Exception) {
                    Log.error(logger, "Error reading result file", e)

                    this@JsonServicePlayer.onError()
                }
            } finally {
                // Runs even when parsing failed, so a bad response does not block later fetches.
                updating = false
            }
            tempFile!!.delete()
        }

        if (usesRemoteSource) {
            val remoteUrl = url
            Log.debug(logger, "Raw URL: %s", remoteUrl)
            // Substitutes the media's variables into the descriptor URL.
            val resolvedUrl = UrlResolver.resolve(
                remoteUrl, media.variables
            )
            Log.debug(logger, "Resolved URL: %s", resolvedUrl)
            // The raw response always lands in service.raw.txt, overwriting the previous one.
            val item = DownloadItem(
                DownloadItem.Type.SERVICE_CONTENT, resolvedUrl, media.folderPath + "service.raw.txt"
            )
            item.setParams(params)
            item.setOverwrite(true)
            item.setForced(true)
            item.setFileCallback(callback)

            // Called after the defaults are set, so a subclass can change them.
            prepareItem(item)

            item.setDownloadCallback(object : ContentDownloader.DownloadCallback {
                override fun onCanceled() {
                    Log.debug(logger, "instagram data download canceled")
                    updating = false
                }

                override fun onFailure(e: Exception) {
                    Log.error(logger, "Error downloading instagram data", e)
                    updating = false

                    this@JsonServicePlayer.onError()
                }
            })
            ContentDownloader.getInstance().download(item, "internet")
        } else {
            updating = false
        }
    }

    open fun prepareItem(item: DownloadItem) {}

    /**
     * A file that fails to read or parse is deleted and null is returned, which makes isReady
     * fetch again.
     */
    fun readCachedResult(): JSONObject? {
        val filesDir = media.folderPath
        val file = File(filesDir + this.resultFileName)
        if (file.exists()) {
            try {
                val sb = StringBuilder()
                BufferedReader(FileReader(file)).use { br ->
                    var line: String?
                    while ((br.readLine().also { line = it }) != null) {
                        sb.append(line)
                        sb.append('\n')
                    }
                }
                return JSONObject(sb.toString())
            } catch (e: Exception) {
                // file read failed
                file.delete()
            }
        }
        return null
    }

    /**
     * Sent with the download request as its parameters.
     */
    open val params: Map<String?, Any?>
        get() = (descriptor as JsonServicePlayerDescriptor).params

    init {
        this.isStartSyncAtFinish = true
    }
}
