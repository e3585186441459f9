/*
 * Stand-in for the app runtime's UTSArray (io.dcloud.uts): a script array, here a list.
 */
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>()
