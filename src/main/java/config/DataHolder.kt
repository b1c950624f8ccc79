/*
 * One process-wide int; @JvmStatic gives Java callers static accessors.
 */
package config

/** The tab the main screen shows: 0 home, 2 profile. The tabs' fragments read it on resume. */
object DataHolder {
    @JvmStatic
    var currentTab = 0
}
