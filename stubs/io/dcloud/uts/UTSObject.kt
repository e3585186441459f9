/*
 * Stand-in for the app runtime's UTSObject and UTSJSONObject (io.dcloud.uts): open base classes.
 */
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject
