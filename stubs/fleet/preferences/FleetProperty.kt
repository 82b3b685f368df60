// Stand-in for the maker's preferences (fleet.preferences), which are not published: read from
// system properties.
package fleet.preferences

fun fleetProperty(name: String): String? = System.getProperty(name)

/**
 * True when the system property `fleet.test.mode` is `true`.
 */
fun isFleetTestMode(): Boolean = fleetProperty("fleet.test.mode").toBoolean()
