package com.sap.b1.sld.catalina.session.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Holds process-wide connection settings; database type and schema are resolved from the first URL
 * seen and then shared by every caller.
 */
public class ConnectionManager {
    private static final Log logger = LogFactory.getLog(ConnectionManager.class);
    
    public static final String PROP_DRIVERCLASSNAME = "driverClassName";
    public static final String PROP_PASSWORD = "password";
    public static final String PROP_URL = "url";
    public static final String PROP_USERNAME = "username";
    
    private static Context ctx = null;
    
    // HANA, MSSQL
    private static DBMServerType dbType;
    private static String targetSchema;
    private static Properties dbProperties = new Properties();
    
    /**
     * Replaces the whole property set; passing null turns off the direct DriverManager path.
     */
    public static void setConnectionProperties(Properties properties){
        dbProperties = properties;
    }
    
    public static Connection getConnection(){
        Connection conn = null;
        
        // A direct connection is tried only when all four properties are present; otherwise only
        // the JNDI path below can supply one.
        if(dbProperties != null
                && dbProperties.getProperty(PROP_DRIVERCLASSNAME) != null
                && dbProperties.getProperty(PROP_URL) != null
                && dbProperties.getProperty(PROP_USERNAME) != null
                && dbProperties.getProperty(PROP_PASSWORD) != null){
            try{
                Class.forName(dbProperties.getProperty(PROP_DRIVERCLASSNAME));
                String jdbcUrl = dbProperties.getProperty(PROP_URL);
                conn = DriverManager.getConnection(
                        dbProperties.getProperty(PROP_URL),
                        dbProperties.getProperty(PROP_USERNAME),
                        dbProperties.getProperty(PROP_PASSWORD));
                // Parsed once per process, so a later URL for another database does not change the
                // type or schema.
                if(dbType == null){
                    parseDBMetadata(jdbcUrl);
                }
            }catch(Exception e){
                logger.error(e.getMessage(), e);
                // Any failure here, including an unknown URL prefix thrown while parsing, returns
                // null without trying JNDI.
                return null;
            }
        }
        
        // A set context takes precedence: its result is returned, null included.
        if(ctx != null){
            conn = getConnectionByJDNI();
        }
        
        return conn;
    }
    
    /**
     * Schema is resolved only for HANA URLs, in the order URL, system property, environment
     * variable, then "SLDDATA".
     */
    private static void parseDBMetadata(String jdbcUrl){
        dbType = JDBCUtils.getDBMServerTypeByJDBCUrl(jdbcUrl);
        if(jdbcUrl.startsWith("jdbc:sap://")){
            targetSchema = JDBCUtils.getDBNameFromJDBCUrl(jdbcUrl);
            if(targetSchema == null){
                targetSchema = System.getProperty("com_sap_b1_sld_schema");
                if(targetSchema == null){
                    targetSchema = System.getenv("com_sap_b1_sld_schema");
                }
            }
            if(targetSchema == null){
                logger.warn("Can't get SLD schema from JDBC URL and System property, use default one: SLDDATA");
                targetSchema = "SLDDATA";
            }
        }
    }
    
    /**
     * Failures are only logged, leaving the type unset.
     */
    private static void parseDBMetadata(Connection conn){
        try{
            String jdbcUrl = conn.getMetaData().getURL();
            parseDBMetadata(jdbcUrl);
        }catch(Exception e){
            logger.error("Error on retrieving JDBC URL from Connection", e);
        }
    }
    
    /**
     * Quoting the name keeps its case in SET SCHEMA; MSSQL needs no schema switch.
     */
    private static void setDefaultSchema(Connection conn){
        if(dbType == null){
            parseDBMetadata(conn);
        }
        if(dbType == DBMServerType.MSSQL){
            logger.debug("No need to set target schema for MSSQL");
            return;
        }
        Statement stmt = null;
        try{
            stmt = conn.createStatement();
            stmt.execute("SET SCHEMA \"" + targetSchema + "\"");
        }catch(Exception e){
            logger.error(e.getMessage(), e);
        }
    }
    
    private static Connection getConnectionByJDNI(){
        logger.debug("Retrieve DB connection from JNDI");
        try{
            DataSource ds = (DataSource)ctx.lookup("java:comp/env/sld");
            return ds.getConnection();
        }catch(NamingException e){
            logger.error("Error on retrieving datasource via JDNI lookup", e);
        }catch(SQLException e){
            logger.error("Error on retrieving DB connection from data source", e);
        }
        
        return null;
    }
    
    public static void setInitialContext(Context context){
        ctx = context;
    }
    
}
