/*
 * Stand-in for the app runtime (io.dcloud.uts) that loads the plug-in: the host sets the page
 * Activity now shown and the application context, and relative paths resolve under the app's files.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import java.io.File

object UTSAndroid {
	/** Set by the host: the page Activity now shown. */
	var hostActivity: Activity? = null

	/** Set by the host: the application context. */
	var appContext: Context? = null

	fun getUniActivity(): Activity? = hostActivity

	/** A path that is neither absolute nor file:// is taken as relative to the app's files. */
	fun convert2AbsFullPath(path: String): String {
		if (path.startsWith("/") || path.startsWith("file://")) return path
		val files = appContext?.filesDir ?: return path
		return File(files, path.removePrefix("./")).absolutePath
	}
}
