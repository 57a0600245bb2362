/*
 * Stores profiles in a single SQLite table and maps rows to and from Profile objects. Every read
 * and write goes through the database property, which opens the database on first use and opens it
 * again when Application.application changes. values() and read() must agree with the column
 * layout of the CREATE statement. Lists come back sorted by user_order. create() can also make the
 * new row the selected profile in Settings.
 */
package io.nekohasekai.sfa.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.nekohasekai.sfa.Application
import java.util.Date

object ProfileManager {
    private var opened: Pair<Application, SQLiteDatabase>? = null

    /** One connection per Application instance. */
    private val database: SQLiteDatabase
        @Synchronized get() = opened?.takeIf { it.first === Application.application }?.second
            ?: open().also { opened = Application.application to it }

    private fun open() =
        object : SQLiteOpenHelper(Application.application, "profiles.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                        "user_order INTEGER NOT NULL, type TEXT NOT NULL, path TEXT NOT NULL, " +
                        "remote_url TEXT NOT NULL, last_updated INTEGER NOT NULL)",
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase

    private fun values(profile: Profile) = ContentValues().apply {
        put("name", profile.name)
        put("user_order", profile.userOrder)
        put("type", profile.typed.type.name)
        put("path", profile.typed.path)
        put("remote_url", profile.typed.remoteURL)
        put("last_updated", profile.typed.lastUpdated.time)
    }

    /**
     * Reads columns by index, so it relies on a null projection returning them in table order: id,
     * name, user_order, type, path, remote_url, last_updated.
     */
    private fun read(cursor: Cursor) = Profile(
        id = cursor.getLong(0),
        name = cursor.getString(1),
        userOrder = cursor.getLong(2),
        typed = TypedProfile().apply {
            // A stored name such as "Remote" maps back through valueOf, which throws
            // IllegalArgumentException for a name that is not in Type.
            type = TypedProfile.Type.valueOf(cursor.getString(3))
            path = cursor.getString(4)
            remoteURL = cursor.getString(5)
            lastUpdated = Date(cursor.getLong(6))
        },
    )

    /**
     * get and list both come through here. use closes the cursor even when read throws.
     */
    private fun query(where: String?, args: Array<String>?) =
        database.query("profiles", null, where, args, null, null, "user_order").use { cursor ->
            buildList { while (cursor.moveToNext()) add(read(cursor)) }
        }

    /**
     * Returns null when no row has this id.
     */
    fun get(id: Long): Profile? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    fun list(): List<Profile> = query(null, null)

    /**
     * Writes the new row id into the passed object and returns that same object. insertOrThrow
     * throws SQLException on failure instead of returning -1.
     */
    fun create(profile: Profile, select: Boolean = false): Profile {
        profile.id = database.insertOrThrow("profiles", null, values(profile))
        if (select) Settings.selectedProfile = profile.id
        return profile
    }

    fun update(profile: Profile) {
        database.update("profiles", values(profile), "id = ?", arrayOf(profile.id.toString()))
    }

    /**
     * Returns one more than the column's largest value, or 1 on an empty table because IFNULL
     * turns the null MAX into 0. For example, orders 3 and 7 give 8.
     */
    private fun next(column: String) =
        database.rawQuery("SELECT IFNULL(MAX($column), 0) + 1 FROM profiles", null).use { it.moveToFirst(); it.getLong(0) }

    fun nextOrder(): Long = next("user_order")

    fun nextFileID(): Long = next("id")
}
