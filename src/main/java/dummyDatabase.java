/*
 * Configures the database, builds a select on user_master with two equality conditions, prints the
 * generated SQL, runs it and prints the id of the first row. The select call replaces the count
 * query set just before it.
 */
import Core.Database.DB;
import Core.Database.Database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class dummyDatabase {
    public static void main(String[] args) throws SQLException{
        Database.config("localhost", "PASSWORD_PLACEHOLDER", "root", "project_database");
        DB db = new DB(true);
        db.selectTable("user_master");
        db.select_count("id");
        db.select(new String[] { "*" });
        db.where("password", "admin");
        db.where("username", "admin");
        System.out.println(db.getQueryString());
        ResultSet rs = db.access() ;
        if (rs.next()) {
            System.out.println(rs.getString("id"));
        }
    }
    
}
