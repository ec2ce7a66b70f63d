package com.amazon.gamelab.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used for controlling a database to store and retrieve {@link Treatment}s.
 */
class SqlTreatmentCache extends Loggable implements InternalInterfaces.TreatmentCache
{
    private static final String TAG                          = "SqlTreatmentStore";

    /**
     * Raising DATABASE_VERSION makes onUpgrade drop both tables and the trigger and then recreate
     * them, so every cached treatment is lost.
     */
    protected static final Integer DATABASE_VERSION          = 1;

    protected static final String DATABASE_NAME              = "com.amazon.gamelab.android.TreatmentStore";

    protected static final String TREATMENTS_TABLE           = "treatments";

    protected static final String FACTORS_TABLE              = "factors";

    protected static final String DELETE_TREATMENT_TRIGGER   = "delete_treatment";

    /**
     * There is one row per experiment, because experimentName is the primary key. A second insert
     * for the same experiment fails until the old row is deleted. expirationDate holds
     * milliseconds since the epoch, and 0 stands for a treatment that had no expiration date.
     */
    protected static final String CREATE_TREATMENTS_TABLE    = "create table " + TREATMENTS_TABLE + " (\n"
                                                                     + " experimentName text not null,"
                                                                     + '\n' + " treatmentId integer not null,"
                                                                     + '\n' + " experimentId integer not null,"
                                                                     + '\n' + " applicationKey text not null,"
                                                                     + '\n' + " treatmentGroup text not null,"
                                                                     + '\n' + " expirationDate integer not null,"
                                                                     + '\n' + " uniqueId text not null,"
                                                                     + '\n' + " PRIMARY KEY (experimentName ASC));";

    /**
     * Factors are linked to a treatment by experimentName alone. The composite key allows each
     * factor name only once per experiment.
     */
    protected static final String CREATE_FACTORS_TABLE       = "create table " + FACTORS_TABLE + " (\n"
                                                                     + " experimentName text not null,"
                                                                     + '\n' + " name text not null,"
                                                                     + '\n' + " value text not null,"
                                                                     + '\n' + " PRIMARY KEY (experimentName ASC, name ASC));";

    /**
     * Deleting a treatment row also deletes its factors. Because of this, deleteOlderTreatment
     * leaves no stale factors that would collide with the factor inserts that put performs next.
     */
    protected static final String CREATE_DELETE_TREATMENT_TRIGGER = "CREATE TRIGGER " + DELETE_TREATMENT_TRIGGER + " AFTER DELETE ON " + TREATMENTS_TABLE + '\n'
                                                                     + " BEGIN\n"
                                                                     + "  DELETE from " + FACTORS_TABLE + " where experimentName = old.experimentName;\n"
                                                                     + "  END;\n";

    /**
     * %s is replaced by one "?" per experiment name. The inner join returns rows only for
     * treatments that have at least one factor, one row per factor. The ordering keeps all rows of
     * one experiment adjacent, which populateResults depends on.
     */
    protected static final String GET_TREATMENTS_QUERY       = "SELECT\n"
                                                                     + TREATMENTS_TABLE + ".applicationKey,\n"
                                                                     + TREATMENTS_TABLE + ".experimentName,\n"
                                                                     + TREATMENTS_TABLE + ".treatmentId,\n"
                                                                     + TREATMENTS_TABLE + ".experimentId,\n"
                                                                     + TREATMENTS_TABLE + ".treatmentGroup,\n"
                                                                     + TREATMENTS_TABLE + ".expirationDate,\n"
                                                                     + TREATMENTS_TABLE + ".uniqueId,\n"
                                                                     + FACTORS_TABLE + ".name,\n"
                                                                     + FACTORS_TABLE + ".value\n"
                                                                     + " FROM "+ TREATMENTS_TABLE + '\n'
                                                                     + " INNER JOIN " + FACTORS_TABLE + '\n'
                                                                     + " ON " + TREATMENTS_TABLE + ".experimentName=" + FACTORS_TABLE + ".experimentName" + '\n'
                                                                     + " WHERE\n"
                                                                     + TREATMENTS_TABLE + ".experimentName in (%s)" + '\n'
                                                                     + " ORDER BY " + TREATMENTS_TABLE + ".experimentName, " + TREATMENTS_TABLE + ".treatmentGroup;";

