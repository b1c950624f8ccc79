/*
 * Process-wide mutable fields held only in memory by this object, which every new process starts
 * from these initial values.
 */
package config

/**
 * The clean and boost figures and flags shared by the screens. A done flag set means the next
 * visit of that type plays its animation.
 */
object CleanStats {
    var splashStartTime: Long = 0

    var junkCount: Int = 0
    var wechatCount: Int = 0
    var junkSize: Int = 0
    /**
     * All done flags start true, so the first visit of each type plays its animation.
     */
    var junkDone: Boolean = true
    var wechatDone: Boolean = true
    var safeDone: Boolean = true

    var boostDone: Boolean = true
    var cleanDone: Boolean = true
    var saveDone: Boolean = true
    var coolDone: Boolean = true

    var boostPercent: Int = 0
    var cleanAppCount: Int = 0
    var standbyMinutes: Int = 0
    var coolDegrees: Int = 0
    var powerConsumingAppCount: Int = 0

    var lastBoostTime: Long = 0
    var lastCleanTime: Long = 0
    var lastSaveBatteryTime: Long = 0
    var lastCoolTime: Long = 0
}
