/*
 * Serves points of interest, votes and user votes from the SQLite database behind DatabaseAdapter
 * through content URIs. A static UriMatcher turns each incoming URI into one of six codes: each
 * table has a whole-table code and an id code whose trailing number filters rows on poi_id or
 * vote_poi_id. Query, update and delete put that id filter ahead of any caller selection. Delete
 * (when the table exists), insert and update then notify observers of the URI, so cursors that
 * query registered can refresh. onCreate must run before the other methods because it creates the
 * adapter they all use, and bulk inserts run in one transaction that reports progress to a static
 * listener.
 */
package com.valtevo.lostoncampus.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.valtevo.lostoncampus.database.DatabaseAdapter;

public class PoiContentProvider extends ContentProvider
{

	/**
	 * Created in onCreate; each operation asks it for a readable or writable database.
	 */
	private DatabaseAdapter mDB;
	//--------- URIs ------------------------

	private static final String AUTHORITY = "com.valtevo.sydneytafemap.contentprovider";

	/**
	 * Path segments under AUTHORITY; each yields a whole-table URI below and, with a numeric
	 * suffix, an id URI.
	 */
	private static final String POI_BASE_PATH = "pois";
	private static final String VOTES_BASE_PATH = "votes";
	private static final String USER_VOTES_PATH = "user_votes";

	public static final Uri POI_CONTENT_URI =
	            Uri.parse("content://" + AUTHORITY + "/" + POI_BASE_PATH);

	public static final Uri VOTES_CONTENT_URI =
	            Uri.parse("content://" + AUTHORITY + "/" + VOTES_BASE_PATH);

	public static final Uri USER_VOTES_CONTENT_URI =
	            Uri.parse("content://" + AUTHORITY + "/" + USER_VOTES_PATH);

	//---------- Constants -----------------

	public static final int POIS = 100;
	/**
	 * Each _ID code matches its base path plus a numeric segment, so pois/42 gives POIS_ID, which
	 * the methods turn into the filter poi_id=42.
	 */
	public static final int POIS_ID = 110;
	public static final int VOTES = 200;
	public static final int VOTES_ID = 210;
	public static final int USER_VOTES = 300;
	public static final int USER_VOTES_ID = 310;


	//-------- MIME ---------------
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
	  + "/mt-poi";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
	  + "/mt-poi";

	//---------- sURIMatches-----------
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Registers the six patterns once at class load; '#' matches only digits, so pois/abc yields
	 * NO_MATCH (-1), which every method rejects with IllegalArgumentException.
	 */
	static
	{
		sURIMatcher.addURI(AUTHORITY, POI_BASE_PATH, POIS);
		sURIMatcher.addURI(AUTHORITY, POI_BASE_PATH + "/#", POIS_ID);
		sURIMatcher.addURI(AUTHORITY, VOTES_BASE_PATH, VOTES);
		sURIMatcher.addURI(AUTHORITY, VOTES_BASE_PATH + "/#", VOTES_ID);
		sURIMatcher.addURI(AUTHORITY, USER_VOTES_PATH, USER_VOTES);
		sURIMatcher.addURI(AUTHORITY, USER_VOTES_PATH + "/#", USER_VOTES_ID);
	}

        /**
         * Returns true when sqlite_master lists at least one row for the name; the cursor is
         * closed on both paths, and a null cursor counts as a missing table.
         */
        public boolean doesTableExists(SQLiteDatabase pDatabase, String tableName ){
            Cursor cursor = pDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
            if(cursor!=null) {
                if(cursor.getCount()>0) {
                    cursor.close();
                    return true;
                } else {
                    cursor.close();
                }
            }
            return false;
        }


	/**
	 * Returns the name of the table based on the Uri
	 */
	private String getTableName(int uriType) {
		String tableName = "";
		// Set the table
				switch (uriType) {
					// The whole-table code and its id code map to the same table.
					case POIS:
					case POIS_ID:
						tableName = "point_of_interests";
						break;
					case VOTES:
					case VOTES_ID:
						tableName = "votes";
						break;
					case USER_VOTES:
					case USER_VOTES_ID:
						tableName = "user_votes";
						break;
					// Reached for NO_MATCH, so a name is always returned or an exception thrown.
					default:
						throw new IllegalArgumentException("Invalid URI");
				}
		return tableName;
	}