    /**
     * Bound parameters are positional, so the time compared with expirationDate must come first,
     * followed by the names for the IN list. Only rows that expire strictly after that time are
     * returned.
     */
    protected static final String GET_ACTIVE_TREATMENTS_QUERY= "SELECT\n"
                                                                     + TREATMENTS_TABLE + ".applicationKey,\n"
                                                                     + TREATMENTS_TABLE + ".experimentName,\n"
                                                                     + TREATMENTS_TABLE + ".treatmentId,\n"
                                                                     + TREATMENTS_TABLE + ".experimentId,\n"
                                                                     + TREATMENTS_TABLE + ".treatmentGroup,\n"
                                                                     + TREATMENTS_TABLE + ".expirationDate,\n"
                                                                     + TREATMENTS_TABLE + ".uniqueId,\n"
                                                                     + FACTORS_TABLE + ".name,\n"
                                                                     + FACTORS_TABLE + ".value\n"
                                                                     + " FROM "+ TREATMENTS_TABLE + '\n'
                                                                     + " INNER JOIN " + FACTORS_TABLE + '\n'
                                                                     + " ON " + TREATMENTS_TABLE + ".experimentName=" + FACTORS_TABLE + ".experimentName" + '\n'
                                                                     + " WHERE\n"
                                                                     + TREATMENTS_TABLE + ".expirationDate>?" + '\n'
                                                                     + " AND " + TREATMENTS_TABLE + ".experimentName in (%s)" + '\n'
                                                                     + " ORDER BY " + TREATMENTS_TABLE + ".experimentName, " + TREATMENTS_TABLE + ".treatmentGroup;";

    protected static final String DROP_TREATMENTS_TABLE      = "DROP TABLE IF EXISTS " + TREATMENTS_TABLE;

    protected static final String DROP_DELETE_TREATMENT_TRIGGER = "DROP TRIGGER IF EXISTS " + DELETE_TREATMENT_TRIGGER;

    protected static final String DROP_FACTORS_TABLE         = "DROP TABLE IF EXISTS " + FACTORS_TABLE;

    private Context               context;

    /**
     * Serializes put on this instance, so the contains, delete and insert steps of one call are
     * not interleaved with another put.
     */
    private Object                treatmentLock;

    private DBHelper              dbHelper;

    private SQLiteDatabase        db;

    /**
     * The database is not opened here. open() or setDB must run before any query, otherwise db is
     * null.
     */
    public SqlTreatmentCache(Context context)
    {
        setContext(context);
        treatmentLock = new Object();
    }

    /**
     * Closes the database connection.
     */
    public void close()
    {
        // The helper is a static singleton shared by every instance that called open(), so this
        // closes the database for all of them.
        dbHelper.close();
    }

    /**
     * Verifies if a particular Treatment exists in the database
     * 
     * @param treatment
     *            The treatment to look for
     * @return true if a treatment for the same experiment is in the db, false if it is not there or the lookup failed
     */
    @Override
    public boolean contains(Treatment treatment)
    {
        boolean result = false;
        if ((treatment == null) || (treatment.getExperimentName() == null) || treatment.isDefaultTreatment())
        {
            // default treatments and treatments without an experiment name are never stored
            return result;
        }

        // Any failure, including db still being null before open(), ends in the catch below and
        // yields false.
        try
        {
            // The name is bound rather than concatenated, so quotes inside an experiment name
            // cannot change the statement.
            final String countQuery = "SELECT COUNT(*) AS treatmentsFound FROM " + TREATMENTS_TABLE + '\n' + " WHERE experimentName=?";

            SQLiteStatement statement = db.compileStatement(countQuery);
            statement.bindString(1, treatment.getExperimentName());

            long count = statement.simpleQueryForLong();
            statement.close();
            if (count > 0)
            {
                result = true;
            }

        }
        catch (Exception e)
        {

            log(TAG, Log.ERROR, "Failed to determine if treatment is contained in store", e);
        }

        return result;
    }

    /**
     * Deletes the stored treatments of the same experiment that expire before the given treatment
     * 
     * @param treatment
     *            The treatment to delete
     * @return boolean if the operation was successful
     */
    protected boolean deleteOlderTreatment(Treatment treatment)
    {
        boolean deleted = false;
        
        if ((treatment == null) || (treatment.getExperimentName() == null) 
            || treatment.isDefaultTreatment())
        {
            return deleted;
        }

        // A missing expiration date is compared as 0, so only rows with a negative expiration
        // count as older than it.
        Date dateToDeleteOlderThan = treatment.getExpirationDate();
        Long longDate = null;
        if (dateToDeleteOlderThan != null)
        {
            longDate = dateToDeleteOlderThan.getTime();
        }
        else
        {
            longDate = 0l;
        }
        // The comparison is strict. A stored row expiring at 1000 is removed by a treatment
        // expiring at 2000, but not by one expiring at 1000 or 500. The date is bound as text, and
        // the column's integer affinity makes SQLite compare it numerically. Each deleted row
        // fires the trigger that removes its factors.
        int rowsDeleted = db.delete(TREATMENTS_TABLE, "experimentName=? and expirationDate<?", new String[] { treatment.getExperimentName(),
                longDate.toString() });

        if (rowsDeleted > 0)
            deleted = true;

        return deleted;
    }


