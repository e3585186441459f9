/*
 * Admits one pending request at a time: begin issues increasing ids, and stale ids get null from
 * peek or take. Active is volatile so the unsynchronized isCurrent still sees the latest slot.
 */
package uts.sdk.modules.xwSystemImagePicker

/**
 * 单槽位请求门禁：
 * - [begin] 占用唯一槽位，槽位已被占用时返回 null。
 * - [peek] 验证 id 仍有效并返回其值（匹配但不释放槽位）。
 * - [take] 原子取走匹配 id 的槽位。
 */
class XwPickerRequestGate<T : Any> {
	private data class Slot<T>(
		val id: Long,
		val value: T,
	)

	@Volatile
	private var active: Slot<T>? = null

	private var nextId: Long = 1

	@Synchronized
	fun begin(value: T): Long? {
		if (active != null) {
			return null
		}
		val id = nextId
		nextId += 1L
		active = Slot(id, value)
		return id
	}

	fun isCurrent(id: Long): Boolean {
		val slot = active
		// Ids start at 1, so zero or negative ids are never current.
		return id > 0L && slot != null && slot.id == id
	}

	@Synchronized
	fun peek(id: Long): T? {
		val slot = active
		if (slot == null || slot.id != id) {
			return null
		}
		return slot.value
	}

	@Synchronized
	fun take(id: Long): T? {
		val slot = active
		if (slot == null || slot.id != id) {
			return null
		}
		active = null
		return slot.value
	}
}