	// ---------- ContentProvider methods -------------------

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int uriType = sURIMatcher.match(uri);
		
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        // Resolved before the switch, so an unmatched URI throws here with "Invalid URI" rather
        // than at the default case below.
        String tableName = this.getTableName(uriType);
		int rowsDeleted=0;
		// With the table absent, nothing is deleted and no change notification is sent.
		if(!this.doesTableExists(sqlDB, tableName)) {
			return 0;
		}
		switch (uriType)
		{
		case POIS:
			rowsDeleted=sqlDB.delete("point_of_interests", selection, selectionArgs);
			break;
		case POIS_ID:
			// For pois/42 the clause becomes poi_id=42, or poi_id=42 and <selection> when a
			// selection is given; without a selection the selectionArgs are dropped.
			String id=uri.getLastPathSegment();//getting last segment in the path
			if(selection != null)
				rowsDeleted=sqlDB.delete("point_of_interests", "poi_id=" + id + " and " +selection, selectionArgs);
			else
				rowsDeleted=sqlDB.delete("point_of_interests", "poi_id=" + id , null);
			break;
		case VOTES:
			rowsDeleted=sqlDB.delete("votes", selection, selectionArgs);
			break;
		case VOTES_ID:
			// Vote id URIs filter on vote_poi_id rather than poi_id, so votes/7 deletes rows where
			// vote_poi_id=7.
			id=uri.getLastPathSegment();//getting last segment in the path
			if(selection != null)
				rowsDeleted=sqlDB.delete("votes", "vote_poi_id=" + id + " and " +selection, selectionArgs);
			else
				rowsDeleted=sqlDB.delete("votes", "vote_poi_id=" + id , null);
			break;
		case USER_VOTES:
			rowsDeleted=sqlDB.delete("user_votes", selection, selectionArgs);
			break;
		case USER_VOTES_ID:
			// User votes use the same vote_poi_id column as votes.
			id=uri.getLastPathSegment();//getting last segment in the path
			if(selection != null)
				rowsDeleted=sqlDB.delete("user_votes", "vote_poi_id=" + id + " and " +selection, selectionArgs);
			else
				rowsDeleted=sqlDB.delete("user_votes", "vote_poi_id=" + id , null);
			break;		

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Lets observers of this URI, such as cursors returned by query, know the data changed.
		getContext().getContentResolver().notifyChange(uri,null);
		
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

    // ---- insert methods
    @Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int uriType=sURIMatcher.match(uri);
		SQLiteDatabase sqlDB=mDB.getWritableDatabase();
		long id=0;
		Uri newUri = null;
		// Only the two whole-table vote codes are accepted; POIS and every id URI throw.
		switch (uriType)
		{
		case VOTES:
			// CONFLICT_REPLACE removes a row that clashes on a unique key and inserts the new
			// values; the returned row id, or -1 on failure, is appended to the URI as given.
			id=sqlDB.insertWithOnConflict("votes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			newUri= Uri.parse(VOTES_CONTENT_URI + "/" + id);
			break;
		case USER_VOTES:
			id=sqlDB.insertWithOnConflict("user_votes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			newUri= Uri.parse(USER_VOTES_CONTENT_URI + "/" + id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		
		getContext().getContentResolver().notifyChange(uri, null);
		return newUri;
	}

	@Override
	public boolean onCreate()
	{
		// Returning true reports a successful load; the database itself is requested from the
		// adapter in each operation.
		mDB=new DatabaseAdapter(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		switch (uriType)
		{
		case POIS:
			queryBuilder.setTables("point_of_interests");
			break;
		case POIS_ID:
			queryBuilder.setTables("point_of_interests");
			// SQLiteQueryBuilder joins this appended filter with the caller's selection using AND,
			// so pois/42 with selection "x=1" reads rows matching both.
			queryBuilder.appendWhere("poi_id="+ uri.getLastPathSegment());
			break;
		case VOTES:
			queryBuilder.setTables("votes");
			break;
		case VOTES_ID:
			queryBuilder.setTables("votes");
			queryBuilder.appendWhere("vote_poi_id="+ uri.getLastPathSegment());
			break;
		case USER_VOTES:
			queryBuilder.setTables("user_votes");
			break;
		case USER_VOTES_ID:
			queryBuilder.setTables("user_votes");
			queryBuilder.appendWhere("vote_poi_id="+ uri.getLastPathSegment());
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		// No GROUP BY or HAVING is applied; projection and sortOrder pass through unchanged.
		Cursor cursor=queryBuilder.query(mDB.getReadableDatabase(),
		                                        projection, 
		                                        selection, 
		                                        selectionArgs, 
		                                        null, 
		                                        null, 
		                                        sortOrder);
		
		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		int uriType=sURIMatcher.match(uri);
		SQLiteDatabase sqlDB=mDB.getWritableDatabase();
		
		int rowsUpdated=0;
		switch (uriType)
		{
		case POIS:
			rowsUpdated=sqlDB.update("point_of_interests", values, selection, selectionArgs);
			break;
		case POIS_ID:
			String id=uri.getLastPathSegment();
			// Same id composition as delete: with a null selection only the id filter is used and
			// selectionArgs are ignored.
			if(selection == null)
			{
				rowsUpdated=sqlDB.update("point_of_interests", values, "poi_id=" + id , null);
			}
			else
			{
				rowsUpdated=sqlDB.update("point_of_interests", values, "poi_id=" + id + " and " +selection, selectionArgs);
			}
			break;
		case VOTES:
			rowsUpdated=sqlDB.update("votes", values, selection, selectionArgs);
			break;
		case VOTES_ID:
			id=uri.getLastPathSegment();
			if(selection == null)
			{
				rowsUpdated=sqlDB.update("votes", values, "vote_poi_id=" + id , null);
			}
			else
			{
				rowsUpdated=sqlDB.update("votes", values, "vote_poi_id=" + id + " and " +selection, selectionArgs);
			}
			break;
		case USER_VOTES:
			rowsUpdated=sqlDB.update("user_votes", values, selection, selectionArgs);
			break;
		case USER_VOTES_ID:
			id=uri.getLastPathSegment();
			if(selection == null)
			{
				rowsUpdated=sqlDB.update("user_votes", values, "vote_poi_id=" + id , null);
			}
			else
			{
				rowsUpdated=sqlDB.update("user_votes", values, "vote_poi_id=" + id + " and " +selection, selectionArgs);
			}
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Notification is sent even when no row was updated.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return rowsUpdated;
	}

    /**
     * Static, so one listener is shared by every provider instance and bulkInsert call until it is
     * replaced or removed; null means no progress reports.
     */
    private static IPoiInsertListener sListener;

    /**
     * Notified of progress while rows are bulk inserted.
     */
    public interface IPoiInsertListener {
        /**
         * inserted counts successful inserts so far, not rows visited. For example, after 3 of 5 rows
         * with one failure, it reports (2, 5).
         */
        public void onInsert(int inserted,int total);
    }

    /**
     * Replaces any earlier listener.
     */
    public static void setOnPoiInsertListener(IPoiInsertListener pListener) {
        PoiContentProvider.sListener = pListener;
    }

    public static void removeOnPoiInsertListener() {
        PoiContentProvider.sListener = null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // Only whole-table codes are accepted; id URIs throw before a transaction starts.
        int uriType=sURIMatcher.match(uri);
        String tableName;

        int rowsAdded=0;
        SQLiteDatabase sqlDB=mDB.getWritableDatabase();

        switch (uriType)
        {
            case POIS:
                tableName = "point_of_interests";
                break;

            case VOTES:
                 tableName = "votes";
                 break;

            case USER_VOTES:
                tableName = "user_votes";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        try
        {
            // All rows commit together: endTransaction commits only if setTransactionSuccessful
            // ran, otherwise it rolls back.
            sqlDB.beginTransaction();
            for(ContentValues cv:values)
            {

                // Only positive row ids count as added, so a failed row (-1) is skipped while a
                // replaced duplicate still counts.
                if(sqlDB.insertWithOnConflict(tableName,
                        null,
                        cv,
                        SQLiteDatabase.CONFLICT_REPLACE)>0)
                {
                    rowsAdded++;
                }
                // Called once per row visited, on the calling thread, with the running success
                // count and values.length as total.
                if(sListener != null) {
                    sListener.onInsert(rowsAdded,values.length);
                }
            }
            // Skipped if an SQLException reaches the catch, which returns 0 as no row is kept.
            sqlDB.setTransactionSuccessful();
        }
        catch(SQLException ex)
        {
            // The exception is logged and not rethrown, so callers learn of the failure only
            // through the 0 return.
            rowsAdded=0;
            Log.e("Loc", "Error doing bulk insert " + ex.getMessage());
            ex.printStackTrace();
        }
        finally
        {
            // Runs on both the success and failure paths, closing the transaction begun above.
            sqlDB.endTransaction();
        }
        return rowsAdded;
    }
    
}
