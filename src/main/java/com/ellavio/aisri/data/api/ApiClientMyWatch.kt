/*
 * Fetches the caller's watch status on the IO dispatcher and parses it with WatchPairLogic.
 */
package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.WatchPairLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.myWatchIo(token: String,): MyWatchStatus = withContext(Dispatchers.IO) { WatchPairLogic.parseMyWatch(request("GET", "/coach-kura/my-watch", null, token)) }
