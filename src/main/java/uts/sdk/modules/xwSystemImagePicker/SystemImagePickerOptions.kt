/*
 * Typed picker options: count and source are marked non-null for JSON, plus the three outcome
 * callbacks.
 */
package uts.sdk.modules.xwSystemImagePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SystemImagePickerOptions(
	@JsonNotNull
	var count: Number,
	@JsonNotNull
	var source: String,
	var success: (SystemImagePickerResult) -> Unit,
	var cancel: () -> Unit,
	var fail: (String) -> Unit,
) : UTSObject()
