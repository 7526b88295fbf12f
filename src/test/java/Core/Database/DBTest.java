/*
 * Tests the DB query builder against a live MySQL database. Database settings are static and
 * shared, so setUp sets them again before each test, rebuilds test_user with three known rows and
 * points a fresh DB at that table. The helpers ids and rows start a query, add its clauses, run it
 * and flatten the results into strings, so each assertion compares plain lists in row order. The
 * tests cover filtered selects, aggregates, ordering and grouping, insert, update and delete, and
 * raw parameterized SQL.
 */
package Core.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs against the server of scripts/start-db.sh, in a table of its own: carol/pw (id 1), admin/admin (2), bob/pw (3).
class DBTest {
    private DB db;

    @BeforeEach
    void setUp() throws SQLException {
        // This runs before any DB is built. The credentials test shows that a DB made under other
        // settings only works after config is corrected and init is called.
        Database.config("localhost", "PASSWORD_PLACEHOLDER", "root", "project_database");
        // The protected static fields can be read here because this class is in the same package
        // as Database.
        try (Connection c = DriverManager.getConnection(Database.connectionUrl, Database.username, Database.password);
             Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS test_user");
            // LIKE copies the columns and keys of user_master but none of its rows. Because the
            // table is dropped and created again, the auto-increment starts over and the rows get
            // ids 1 to 3 on every run.
            st.execute("CREATE TABLE test_user LIKE user_master");
            PreparedStatement ps = c.prepareStatement("INSERT INTO test_user (username, password) VALUES (?, ?)");
            // The expected lists in the tests assume rows come back in id order, which is this
            // insertion order.
            for (String[] row : new String[][]{{"carol", "pw"}, {"admin", "admin"}, {"bob", "pw"}}) {
                ps.setString(1, row[0]);
                ps.setString(2, row[1]);
                ps.executeUpdate();
            }
        }
        db = new DB(true);
        db.selectTable("test_user");
    }

