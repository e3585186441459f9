/*
 * Parsed picker result holding required arrays of image paths and sizes.
 */
package uts.sdk.modules.xwSystemImagePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class SystemImagePickerResult(
	@JsonNotNull
	var paths: UTSArray<String>,
	@JsonNotNull
	var sizes: UTSArray<Number>,
) : UTSObject()
