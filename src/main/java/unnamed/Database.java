package unnamed;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The <code>Database</code> class is a wrapper for an SQLite3 database.
 * <p>Provides easy opening and closing of databases and safe file discarding.
 */
public class Database {
	
	/** {@code -1} an invalid database id. */
	public static final int ID_NONE = -1;
	
	/**
	 * Database data field annotation.
	 * @see Database.Value 
	 */
	@Target(value = {ElementType.TYPE, ElementType.FIELD})
	@Retention(value = RetentionPolicy.RUNTIME)
	@interface Value {
		
		/** Tells the database column name of a field (or its accessors) or reference. */
		public String name() default "";
		// Annotation members cannot default to null, so DEFAULT.class serves as the marker for "no
		// type given".
		public Class type() default DEFAULT.class;
		public static final class DEFAULT {} // TODO: needed?
	}
	
	/** The database query timeout. */
    private final int TIMEOUT = 10;	
    
    /** A pointer to the current database. */
    private Connection connection;
	
    /** The database name (file without extension). */
    private String name;

    /**
     * Opens or creates a sqlite3 database.
     * @param dir A directory to create the database file in.
     * @param name The database name used as the file name.
     * @throws SQLException if no database driver was found or the database could not be opened.
     */
	Database(String dir, String name) throws SQLException {
		this.name = name;
		
        // make sure the database directory exists
        File dirFile = new File(dir);
        if (dirFile != null && !dirFile.exists())
            dirFile.mkdirs(); 
        
        // open new database
        try {
			Class.forName("org.sqlite.JDBC"); // is needed?
	        connection = null;
	        boolean success = false;
	        try {
	        	DriverManager.setLoginTimeout(10); // TODO: needed?
	        	// The file path is dir, separator, name and ".db". discard builds the same path,
	        	// so change both together.
	        	connection = DriverManager.getConnection("jdbc:sqlite:" + dir + File.separator + name + ".db");        		
	            success = true;
	        } finally {
	        	// If opening fails, a partly opened connection is closed here. A close error is
	        	// swallowed so the original exception still propagates.
	        	if (!success && connection != null) {
		        	try {
		        		connection.close();
		        	} catch (SQLException closeEx) {
		        		
		        	}
	        	}
	        }
		} catch (ClassNotFoundException e) {
			// A missing driver is reported as an SQLException, so callers handle only one
			// exception type.
			throw new SQLException("SQLite database driver not found", e);
		}
	}
	
	/** Closes the connection to the database. */
	public void close() throws SQLException {
		try {
			// A failure to restore auto-commit is ignored so that the connection still gets
			// closed.
			connection.setAutoCommit(true); // TODO: needed?
		} catch (SQLException e) {
			// ok
		}
		connection.close();
	}
	
	/** Deletes a database file. */
	public static void discard(String dir, String name) {
		File dbFile = new File(dir + File.separator + name + ".db");
		dbFile.delete();
	}
	
	// database specific methods 
	
	/** Enables or disables creation of foreign keys. */
	public void setForeignKeys(boolean enabled) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("PRAGMA foreign_keys=" + (enabled ? "ON" : "OFF"));
			ps.executeUpdate();
			// Closing inside the try and then nulling ps keeps finally from closing it twice. On
			// an exception, finally closes it.
			ps.close();
			ps = null;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	// wrapper for database statements for timeout handling
	
    public Statement createStatement() throws SQLException {
    	Statement st = connection.createStatement();
	    // Statements made through this wrapper get the 10 second query timeout; statements made
	    // directly on the connection do not.
	    st.setQueryTimeout(TIMEOUT);
		return st;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setQueryTimeout(TIMEOUT);
		return ps;
	}

	public void commit() throws SQLException {
		connection.commit();
	}
	
	public int getLastInsertId() throws SQLException {
		int id = ID_NONE;
        // last_insert_rowid is per connection, so call this on the same connection right after the
        // insert. An empty result throws rather than returning ID_NONE.
        PreparedStatement ps = connection.prepareStatement("SELECT last_insert_rowid();");
        ResultSet rs = null;
        try {
        	rs = ps.executeQuery();
        	if (rs.next()) {
        		id = rs.getInt(1);
        	} else {
        		throw new SQLException("no result");
        	}
        	rs.close();
        	rs = null;
        } finally {
        	if (rs != null) {
        		rs.close();
        	}
        	ps.close();
        }
        return id;
	}
	
	// array operations
	
	public Array createArray(String typename, Object[] elements) throws SQLException {
		return connection.createArrayOf(typename, elements);
	}
	
	@SuppressWarnings(value = "unchecked")
	public Array createArray(String typename, @SuppressWarnings(value = "rawtypes") AbstractCollection elements) throws SQLException {
		return createArray(typename, elements.toArray());
	}
	
	// tools

	public static String[] dataToLines(String data) {
		final ArrayList<String> lines = new ArrayList<String>();
		if (data != null) {
			// StringTokenizer skips empty tokens, so blank lines are dropped: "a\n\nb" gives
			// {"a","b"}. Null gives an empty array.
			StringTokenizer st = new StringTokenizer(data, "\n");
			while (st.hasMoreTokens()) {
				lines.add(st.nextToken());
			}
		}
		return lines.toArray(new String[lines.size()]);
	}
	
	public static String linesToData(String[] lines) {
		StringBuilder data = new StringBuilder();
		if (lines != null) {
			for (String line : lines) {
				// Every line, including the last, gets a newline: {"a","b"} gives "a\nb\n". Null
				// or empty input gives "".
				data.append(line).append('\n');
			}
		}
		return data.toString();
	}
	
	// debug

	@Override
	public String toString() {
		return "Database {name: " + name + "}";
	}
}
