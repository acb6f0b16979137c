/*
 * Runs a SQL update statement through a JdbcTemplate built on the given data source and discards
 * the affected row count.
 */
package com.sylanix.rdp.common.service;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按SQL更新数据
 */
public class UpdateDataService {
	private JdbcTemplate jdbcTemplate;

	public UpdateDataService(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void updateDataBySql(String sql) {
		jdbcTemplate.update(sql);
	}
}