    // each row of rs, its columns joined with "/"
    private static List<String> rowsOf(ResultSet rs) throws SQLException {
        List<String> values = new ArrayList<>();
        // This reads rs to its end. For example, the row (3, bob, pw) becomes "3/bob/pw", and a
        // SQL NULL column shows up as "null".
        while (rs.next()) {
            String value = rs.getString(1);
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                value += "/" + rs.getString(i);
            }
            values.add(value);
        }
        return values;
    }

    private List<String> ids(Consumer<DB> filter) throws SQLException {
        // The id-only select starts a fresh query, so clauses from an earlier call do not carry
        // into the next filter.
        db.select(new String[]{"id"});
        filter.accept(db);
        return rowsOf(db.access());
    }

    private List<String> rows() throws SQLException {
        // Returns username/password for every row, which the write tests use to check the table
        // afterwards.
        db.select(new String[]{"username", "password"});
        return rowsOf(db.access());
    }

    @Test
    void dummyDatabasePrintsItsSelectAndTheAdminId() throws Exception {
        Database.config("localhost", "not yet configured", "root", "project_database");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped so the text printed by main can be captured. The finally block
        // puts it back even if the call throws.
        System.setOut(new PrintStream(printed));
        try {
            // Reflection is needed because dummyDatabase is in the unnamed package, which cannot
            // be imported from Core.Database. The cast to Object passes the empty array as the
            // single argument instead of spreading it as varargs.
            Class.forName("dummyDatabase").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("SELECT * FROM project_database.user_master  WHERE (`PASSWORD` = ?) AND (`USERNAME` = ?)\n1\n",
                printed.toString());
    }

    @Test
    void wrongPasswordLeavesNoConnectionUntilInitWithTheRightOne() throws SQLException {
        Database.config("localhost", "wrong", "root", "project_database");
        DB refused = new DB(true);
        // With the refused connection, access is expected to throw NullPointerException rather
        // than an SQLException.
        assertThrows(NullPointerException.class, () -> refused.access("SELECT 1"));
        Database.config("localhost", "PASSWORD_PLACEHOLDER", "root", "project_database");
        // init reconnects the same object using the corrected static settings.
        refused.init();
        assertEquals(List.of("1"), rowsOf(refused.access("SELECT 1")));
    }

    @Test
    void selectReadsTheChosenColumns() throws SQLException {
        assertEquals(List.of("carol/pw", "admin/admin", "bob/pw"), rows());
        // Naming the table here overrides selectTable, and "*" returns id/username/password in
        // column order.
        db.select("test_user", new String[]{"*"});
        db.where("id", "3");
        assertEquals(List.of("3/bob/pw"), rowsOf(db.access()));
    }

    @Test
    void comparisonFormsPickTheirOperator() throws SQLException {
        // A leading <=, >=, < or > in the value picks the operator, and a bare value means
        // equality.
        assertEquals(List.of("1", "2"), ids(d -> d.where("id", "<= 2")));
        assertEquals(List.of("2", "3"), ids(d -> d.where("id", ">= 2")));
        assertEquals(List.of("1"), ids(d -> d.where("id", "< 2")));
        assertEquals(List.of("3"), ids(d -> d.where("id", "> 2")));
        assertEquals(List.of("2"), ids(d -> d.where("id", "2")));
        assertEquals(List.of("1", "3"), ids(d -> { d.where("id", "< 2"); d.or_where("id", "> 2"); }));
        assertEquals(List.of("1", "3"), ids(d -> { d.where("id", "<= 1"); d.or_where("id", ">= 3"); }));
        // id >= 2 AND username > 'b' keeps only bob: admin fails the name test and carol fails the
        // id test.
        assertEquals(List.of("3"), ids(d -> d.where(Map.of("id", ">= 2", "username", "> b"), "and")));
        // Every name is below 'd', so OR would return all three ids. Getting 1 and 2 shows that
        // the default connector is AND.
        assertEquals(List.of("1", "2"), ids(d -> d.where(Map.of("id", "<= 2", "username", "< d"))));
        assertEquals(List.of("1", "3"), ids(d -> d.or_where(Map.of("id", "< 2", "username", "bob"), "OR")));
        assertEquals(List.of("1", "3"), ids(d -> { d.where("id", "1"); d.or_where(Map.of("id", "> 2"), "OR"); }));
    }

    @Test
    void whereJoinsWithAndOrWhereWithOr() throws SQLException {
        assertEquals(List.of("3"), ids(d -> { d.where("password", "pw"); d.where("username", "bob"); }));
        assertEquals(List.of("2", "3"), ids(d -> { d.where("username", "admin"); d.or_where("username", "bob"); }));
        assertEquals(List.of("3"), ids(d -> { d.where("password", "pw"); d.where(Map.of("username", "bob")); }));
        // The "AND" joins entries inside the one-entry map, while or_where still joins the map to
        // id = 1 with OR.
        assertEquals(List.of("1", "3"), ids(d -> { d.where("id", "1"); d.or_where(Map.of("username", "bob"), "AND"); }));
        // %o% matches carol and bob.
        assertEquals(List.of("1", "3"), ids(d -> d.where_like("username", "%o%")));
        assertEquals(List.of("3"), ids(d -> { d.where("password", "pw"); d.where_like("username", "b%"); }));
        assertEquals(List.of("1", "2"), ids(d -> { d.where("id", "1"); d.or_where_like("username", "a%"); }));
        // or_where_like works as the first condition on its own.
        assertEquals(List.of("2"), ids(d -> d.or_where_like("username", "a%")));
    }

    @Test
    void aggregatesCountMaxAndMin() throws SQLException {
        db.select_count("*");
        // This counts the two "pw" rows.
        db.where("password", "pw");
        assertEquals(List.of("2"), rowsOf(db.access()));
        // The count of 3 shows that select_count started a new query and dropped the earlier
        // where.
        db.select_count("id");
        assertEquals(List.of("3"), rowsOf(db.access()));
        db.select_max("username");
        // MAX on a text column compares alphabetically, so carol is the largest.
        assertEquals(List.of("carol"), rowsOf(db.access()));
        db.select_min("username");
        assertEquals(List.of("admin"), rowsOf(db.access()));
    }

    @Test
    void selectDistinctReturnsEachValueOnce() throws SQLException {
        db.select_distinct(new String[]{"password"});
        // Columns are uppercased and backticked, the table is qualified with the database name,
        // and WHERE 1 stands in when there is no condition.
        assertEquals("SELECT DISTINCT `PASSWORD` FROM project_database.test_user WHERE 1", db.getQueryString());
        List<String> passwords = rowsOf(db.access());
        Collections.sort(passwords);
        assertEquals(List.of("admin", "pw"), passwords);
        db.select_distinct(new String[]{"password"});
        db.where("password", "pw");
        assertEquals(List.of("pw"), rowsOf(db.access()));
    }

    @Test
    void orderByAndGroupByAloneAndTogether() throws SQLException {
        db.select(new String[]{"username"});
        db.orderBy(new String[]{"username"});
        assertEquals(List.of("admin", "bob", "carol"), rowsOf(db.access()));
        db.select_count("*");
        // Grouping by password gives one count per group, 1 for admin and 2 for pw. The counts are
        // sorted because group order is not fixed.
        db.groupBy(new String[]{"password"});
        List<String> counts = rowsOf(db.access());
        Collections.sort(counts);
        assertEquals(List.of("1", "2"), counts);
        db.select(new String[]{"password"});
        db.groupBy(new String[]{"password"});
        db.orderBy(new String[]{"password"});
        assertEquals(List.of("admin", "pw"), rowsOf(db.access()));
    }

    @Test
    void insertAddsRowsToTheSelectedOrNamedTable() throws SQLException {
        db.insert(Map.of("username", "dave", "password", "x"));
        // Write statements make access return null instead of a ResultSet.
        assertNull(db.access());
        db.insert("test_user", Map.of("username", "erin", "password", "y"));
        db.access();
        // The new rows get ids 4 and 5, so they come last.
        assertEquals(List.of("carol/pw", "admin/admin", "bob/pw", "dave/x", "erin/y"), rows());
    }

    @Test
    void updateChangesOnlyTheRowsOfItsWhere() throws SQLException {
        db.update("test_user", Map.of("password", "new"));
        // The where added after update limits the update to bob.
        db.where("username", "bob");
        assertNull(db.access());
        assertEquals(List.of("carol/pw", "admin/admin", "bob/new"), rows());
    }

    @Test
    void deleteRemovesOnlyTheRowsOfItsWhere() throws SQLException {
        db.delete();
        // The where added after delete limits the delete to carol.
        db.where("username", "carol");
        assertNull(db.access());
        assertEquals(List.of("admin/admin", "bob/pw"), rows());
    }

    @Test
    void rawQueriesBindTheirParameters() throws SQLException {
        // Each ? is bound from the array in order, so id = 2 selects admin.
        assertEquals(List.of("admin"), rowsOf(db.access("SELECT username FROM test_user WHERE id = ?", new String[]{"2"})));
        assertEquals(List.of("3"), rowsOf(db.access("SELECT COUNT(*) FROM test_user")));
        db.select(new String[]{"username"});
        db.where("id", "3");
        // The built query string is run through the raw-SQL path instead of access().
        assertEquals(List.of("bob"), rowsOf(db.access(db.getQueryString())));
    }
}