    /**
     * Builds the positional arguments for both select queries: the optional expiration date first,
     * then every non-null name. Null names are dropped, so the array can be shorter than the set,
     * and callers size the placeholder list from the array instead. Example: (1500, {"a", null,
     * "b"}) gives ["1500", "a", "b"], with the names in the set's iteration order.
     */
    protected String[] generateGetQueryParameters(Long expirationDate, Set<String> names)
    {
        // build the query parameters, the expiration date first if given
        List<String> queryParamsList = new ArrayList<String>();

        if (expirationDate != null)
            queryParamsList.add(expirationDate.toString());

        for (String id : names)
        {
            if (id != null)
            {
                queryParamsList.add(id);
            }
        }

        return queryParamsList.toArray(new String[queryParamsList.size()]);
    }

    /**
     * Generates the place holders for the SQL IN statement.<br>
     * e.g. ?, ?, ?
     * 
     * @param numberOfPlaceholders
     *            The number of place holders that are needed.
     * @return A String of place holders.
     */
    protected String generatePlaceholders(Integer numberOfPlaceholders)
    {
        // Example: 3 gives "?, ?, ?" and 0 gives an empty string. A null argument throws
        // NullPointerException at intValue().
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numberOfPlaceholders.intValue(); i++)
        {
            if (i == 0)
            {
                sb.append("?");
            }
            else
            {
                sb.append(", ?");
            }
        }
        return sb.toString();
    }

    /**
     * Gets one treatment from the store for a particular experiment.
     * 
     * @param experimentName
     *            The name of the experiment to retrieve
     * @return The {@link Treatment} for the specified experiment. Null if the experiment could not be found.
     */
    public Treatment get(String experimentName)
    {

        if (experimentName == null)
        {
            return null;
        }

        Treatment treatment = null;
        Set<String> experimentNames = new HashSet<String>();
        experimentNames.add(experimentName);

        // This delegates to the set version, so the same inner join applies: an experiment stored
        // without factors comes back as null.
        Map<String, Treatment> treatmentsMap = get(experimentNames);

        if (treatmentsMap != null)
        {
            treatment = treatmentsMap.get(experimentName);
        }

        return treatment;
    }

    /**
     * Gets all {@link Treatment}s that match the provided experimentNames.
     * 
     * @param experimentNames
     *            The set of experimentNames that needs their treatments retrieved
     * @return returns a {@link Map} of experimentNames as the keys and {@link Treatment}s as the values.
     */
    @Override
    public Map<String, Treatment> get(Set<String> experimentNames)
    {
        // This map is returned even when the query throws. Callers get an empty map, never null,
        // when nothing matches or an error occurs.
        Map<String, Treatment> treatmentMap = new ConcurrentHashMap<String, Treatment>();

        if ((experimentNames == null) || (experimentNames.size() <= 0))
        {
            return treatmentMap;
        }

        Cursor cursor = null;
        try
        {
            // build the query parameters
            String[] experimentNamesArray = generateGetQueryParameters(null, experimentNames);
            // populate the sql string with the correct number of placeholders to avoid a SQL injection vulnerability
            String sqlString = String.format(GET_TREATMENTS_QUERY, generatePlaceholders(experimentNamesArray.length));

            // run the query
            cursor = db.rawQuery(sqlString, experimentNamesArray);

            // On an empty result, moveToFirst leaves the cursor after the last row, so
            // populateResults adds nothing.
            cursor.moveToFirst();

            populateResults(cursor, treatmentMap);

        }
        catch (Exception e)
        {

            log(TAG, Log.ERROR, "Failed to get treatments from store", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return treatmentMap;
    }

    /**
     * Gets all active {@link Treatment}s that match the provided experimentNames.
     * 
     * @param experimentNames
     *            The set of experimentNames that needs their treatments retrieved
     * @return returns a {@link Map} of experimentNames as the keys and {@link Treatment}s as the values.
     */
    @Override
    public Map<String, Treatment> getActive(Set<String> experimentNames)
    {
        Map<String, Treatment> treatmentMap = new ConcurrentHashMap<String, Treatment>();

        if ((experimentNames == null) || (experimentNames.size() <= 0))
        {
            return treatmentMap;
        }

        Cursor cursor = null;
        try
        {
            // get the current date
            Date now = new Date();
            // This is milliseconds since the epoch, the same unit stored in expirationDate. The
            // argument array built next starts with this value, which is why the placeholder count
            // is its length minus one.
            Long longNow = now.getTime();

            // build the query parameters, the current date comes first
            String[] experimentNamesArray = generateGetQueryParameters(longNow, experimentNames);
            // populate the sql string with the correct number of placeholders to avoid a SQL injection vulnerability
            String sqlString = String.format(GET_ACTIVE_TREATMENTS_QUERY, generatePlaceholders(experimentNamesArray.length - 1));

            // run the query
            cursor = db.rawQuery(sqlString, experimentNamesArray);

            cursor.moveToFirst();

            populateResults(cursor, treatmentMap);

        }
        catch (Exception e)
        {

            log(TAG, Log.ERROR, "Failed to get active treatments from store", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return treatmentMap;
    }


    public Context getContext()
    {
        return context;
    }

    SQLiteDatabase getDB()
    {
        return db;
    }

    /**
     * inserts the treatment into the sql db
     * 
     * @param treatment
     *            The treatment to insert
     * @return boolean indicating if the insert was successful
     */
    protected boolean insertTreatment(Treatment treatment)
    {
        boolean success = false;

        // All of these values go into not-null columns. Checking them first returns false without
        // touching the database.
        if (treatment == null || treatment.getTreatmentId() == null || treatment.getExperimentId() == null || treatment.getApplicationKey() == null
                || treatment.getExperimentName() == null || treatment.getTreatmentGroup() == null || treatment.getUniqueId() == null)
        {
            return success;
        }

        ContentValues cv = new ContentValues();
        cv.put("treatmentId", treatment.getTreatmentId());
        cv.put("experimentId", treatment.getExperimentId());
        cv.put("applicationKey", treatment.getApplicationKey());
        cv.put("experimentName", treatment.getExperimentName());
        cv.put("treatmentGroup", treatment.getTreatmentGroup());
        // we require an expiration date in this case, if it is not set just set it as expired
        Date expirationDate = treatment.getExpirationDate();
        Long longDate = null;
        if (expirationDate != null)
        {
            longDate = expirationDate.getTime();
        }
        else
        {
            longDate = 0l;
        }
        cv.put("expirationDate", longDate);
        cv.put("uniqueId", treatment.getUniqueId());

        // insert returns -1 instead of throwing on a constraint failure, for example when a row
        // for the same experiment is still stored.
        long treatmentRow = db.insert(TREATMENTS_TABLE, null, cv);
        if (-1 == treatmentRow)
        {
            // couldn't insert, obviously
            log(TAG, Log.ERROR, "Failed to insert treatment. values:" + cv.toString());
            return success;
        }

        // If a factor insert fails, the treatment row and earlier factors are already written.
        // Only put's transaction, which is then not marked successful, rolls them back.
        Map<String, String> factors = treatment.getAllFactors();
        if (factors != null)
        {
            // insert all the factors in the corresponding table
            Set<String> newKeys = factors.keySet();

            for (String key : newKeys)
            {
                // add the factor name and add it to the db
                ContentValues cvFactors = new ContentValues();
                cvFactors.put("name", key);
                cvFactors.put("value", factors.get(key));
                cvFactors.put("experimentName", treatment.getExperimentName());
                // try to insert it
                long factorRow = db.insert(FACTORS_TABLE, null, cvFactors);
                if (-1 == factorRow)
                {
                    // couldn't insert, obviously
                    log(TAG, Log.ERROR, "Failed to insert factor. values:" + cvFactors.toString());
                    return success;
                }
            }
        }

        // all is good
        success = true;

        return success;
    }

    /**
     * Opens the treatment store for read and write operations. You will get a SQLException if the store cannot be
     * opened for writing
     */
    public SqlTreatmentCache open() throws SQLException
    {
        // The single shared helper is created with the context of the first caller.
        // getWritableDatabase creates the schema on first use, or upgrades it when
        // DATABASE_VERSION has grown.
        dbHelper = DBHelper.getDBHelper(context);
        db = dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Helper method that populates the map using key retrieved from the cursor
     * 
     * @param cursor    The cursor from which the information is read
     * @param treatmentMap  The map to be populated with the information read from the cursor
     */
    protected void populateResults(Cursor cursor, Map<String, Treatment> treatmentMap)
    {

        if (cursor == null)
        {
            return;
        }

        // Precondition: the cursor is already positioned on its first row, and all rows of one
        // experiment are contiguous, as the ORDER BY in both queries ensures. If an experiment's
        // rows were split, its later group would replace the earlier Treatment in the map.
        String lastExperimentName = null;
        Treatment treatment = null;

        while (!cursor.isAfterLast())
        {
            // this will be true for the first iteration
            if (!cursor.getString(cursor.getColumnIndex("experimentName")).equals(lastExperimentName))
            {
                // create a new treatment to populate
                if (treatment != null)
                    treatmentMap.put(lastExperimentName, treatment);
                // Treatment-level columns are read only from the first row of each experiment;
                // later rows of the same experiment only add factors. The new Treatment keeps the
                // constructor defaults: isProd is false and the allocation source is
                // BASIC_ALLOCATION.
                treatment = new Treatment();
                lastExperimentName = cursor.getString(cursor.getColumnIndex("experimentName"));
                treatment.setExperimentName(lastExperimentName);
                treatment.setApplicationKey(cursor.getString(cursor.getColumnIndex("applicationKey")));
                treatment.setTreatmentId(cursor.getLong(cursor.getColumnIndex("treatmentId")));
                treatment.setExperimentId(cursor.getLong(cursor.getColumnIndex("experimentId")));
                // setTreatmentGroup also sets isDefault, so a stored "DEFAULT" group comes back as
                // a default treatment.
                treatment.setTreatmentGroup(cursor.getString(cursor.getColumnIndex("treatmentGroup")));
                // A stored 0 comes back as new Date(0), not null.
                treatment.setExpirationDate(new Date(cursor.getLong(cursor.getColumnIndex("expirationDate"))));
                treatment.setUniqueId(cursor.getString(cursor.getColumnIndex("uniqueId")));
            }

            // just populate the factor onto the map, every iteration
            if (!cursor.isNull(cursor.getColumnIndex("name")))
                treatment.getAllFactors().put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("value")));

            cursor.moveToNext();
        }

        // The last experiment is stored here, because the loop only stores a Treatment when the
        // next experiment begins.
        if (treatment != null)
            treatmentMap.put(lastExperimentName, treatment);
    }

    /**
     * Stores this treatment into the store. Can take some time as it requires database access that is synchronous
     * and possibly blocking.
     * 
     * @param treatment
     *            The {@link Treatment} to store.
     * @return True if the treatment was stored successfully, false otherwise.
     */
    @Override
    public boolean put(Treatment treatment)
    {
        boolean success = false;

        // The check, the delete and the insert all run in one transaction. endTransaction commits
        // only after setTransactionSuccessful, so a failed insert also restores any row deleted
        // just before it.
        synchronized (treatmentLock)
        {
            db.beginTransaction();
            try
            {
                // try to delete the older treatment that we can and if successful insert the treatment
                if ((!this.contains(treatment)) || deleteOlderTreatment(treatment))
                {
                    // try to add it
                    if (insertTreatment(treatment))
                    {
                        db.setTransactionSuccessful();
                        success = true;
                    }
                }
            }
            catch (Exception e)
            {

                log(TAG, Log.ERROR, "Error deleting treatment from store", e);
            }
            finally
            {
                db.endTransaction();
            }

        }

        return success;
    }

    /**
     * Sets the Context used to open the database.
     * 
     * @param context
     *            The context for which all interaction with this object occurs.
     */
    public void setContext(Context context)
    {
        this.context = context;
    }

    void setDB(SQLiteDatabase database)
    {
        db = database;
    }

    /**
     * The Helper class that allows us to create the database for the
     * treatment store. For internal use only.
     */
    protected static class DBHelper extends SQLiteOpenHelper
    {
        private static DBHelper instance;

        DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Synchronized so that concurrent first calls create only one helper. Any context passed
         * after the first is ignored.
         */
        public synchronized static DBHelper getDBHelper(Context context)
        {
            if (null == instance)
            {
                instance = new DBHelper(context);
            }

            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {
            // The treatments table must exist before the trigger that is attached to it.
            database.execSQL(CREATE_TREATMENTS_TABLE);
            database.execSQL(CREATE_FACTORS_TABLE);
            database.execSQL(CREATE_DELETE_TREATMENT_TRIGGER);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Drops the trigger, then both tables, then rebuilds them through onCreate, so any
            // version change discards all stored treatments.
            db.execSQL(DROP_DELETE_TREATMENT_TRIGGER);
            db.execSQL(DROP_FACTORS_TABLE);
            db.execSQL(DROP_TREATMENTS_TABLE);
            onCreate(db);
        }
    }
}
