/*
 * Starts the native system image picker and routes its outcome to the caller's callbacks: the JSON
 * payload is parsed into SystemImagePickerResult for success, while cancel and native error
 * messages pass straight through. The ByJs functions only rewrap their arguments and delegate.
 */
package uts.sdk.modules.xwSystemImagePicker

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid

/**
 * 拉起系统图片选择器，返回的 JSON 解析为 SystemImagePickerResult 后回调 success。
 */
val chooseSystemImages = fun(options : SystemImagePickerOptions) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		options.fail("无法打开系统图片选择器，请重新进入页面")
		return
	}
	XwSystemImagePickerNative.choose(activity, options.count, options.source, { payload ->
		try {
			// A null parse result and a thrown parse error both fail with the same message, so
			// success only receives a parsed result.
			val result = JSON.parse<SystemImagePickerResult>(payload)
			if (result == null) {
				options.fail("无法读取所选图片，请重试")
			} else {
				options.success(result)
			}
		} catch (e : Throwable) {
			options.fail("无法读取所选图片，请重试")
		}
	}, {
		options.cancel()
	}, { message ->
		options.fail(message)
	})
}

/**
 * 删除已缓存的图片文件。
 */
val deleteSystemImage = fun(path : String) {
	XwSystemImagePickerNative.deleteCached(path)
}

fun chooseSystemImagesByJs(options : SystemImagePickerOptionsJSONObject) {
	chooseSystemImages(SystemImagePickerOptions(options.count, options.source, { result : SystemImagePickerResult ->
		options.success(result)
	}, {
		options.cancel()
	}, { message : String ->
		options.fail(message)
	}))
}

fun deleteSystemImageByJs(path : String) {
	deleteSystemImage(path)
}
