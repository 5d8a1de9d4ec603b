/*
 * Defines the schema of poi.db: one table of points with a name and coordinates, and two vote
 * tables of the same shape keyed by POI id. SQLiteOpenHelper calls onCreate the first time the
 * file is opened, and calls onUpgrade when the stored version differs from this one.
 */
package com.valtevo.lostoncampus.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the POI database that PoiContentProvider serves: points of interest, votes and the user's
 * own votes, each keyed by the POI id.
 */
public class DatabaseAdapter extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "poi.db";
	/**
	 * Raising this makes onUpgrade run, which throws away every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseAdapter(Context pContext)
	{
		super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase pDatabase)
	{
		pDatabase.execSQL("CREATE TABLE point_of_interests (poi_id INTEGER PRIMARY KEY, poi_name TEXT, poi_latitude REAL, poi_longitude REAL)");
		// Keying by the POI id allows at most one vote row per point.
		pDatabase.execSQL("CREATE TABLE votes (vote_poi_id INTEGER PRIMARY KEY, vote_value INTEGER)");
		pDatabase.execSQL("CREATE TABLE user_votes (vote_poi_id INTEGER PRIMARY KEY, vote_value INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion)
	{
		pDatabase.execSQL("DROP TABLE IF EXISTS point_of_interests");
		pDatabase.execSQL("DROP TABLE IF EXISTS votes");
		pDatabase.execSQL("DROP TABLE IF EXISTS user_votes");
		onCreate(pDatabase);
	}
}
