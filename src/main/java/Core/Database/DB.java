/*
 * Builds SQL text step by step from calls such as select, insert, update, delete, where and
 * orderBy. Each step keeps its piece of SQL and its bound values in instance fields until one of
 * the access methods runs the statement over a JDBC connection. getQueryString joins the pieces in
 * an order that depends on which statement flag is set. bindParams fills the ? placeholders with
 * the value parameters first and the where parameters after them. After a statement runs, clear
 * resets the pieces but keeps the table name, so an instance builds one statement at a time. init
 * must run, directly or through the boolean constructor, before any access call, because every
 * access method prepares its statement on conn.
 */
package Core.Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DB extends Database {
    private Connection conn = null;
    private Boolean hasTableName = false;
    private String tableName = "";
    private Boolean hasSelectStatement = false;
    private Boolean hasInsertStatement = false;
    private String insertClause = "";

    private Boolean hasUpdateStatement = false;
    private Boolean hasDeleteStatement = false;

    private Boolean hasWhereClause = false;
    /**
     * "WHERE 1" is the default so a query built with no conditions still has a valid clause that
     * matches every row; the first condition replaces it instead of appending to it.
     */
    private String whereClause = "WHERE 1";

    private Boolean hasOrderClause = false;
    private String orderClause = "";
    private Boolean hasGroupClause = false;
    private String groupClause = "";
    private String query = "";
    /**
     * Values for insert columns or update SET placeholders; they are bound before whereParams
     * because those placeholders come earlier in the SQL text.
     */
    private final List<String> valueParams = new ArrayList<>();
    /**
     * One value per ? added by the where methods, kept in call order so it lines up with the
     * placeholders in whereClause.
     */
    private final List<String> whereParams = new ArrayList<>();

    public DB(){};

    /**
     * With false no connection is opened, and init must be called before any access method.
     */
    public DB(boolean connect) {
        this();
        if(connect){
            init();
        }
    }


    /**
     * Resets the statement pieces and both parameter lists after a statement runs, but not
     * tableName or hasTableName, so a later statement on the same instance targets the same table
     * until it is changed.
     */
    private void clear() {
        this.hasSelectStatement = false;
        this.hasInsertStatement = false;
        this.insertClause = "";
        this.hasUpdateStatement = false;
        this.hasDeleteStatement = false;
        this.hasWhereClause = false;
        this.whereClause = "WHERE 1";
        this.hasGroupClause = false;
        this.groupClause = "";
        this.hasOrderClause = false;
        this.orderClause = "";
        this.query = "";
        this.valueParams.clear();
        this.whereParams.clear();
    }

    /**
     * Binds every value as a string, 1-based. For an insert the where values are left out, since
     * the insert text has no WHERE clause. Example: an update with two SET values and one where
     * call binds positions 1 and 2 from valueParams and position 3 from whereParams.
     */
    private void bindParams(PreparedStatement preparedStatement) throws SQLException {
        List<String> params = new ArrayList<>(this.valueParams);
        if (!this.hasInsertStatement) {
            params.addAll(this.whereParams);
        }
        for (int i = 0; i < params.size(); i++) {
            preparedStatement.setString(i + 1, params.get(i));
        }
    }

    
    /**
     * Loads the MySQL driver and connects with the URL and credentials inherited from Database. On
     * failure it prints the exception and leaves conn null, so later access calls fail when they
     * prepare a statement.
     */
    public void init(){
        conn = null;
        try {
            try {
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (Exception e) {
                System.out.println("here ree   ||||||  "+e);
            }
            conn = DriverManager.getConnection(connectionUrl+"?serverTimezone=UTC", username, password);
        } catch (SQLException e) {
            System.out.println("here ree"+e);
        }
    }



    /**
     * Runs caller-supplied SQL with caller-supplied parameters. The choice between executeQuery
     * and executeUpdate comes from the builder flags, not from the query text, so a SELECT run
     * while an insert, update or delete is pending is executed as an update and returns null. In
     * both branches the builder state is cleared.
     */
    public ResultSet access(String query, String[] params) throws SQLException {
        PreparedStatement preparedStatement = conn.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            preparedStatement.setString(i + 1, params[i]);
        }

        if (!hasInsertStatement && !hasUpdateStatement && !hasDeleteStatement) {
            clear();
            // closeOnCompletion ties the statement to the returned ResultSet, so closing the
            // result set also closes the statement.
            preparedStatement.closeOnCompletion();
            return preparedStatement.executeQuery();
        } else {
            preparedStatement.executeUpdate();
            preparedStatement.close();
            clear();
            return null;
        }
    }

    /**
     * Builder parameters are bound only when the given text equals what the builder would produce;
     * any other text runs with no parameters bound.
     */
    public ResultSet access(String query) throws SQLException{
        PreparedStatement preparedStatement = conn.prepareStatement(query);
        if(query.equals(getQueryString())){
            bindParams(preparedStatement);
        }
        if(!hasInsertStatement && !hasUpdateStatement && !hasDeleteStatement){
            clear();
            preparedStatement.closeOnCompletion();
            return preparedStatement.executeQuery();
        }else{
            preparedStatement.executeUpdate();
            preparedStatement.close();
            clear(); 
            return null;
        }
    }

    /**
     * Runs the built statement. When no select, insert, update or delete call has been made, it
     * returns null without executing anything and without clearing state.
     */
    public ResultSet access() throws SQLException{
        PreparedStatement preparedStatement = conn.prepareStatement(getQueryString());
        bindParams(preparedStatement);
        if(hasSelectStatement){
            clear(); 
            preparedStatement.closeOnCompletion();
            return preparedStatement.executeQuery();
        
        }else if(hasInsertStatement || hasUpdateStatement || hasDeleteStatement){
            preparedStatement.executeUpdate();
            preparedStatement.close();
            clear(); 
            return null;
        }else{
            return null;
        }
    }



    /**
     * Example: after selectTable("users"), select(new String[]{"id"}) and where("age", ">= 18")
     * this returns "SELECT `ID` FROM <dbName>.users  WHERE (`AGE` >= ?)". The update branch leaves
     * out tableName because update writes the table into query itself. A delete falls to the last
     * branch and gives "DELETE FROM table WHERE ...".
     */
    public String getQueryString(){
        if(this.hasInsertStatement){
            return this.query + " " + this.tableName + " " + this.insertClause;
        }else if(this.hasUpdateStatement){
            return this.query  + " " + this.whereClause;
        }else{
            // The order branch also appends groupClause, which is an empty string when groupBy was
            // not called.
            if(this.hasOrderClause){
                return this.query + " FROM " + this.tableName + " " + this.whereClause + " "
                + this.groupClause + " " + this.orderClause;
            }else if(this.hasGroupClause){
                return this.query + " FROM " + this.tableName + " " + this.whereClause + " "
                + this.groupClause;
            }else {
                return this.query + " FROM " + this.tableName + " " + this.whereClause;
            }
        }
    }

    public void selectTable(String name){
        // Prefixes the name with dbName from Database, whereas select(tablename, params) stores
        // the name it is given without a prefix.
        this.tableName = dbName + "." + name;
    }

    // A value starting with a comparison operator and a space (e.g. "<= 5") uses that operator instead of "="
    public void where(String key, String value){
        String tempWhereStr = "";
        if(value.startsWith("<= ")){
            value = value.replace("<=", "").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` <= ?";
        }else if(value.startsWith(">= ")){
            value = value.replace(">=","").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` >= ?";
        }else if(value.startsWith("< ")){
            value = value.replace("<","").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` < ?";
        }else if(value.startsWith("> ")){
            value = value.replace(">","").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` > ?";
        }else{
            tempWhereStr += "`"+key.toUpperCase()+"` = ?";
        }
        // The operator is stripped before binding, so "<= 5" binds "5" against "`KEY` <= ?".
        // Column names are upper-cased and backquoted, and the value never enters the SQL text.
        this.whereParams.add(value);
        // Successive calls join with AND: where("a","1") then where("b","> 2") gives " WHERE (`A`
        // = ?) AND (`B` > ?)".
        if(this.hasWhereClause){
            this.whereClause += " AND ("+ tempWhereStr +")";
            
        }else{
            this.whereClause = " WHERE (" + tempWhereStr + ")";
            this.hasWhereClause = true;
        }
    }

    public void where(Map<String, String> data){
        where(data, "AND");
    }

    /**
     * Same operator handling as where, but the condition joins earlier ones with OR and adds no
     * parentheses around them, so SQL's AND-before-OR precedence applies to the combined clause.
     */
    public void or_where(String key, String value){
        String tempWhereStr = "";
        if(value.startsWith("<= ")){
            value = value.replace("<=", "").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` <= ?";
        }else if(value.startsWith(">= ")){
            value = value.replace(">=","").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` >= ?";
        }else if(value.startsWith("< ")){
            value = value.replace("<","").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` < ?";
        }else if(value.startsWith("> ")){
            value = value.replace(">","").trim();
            tempWhereStr += "`"+key.toUpperCase()+"` > ?";
        }else{
            tempWhereStr += "`"+key.toUpperCase()+"` = ?";
        }
        this.whereParams.add(value);
        if(this.hasWhereClause){
            this.whereClause += " OR ("+ tempWhereStr +")";
            
        }else{
            this.whereClause = " WHERE (" + tempWhereStr + ")";
            this.hasWhereClause = true;
        }
    }

    /**
     * All entries go inside one parenthesised group joined by separator, and the group is ANDed to
     * any earlier conditions. Placeholders and whereParams are filled in the same loop, so both
     * follow the map's iteration order.
     */
    public void where(Map<String, String> data, String separator){
        String whereString = "";
        if(this.hasWhereClause){
            whereString = " AND (";  
        }else{
            whereString = " WHERE (";
        }
        for (Map.Entry<String, String> entry : data.entrySet()){
            String value = entry.getValue();
            if(value.startsWith("<= ")){
                value = value.replace("<=", "").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` <= ? "+separator.toUpperCase()+" ";
            }else if(value.startsWith(">= ")){
                value = value.replace(">=","").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` >= ? "+separator.toUpperCase()+" ";
            }else if(value.startsWith("< ")){
                value = value.replace("<","").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` < ? "+separator.toUpperCase()+" ";
            }else if(value.startsWith("> ")){
                value = value.replace(">","").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` > ? "+separator.toUpperCase()+" ";
            }else{
                whereString += "`" + entry.getKey().toUpperCase()+"` = ? "+separator.toUpperCase()+" ";
            }
            this.whereParams.add(value);
        }
        // Removes the separator after the last entry. Example: {a:"1", b:"< 3"} with "or" gives "
        // WHERE (`A` = ? OR `B` < ? )".
        whereString = whereString.replaceAll(" "+separator.toUpperCase()+" $", " ");

        if(this.hasWhereClause){
            this.whereClause += whereString+")";
            
        }else{
            this.whereClause = whereString + ")";
            this.hasWhereClause = true;
        }
        
    }

    /**
     * Same as the map form of where, except the group joins earlier conditions with OR.
     */
    public void or_where(Map<String, String> data, String separator){
        String whereString = "";
        if(this.hasWhereClause){
            whereString = " OR (";
        }else{
            whereString = " WHERE (";
        }
        for (Map.Entry<String, String> entry : data.entrySet()){
            String value = entry.getValue();
            if(value.startsWith("<= ")){
                value = value.replace("<=", "").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` <= ? "+separator.toUpperCase()+" ";
            }else if(value.startsWith(">= ")){
                value = value.replace(">=","").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` >= ? "+separator.toUpperCase()+" ";
            }else if(value.startsWith("< ")){
                value = value.replace("<","").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` < ? "+separator.toUpperCase()+" ";
            }else if(value.startsWith("> ")){
                value = value.replace(">","").trim();
                whereString += "`"+entry.getKey().toUpperCase()+"` > ? "+separator.toUpperCase()+" ";
            }else{
                whereString += "`" + entry.getKey().toUpperCase()+"` = ? "+separator.toUpperCase()+" ";
            }
            this.whereParams.add(value);
        }
        whereString = whereString.replaceAll(" "+separator.toUpperCase()+" $", " ");

        if(this.hasWhereClause){
            this.whereClause += whereString+")";
            
        }else{
            this.whereClause = whereString + ")";
            this.hasWhereClause = true;
        }
    }

    public void where_like(String key, String value){
        // The value is bound exactly as given, so any % or _ wildcards must already be in it.
        this.whereParams.add(value);
        if(this.hasWhereClause){
            this.whereClause += " AND (`" + key.toUpperCase() +"` LIKE ?)";
        }else{
            this.whereClause = " WHERE (`" + key.toUpperCase() +"` LIKE ?)";
            this.hasWhereClause = true;
        }
    }

    public void or_where_like(String key, String value){
        this.whereParams.add(value);
        if(this.hasWhereClause){
            this.whereClause += " OR (`" + key.toUpperCase() +"` LIKE ?)";
        }else{
            this.whereClause = " WHERE (`" + key.toUpperCase() +"` LIKE ?)";
            this.hasWhereClause = true;
        }
    }

    /**
     * Example: {"dept","role"} gives "GROUP BY `DEPT`, `ROLE` ". A second call replaces the clause
     * instead of extending it.
     */
    public void groupBy(String[] data){
        this.hasGroupClause = true;
        this.groupClause = "GROUP BY ";
        for(String item : data){
            this.groupClause += "`"+item.toUpperCase()+"`, ";
        }
        this.groupClause = this.groupClause.replaceAll(", $", " ");
    }

    /**
     * Same shape as groupBy: {"name"} gives "ORDER BY `NAME` ", and a second call replaces the
     * clause.
     */
    public void orderBy(String[] data){
        this.hasOrderClause = true;
        this.orderClause = "ORDER BY ";
        for (String item : data) {
            this.orderClause += "`"+item.toUpperCase()+"`, ";
        }
        this.orderClause = this.orderClause.replaceAll(", $", " ");

        
    }

    /**
     * Items are upper-cased and backquoted; a "*" is appended bare and stops the loop. Example:
     * {"id","name"} gives "SELECT `ID`, `NAME`". This replaces any query set earlier by
     * select_count, select_max or select_min.
     */
    public void select(String[] params){
        String qry = "SELECT ";
        for (String param : params) {
            if("*".equals(param)){
                qry += param;
                break; 
            }
            qry += "`" + param.toUpperCase() + "`, " ;
        }
        qry = qry.replaceAll(", $", "");
        this.query = qry;
        this.hasSelectStatement = true; 

    }

    public void select_distinct(String[] params){
        String qry = "SELECT DISTINCT ";
        for (String param : params) {
            if("*".equals(param)){
                qry += param;
                break;
            }
                qry += "`" + param.toUpperCase() + "`, ";
        }
        qry = qry.replaceAll(", $", "");
        this.query = qry;
        this.hasSelectStatement = true;

    }

    public void select(String tablename, String[] params){
        this.tableName = tablename;
        this.hasTableName = true;
        select(params);
    }

    /**
     * The column name is used as given, without upper-casing; "*" becomes COUNT('').
     */
    public void select_count(String params){
        if("*".equals(params)){
            this.query = "SELECT COUNT('') ";
        }else{
            this.query = "SELECT COUNT(`" +  params + "`) ";
        }
        this.hasSelectStatement = true;
    }

    public void select_max(String params){
        if("*".equals(params)){
            this.query = "SELECT MAX('')";
        }else{
            this.query = "SELECT MAX(`" + params+ "`)";
        }
        this.hasSelectStatement = true;
    }

    public void select_min(String params){
        if("*".equals(params)){
            this.query = "SELECT MIN('')";
        }else{
            this.query = "SELECT MIN(`" + params + "`)";
        }
        this.hasSelectStatement = true;
    }

    /**
     * Columns and placeholders come from one pass over the map, so their order matches
     * valueParams. Example: {name:"x", age:"3"} iterated in that order gives "(`NAME`, `AGE`)
     * VALUES (?, ?)", and getQueryString adds "INSERT INTO" and the table in front.
     */
    public void insert(Map<String, String> data){
        this.query = "INSERT INTO";
        String qry = "(";
        String valuesString = " VALUES (";
        for (Map.Entry<String, String> entry : data.entrySet()){
            qry += "`" + entry.getKey().toUpperCase() + "`, ";
            valuesString += "?, ";
            this.valueParams.add(entry.getValue());
        }
        qry = qry.replaceAll(", $", ")");
        valuesString = valuesString.replaceAll(", $", "");

        valuesString += ")";
        qry += valuesString;
        this.insertClause = qry;
        this.hasInsertStatement = true;
    }

    public void insert(String tablename, Map<String, String> params){
        // Goes through selectTable, so the table name gets the dbName prefix.
        selectTable(tablename);
        this.hasTableName = true;
        insert(params);
    }

    /**
     * The table goes straight into query, backquoted and without the dbName prefix. SET values go
     * to valueParams and where calls may add conditions afterwards; with none, the default WHERE 1
     * updates every row.
     */
    public void update(String tablename, Map<String, String> data){
        String qry = "UPDATE `"+tablename+"` SET ";
        for (Map.Entry<String, String> entry : data.entrySet()){
            qry += "`" + entry.getKey().toUpperCase() +"` = ?, " ;
            this.valueParams.add(entry.getValue());
        }
        qry = qry.replaceAll(", $", "");
        this.query = qry;
        this.hasUpdateStatement = true;
    }

    /**
     * Relies on a table already being set and on where calls for its conditions; getQueryString
     * produces "DELETE FROM table WHERE ...".
     */
    public void delete(){
        this.hasDeleteStatement = true;
        this.query = "DELETE";
    }


}
