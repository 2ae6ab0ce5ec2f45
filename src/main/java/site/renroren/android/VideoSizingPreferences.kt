/*
 * Stores video sizing settings per source key in SQLite, with the empty-string key as the shared
 * default row. load picks the row for the given source, else the default row, else built-in
 * defaults. save inserts or replaces a row, writing the default row when source is null.
 */
package site.renroren.android

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class VideoSizingPreferences(
    context: Context,
    name: String = "video-sizing.db",
) : SQLiteOpenHelper(context, name, null, 1) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sizing (" +
                "source TEXT PRIMARY KEY, " +
                "mode TEXT NOT NULL, " +
                "zoom INTEGER NOT NULL, " +
                "remove_bars INTEGER NOT NULL" +
                ") WITHOUT ROWID",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun load(source: String? = null): VideoSizingSettings {
        val key = source.orEmpty()
        // source = ? is 1 for an exact match and 0 for the '' row, so DESC puts the exact match
        // first; a null source binds '' and matches only the default.
        readableDatabase.rawQuery(
            "SELECT mode, zoom, remove_bars FROM sizing WHERE source IN (?, '') " +
                "ORDER BY source = ? DESC LIMIT 1",
            arrayOf(key, key),
        ).use { rows ->
            if (!rows.moveToFirst()) return VideoSizingSettings()
            return VideoSizingSettings(
                mode = VideoSizingMode.valueOf(rows.getString(0)),
                zoomPercent = rows.getInt(1).coerceIn(100, 300),
                removeBars = rows.getInt(2) != 0,
            )
        }
    }

    fun save(settings: VideoSizingSettings, source: String? = null) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO sizing(source, mode, zoom, remove_bars) " +
                "VALUES (?, ?, ?, ?)",
            arrayOf(
                source.orEmpty(),
                settings.mode.name,
                settings.zoomPercent,
                if (settings.removeBars) 1 else 0,
            ),
        )
    }
}
