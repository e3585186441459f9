/*
 * Stand-in for the app runtime's JSON (io.dcloud.uts): parse builds T from JSON text with Gson, and
 * gives null when a field marked @JsonNotNull is missing.
 */
package io.dcloud.uts

import com.google.gson.Gson

object JSON {
	@PublishedApi internal val gson = Gson()

	inline fun <reified T> parse(text: String): T? {
		val value = gson.fromJson(text, T::class.java) ?: return null
		return if (missesRequired(value)) null else value
	}

	@PublishedApi internal fun missesRequired(value: Any): Boolean {
		var type: Class<*>? = value.javaClass
		while (type != null) {
			for (field in type.declaredFields) {
				if (field.isAnnotationPresent(JsonNotNull::class.java)) {
					field.isAccessible = true
					if (field.get(value) == null) return true
				}
			}
			type = type.superclass
		}
		return false
	}
}
