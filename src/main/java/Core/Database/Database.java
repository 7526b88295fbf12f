/*
 * Keeps one shared set of MySQL connection settings in static fields; config builds the JDBC URL
 * from host and database name and stores the credentials.
 */
package Core.Database;

public abstract class Database {
    protected static String connectionUrl;
    protected static String username;
    protected static String password;
    protected static String dbName;

    public static void config(String host, String password, String username, String dbName){
        Database.connectionUrl = "jdbc:mysql://" + host + "/" + dbName;
        Database.password = password;
        Database.username = username;
        Database.dbName = dbName;
    }
}
