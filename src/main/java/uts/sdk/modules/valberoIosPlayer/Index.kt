/*
 * Defines function values that open, poll and close a proof session and that send and poll a feed,
 * each returning a fixed "skip", empty string or nothing; the ByJs functions forward calls to
 * them, turning a UTSCallback into a plain string callback.
 */
package uts.sdk.modules.valberoIosPlayer

import io.dcloud.uts.UTSCallback

/**
 * Ignores url and onStatus, so callers always get "skip".
 */
val openOpeningProof: (String, (String) -> Unit) -> String = { url: String, onStatus: (String) -> Unit ->
    "skip"
}

val pollOpeningProof: () -> String = {
    ""
}

val closeOpeningProof: () -> Unit = {}

val commandIosFeed: (String) -> String = { json: String ->
    "skip"
}

val pollIosFeed: () -> String = {
    ""
}

fun openOpeningProofByJs(url: String, onStatus: UTSCallback): String {
    // Reuse the callback's cached function, creating and caching it on first use
    return openOpeningProof(url, if (onStatus.fnJS != null) {
        // The cast relies on fnJS holding the string lambda stored below.
        onStatus.fnJS as (status: String) -> Unit
    } else {
        onStatus.fnJS = { status: String ->
            onStatus.invoke(status)
        }
        onStatus.fnJS as (status: String) -> Unit
    })
}

fun pollOpeningProofByJs(): String {
    return pollOpeningProof()
}

fun closeOpeningProofByJs(): Unit {
    return closeOpeningProof()
}

fun commandIosFeedByJs(json: String): String {
    return commandIosFeed(json)
}

fun pollIosFeedByJs(): String {
    return pollIosFeed()
}
