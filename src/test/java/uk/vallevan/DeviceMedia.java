/*
 * Answers content queries from TABLES, keyed by the URI's path, with a cursor of exactly the
 * requested columns; selection, arguments and order are ignored. TABLES is final and its class is
 * not in STATEFUL, so cleanState never clears its rows between tests.
 */
package uk.vallevan;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's media store, as the host would give it: rows by table path, read by column name. */
public class DeviceMedia extends AppTest.Provider {

	static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();

	static void add(Uri table, Object... columnsAndValues) {
		Map<String, Object> row = new HashMap<>();
		// Arguments alternate between a column name and its value, so add(uri, "_id", 3, "title",
		// "Song") makes one row of two columns. An odd count fails on the last name, and a name
		// that is not a String throws a ClassCastException.
		for (int i = 0; i < columnsAndValues.length; i += 2) row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		// Rows for the same path build up in the order they were added; authority and query string
		// play no part.
		TABLES.computeIfAbsent(table.getPath(), k -> new ArrayList<>()).add(row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// MatrixCursor needs a projection, so a query with a null projection fails here.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : TABLES.getOrDefault(uri.getPath(), new ArrayList<>())) {
			Object[] values = new Object[projection.length];
			// A requested column that the row lacks comes back null.
			for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}
}
