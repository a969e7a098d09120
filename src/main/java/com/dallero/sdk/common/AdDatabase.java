package com.dallero.sdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallero.sdk.common.util.SdkUtils;

/**
 * The SDK's SQLite database: the loaded ads (ads) and one video report row per ad unit
 * (video_reports). One instance per application.
 */
public class AdDatabase extends SQLiteOpenHelper {
    private static AdDatabase instance;
    private final Context context;

    private AdDatabase(Context context) {
        super(context, "dallero.db", null, 1);
        this.context = context;
    }

    public static synchronized AdDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            if (instance != null) {
                instance.close();
            }
            instance = new AdDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ads (ad_id TEXT PRIMARY KEY, unit TEXT, json TEXT, shown INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE video_reports (unit TEXT PRIMARY KEY, ad_id TEXT, state INTEGER, code INTEGER, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public AdTable getAdTable() {
        return new AdTable();
    }

    public VideoReportTable getVideoReportTable() {
        return new VideoReportTable();
    }

    /** The loaded ads: the server's answer for an ad unit, and whether its ad was shown. */
    public class AdTable {

        /** Saves (or replaces) the answer for the ad as not shown yet. */
        public void save(String adUnitId, String adId, String answer) {
            ContentValues values = new ContentValues();
            values.put("ad_id", adId);
            values.put("unit", adUnitId);
            values.put("json", answer);
            values.put("shown", 0);
            getWritableDatabase().insertWithOnConflict("ads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /** The latest answer saved for the unit whose ad was not shown yet (or shown, with replay); null if none. */
        public String find(String adUnitId, boolean replay) {
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT json FROM ads WHERE unit = ? AND (shown = 0 OR ? = 1) ORDER BY rowid DESC LIMIT 1",
                    new String[]{adUnitId, replay ? "1" : "0"})) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        public void markShown(String adId) {
            ContentValues values = new ContentValues();
            values.put("shown", 1);
            getWritableDatabase().update("ads", values, "ad_id = ?", new String[]{adId});
        }
    }

    /**
     * How the video of an ad unit went. state is 0 while it plays and 1 once it is over; code says
     * how it ended: 100 played to the end, 200 stopped before the end (the app left), 400 closed
     * from the exit dialog. position is the playback position (ms) saved at the last pause.
     */
    public class VideoReportTable {

        /** Starts the unit's row afresh for a video that starts playing. */
        public void start(String adUnitId, String adId) {
            ContentValues values = new ContentValues();
            values.put("unit", adUnitId);
            values.put("ad_id", adId);
            values.put("state", 0);
            values.put("code", 0);
            values.put("position", 0);
            getWritableDatabase().insertWithOnConflict("video_reports", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public void updateState(String adUnitId, int state, int code) {
            ContentValues values = new ContentValues();
            values.put("state", state);
            values.put("code", code);
            getWritableDatabase().update("video_reports", values, "unit = ?", new String[]{adUnitId});
        }

        public void updatePosition(String adUnitId, int position) {
            ContentValues values = new ContentValues();
            values.put("position", position);
            getWritableDatabase().update("video_reports", values, "unit = ?", new String[]{adUnitId});
        }

        /** Sends the unit's row, as it is now, to the server in the background. */
        public void submitReport(String adUnitId) {
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT ad_id, state, code, position FROM video_reports WHERE unit = ?", new String[]{adUnitId})) {
                if (cursor.moveToFirst()) {
                    SdkUtils.send(context, "video-report", "adUnitId", adUnitId, "adId", cursor.getString(0),
                            "state", cursor.getString(1), "code", cursor.getString(2), "position", cursor.getString(3));
                }
            }
        }
    }
}
