/*
 * Serves db1.type "postgresql" by reusing the HighGo 4.5 helper unchanged. The settings and
 * database id are passed straight to it.
 */
package cn.alvarex.jdsmsserver.web;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * db1.type "postgresql": HighGo 4.5 speaks the PostgreSQL dialect (serial ids, "limit n offset m"),
 * so its helper serves PostgreSQL as it is.
 */
public class DbHelperForPOSTGRESQL extends DbHelperForHIGHGO45 {

	public DbHelperForPOSTGRESQL(PropertiesConfiguration props, String dbid) {
		super(props, dbid);
	}
}
