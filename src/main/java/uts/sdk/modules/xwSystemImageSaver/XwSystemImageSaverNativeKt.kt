/*
 * Size and pixel limits, the picker request code, the intent extra keys and the validated image
 * shared by the saver and its activity.
 */
@file:JvmName("XwSystemImageSaverNativeKt")

package uts.sdk.modules.xwSystemImageSaver

import java.io.FileInputStream

internal const val MAX_IMAGE_BYTES = 25L * 1024L * 1024L

internal const val MAX_IMAGE_PIXELS = 50L * 1024L * 1024L

internal const val REQUEST_CREATE_DOCUMENT = 49076

internal const val EXTRA_SAVE_REQUEST_ID = "xw_save_request_id"

internal const val EXTRA_FORCE_DOCUMENT = "xw_force_single_document"

/**
 * An image that passed validation: its open stream, its MIME type and the file extension to save it
 * under.
 */
internal class ValidatedImage(val stream: FileInputStream, val mime: String, val extension: String)
