/*
 * Serves db1.type "mysql" by reusing the MySQL 8 helper unchanged. The settings and database id
 * are passed straight to it.
 */
package cn.alvarex.jdsmsserver.web;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * db1.type "mysql": the SQL of MySQL 8 serves the older servers too; only the driver and URL that
 * the data source page writes differ.
 */
public class DbHelperForMYSQL extends DbHelperForMYSQL8 {

    public DbHelperForMYSQL(PropertiesConfiguration props, String dbid) {
        super(props, dbid);
    }
}
