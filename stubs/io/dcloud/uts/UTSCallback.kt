/*
 * Stand-in for the app runtime's UTSCallback (io.dcloud.uts): a script function the plug-in calls
 * with its arguments.
 */
package io.dcloud.uts

abstract class UTSCallback {
	abstract operator fun invoke(vararg args: Any?): Any?
}
