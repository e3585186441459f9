/*
 * Stand-in for the app runtime's JsonNotNull (io.dcloud.uts): marks a field that JSON.parse
 * requires.
 */
package io.dcloud.uts

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
