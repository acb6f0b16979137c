/*
 * Runs a SQL query through a JdbcTemplate built on the given data source and returns the first row
 * as column labels mapped to string values.
 */
package com.sylanix.rdp.common.service;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按SQL查询数据
 */
public class QueryDataService {
	private JdbcTemplate jdbcTemplate;

	public QueryDataService(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	//查询首行数据，列名对应文本值
	public Map<String, String> queryRowDataBySql(String sql) {
		return jdbcTemplate.query(sql, rs -> {
			Map<String, String> row = new HashMap<String, String>();
			// Only the first row is read; if there are no rows, the map comes back empty.
			if(rs.next()) {
				ResultSetMetaData meta = rs.getMetaData();
				for(int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getString(i));
				}
			}
			return row;
		});
	}
}
