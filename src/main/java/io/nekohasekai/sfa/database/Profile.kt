/*
 * A profile record and its typed part. ProfileManager stores each field in its own column, with
 * lastUpdated kept as epoch milliseconds.
 */
package io.nekohasekai.sfa.database

import java.util.Date

class TypedProfile {
    enum class Type { Local, Remote }

    var type = Type.Local
    var path = ""
    var remoteURL = ""
    var lastUpdated = Date(0)
}

class Profile(
    var id: Long = 0,
    var name: String = "",
    var userOrder: Long = 0,
    var typed: TypedProfile = TypedProfile(),
)
