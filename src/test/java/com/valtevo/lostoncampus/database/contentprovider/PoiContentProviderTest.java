/*
 * Exercises the POI content provider end to end under Robolectric, covering bulk and single
 * inserts, filtered and sorted queries, id URIs, selection-scoped updates and deletes, change
 * notifications and error handling. Each test builds rows with the poi and vote helpers and writes
 * them through the resolver. It then reads them back with names or voteValue. The insert-progress
 * listener is static, so tearDown clears it after every test.
 */
package com.valtevo.lostoncampus.database.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valtevo.lostoncampus.database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls go through the app's ContentResolver, so they reach the provider that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiContentProviderTest
{
	private Context mContext;
	private ContentResolver mResolver;

	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
	}

	@After
	public void tearDown()
	{
		// Runs even when a test fails partway, so a lambda that captures one test's list cannot
		// receive a later test's inserts.
		PoiContentProvider.removeOnPoiInsertListener();
	}

	/**
	 * Coordinates are fixed and only the id and name vary, which is all the assertions check.
	 */
	private static ContentValues poi(long pId, String pName)
	{
		ContentValues values = new ContentValues();
		values.put("poi_id", pId);
		values.put("poi_name", pName);
		values.put("poi_latitude", -33.88);
		values.put("poi_longitude", 151.2);
		return values;
	}

	private static ContentValues vote(long pPoiId, int pValue)
	{
		ContentValues values = new ContentValues();
		values.put("vote_poi_id", pPoiId);
		values.put("vote_value", pValue);
		return values;
	}

	/**
	 * Projects only poi_name, so callers compare ordered name lists; the caller's sort order sets
	 * the list order, and null leaves the order to the database.
	 */
	private List<String> names(Uri pUri, String pSelection, String[] pArgs, String pSortOrder)
	{
		List<String> names = new ArrayList<>();
		try (Cursor cursor = mResolver.query(pUri, new String[] {"poi_name"}, pSelection, pArgs, pSortOrder))
		{
			while (cursor.moveToNext())
			{
				names.add(cursor.getString(0));
			}
		}
		return names;
	}

	/**
	 * Requires exactly one row before reading, so an id URI that matched nothing fails here
	 * instead of returning a wrong value.
	 */
	private int voteValue(Uri pUri)
	{
		try (Cursor cursor = mResolver.query(pUri, null, null, null, null))
		{
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			return cursor.getInt(cursor.getColumnIndexOrThrow("vote_value"));
		}
	}

	private void insertPois()
	{
		mResolver.bulkInsert(PoiContentProvider.POI_CONTENT_URI, new ContentValues[] {poi(1, "Library"), poi(2, "Cafe"), poi(3, "Gym")});
	}

	@Test
	public void bulkInsertReportsProgressAndStoresRows()
	{
		List<String> heard = new ArrayList<>();
		// The listener gets the running count and the batch size once for each stored row.
		PoiContentProvider.setOnPoiInsertListener((pInserted, pTotal) -> heard.add(pInserted + "/" + pTotal));

		insertPois();

		assertEquals(List.of("1/3", "2/3", "3/3"), heard);
		// Sorting by poi_name makes the check independent of insert order, so Library, Cafe, Gym
		// come back as Cafe, Gym, Library.
		assertEquals(List.of("Cafe", "Gym", "Library"), names(PoiContentProvider.POI_CONTENT_URI, null, null, "poi_name"));

		// After removal, a one-row votes batch still returns 1 but reaches no listener.
		PoiContentProvider.removeOnPoiInsertListener();
		heard.clear();
		assertEquals(1, mResolver.bulkInsert(PoiContentProvider.VOTES_CONTENT_URI, new ContentValues[] {vote(1, 5)}));
		assertTrue(heard.isEmpty());
	}

	@Test
	public void queryFiltersSortsAndSelectsById()
	{
		insertPois();
		mResolver.insert(PoiContentProvider.USER_VOTES_CONTENT_URI, vote(2, 1));
		mResolver.insert(PoiContentProvider.USER_VOTES_CONTENT_URI, vote(3, -1));

		// poi_id > 1 keeps Cafe and Gym, and DESC on the name puts Gym first.
		assertEquals(List.of("Gym", "Cafe"), names(PoiContentProvider.POI_CONTENT_URI, "poi_id > ?", new String[] {"1"}, "poi_name DESC"));
		// An appended id selects that single row without any selection argument.
		assertEquals(List.of("Cafe"), names(Uri.withAppendedPath(PoiContentProvider.POI_CONTENT_URI, "2"), null, null, null));
		assertEquals(-1, voteValue(Uri.withAppendedPath(PoiContentProvider.USER_VOTES_CONTENT_URI, "3")));
	}

	@Test
	public void insertReturnsPoiUriReplacesAndNotifies()
	{
		List<Uri> changed = new ArrayList<>();
		// Watches the collection URI and its descendants to record which URI each insert notifies.
		mResolver.registerContentObserver(PoiContentProvider.VOTES_CONTENT_URI, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean pSelfChange, Uri pUri)
			{
				changed.add(pUri);
			}
		});

		Uri uri = mResolver.insert(PoiContentProvider.VOTES_CONTENT_URI, vote(7, 1));
		// The returned URI carries the vote_poi_id value 7, not a generated row id.
		assertEquals(Uri.withAppendedPath(PoiContentProvider.VOTES_CONTENT_URI, "7"), uri);
		// Inserting the same key again replaces the row instead of failing, as the value 4 read
		// back shows.
		mResolver.insert(PoiContentProvider.VOTES_CONTENT_URI, vote(7, 4));

		assertEquals(4, voteValue(uri));
		// Both inserts notify the collection URI, not the per-row URI that insert returned.
		assertEquals(List.of(PoiContentProvider.VOTES_CONTENT_URI, PoiContentProvider.VOTES_CONTENT_URI), changed);
	}

	@Test
	public void updateByIdAndsTheSelection()
	{
		mResolver.insert(PoiContentProvider.VOTES_CONTENT_URI, vote(5, 1));
		Uri uri = Uri.withAppendedPath(PoiContentProvider.VOTES_CONTENT_URI, "5");

		// Id 5 holds 1, so the added clause vote_value = 2 matches nothing and the row is left
		// unchanged.
		assertEquals(0, mResolver.update(uri, vote(5, 9), "vote_value = ?", new String[] {"2"}));
		assertEquals(1, mResolver.update(uri, vote(5, 3), "vote_value = ?", new String[] {"1"}));
		assertEquals(3, voteValue(uri));
	}

	@Test
	public void deleteByIdBySelectionAndOnMissingTable()
	{
		insertPois();
		// The id URI deletes one row and the selection deletes another, which leaves only Cafe.
		assertEquals(1, mResolver.delete(Uri.withAppendedPath(PoiContentProvider.POI_CONTENT_URI, "1"), null, null));
		assertEquals(1, mResolver.delete(PoiContentProvider.POI_CONTENT_URI, "poi_name = ?", new String[] {"Gym"}));
		assertEquals(List.of("Cafe"), names(PoiContentProvider.POI_CONTENT_URI, null, null, null));

		// Gets the local provider instance so that doesTableExists can be called directly.
		PoiContentProvider provider = (PoiContentProvider) mResolver
			.acquireContentProviderClient(PoiContentProvider.POI_CONTENT_URI).getLocalContentProvider();
		// This is a second helper on poi.db, and dropping votes here is what the provider's next
		// delete sees.
		SQLiteDatabase database = new DatabaseAdapter(mContext).getWritableDatabase();
		assertTrue(provider.doesTableExists(database, "votes"));
		database.execSQL("DROP TABLE votes");
		assertFalse(provider.doesTableExists(database, "votes"));
		// Deleting from a missing table returns 0 instead of raising an SQL error.
		assertEquals(0, mResolver.delete(PoiContentProvider.VOTES_CONTENT_URI, null, null));
	}

	@Test
	public void errorPaths()
	{
		Uri unknown = Uri.parse("content://com.valtevo.sydneytafemap.contentprovider/buildings");
		// The path buildings matches no provider URI, so query, delete and update all reject it.
		assertThrows(IllegalArgumentException.class, () -> mResolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> mResolver.delete(unknown, null, null));
		assertThrows(IllegalArgumentException.class, () -> mResolver.update(unknown, vote(1, 1), null, null));
		// A single-row insert on the POI collection is refused, and POIs go in through bulkInsert
		// instead.
		assertThrows(IllegalArgumentException.class, () -> mResolver.insert(PoiContentProvider.POI_CONTENT_URI, poi(1, "Library")));
		// bulkInsert rejects a URI that carries an id.
		assertThrows(IllegalArgumentException.class,
			() -> mResolver.bulkInsert(Uri.withAppendedPath(PoiContentProvider.POI_CONTENT_URI, "1"), new ContentValues[] {poi(1, "Library")}));

		// poi_floor is not a column of point_of_interests, so this middle row cannot be stored.
		ContentValues bad = poi(2, "Cafe");
		bad.put("poi_floor", 3);
		// One bad row makes the whole batch report 0 and leaves no rows at all, not even Library,
		// which came before it.
		assertEquals(0, mResolver.bulkInsert(PoiContentProvider.POI_CONTENT_URI, new ContentValues[] {poi(1, "Library"), bad, poi(3, "Gym")}));
		assertEquals(List.of(), names(PoiContentProvider.POI_CONTENT_URI, null, null, null));
	}
}
