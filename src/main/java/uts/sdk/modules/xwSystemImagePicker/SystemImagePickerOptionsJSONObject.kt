/*
 * JSON-object form of the picker options; each lateinit field throws if read before it is
 * assigned.
 */
package uts.sdk.modules.xwSystemImagePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SystemImagePickerOptionsJSONObject : UTSJSONObject() {
	lateinit var count: Number

	lateinit var source: String

	lateinit var success: UTSCallback

	lateinit var cancel: UTSCallback

	lateinit var fail: UTSCallback
}
