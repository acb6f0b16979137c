package com.sylanix.rdp.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sylanix.rdp.common.context.RDPContext;
import com.wabacus.config.Config;
import com.wabacus.config.database.datasource.AbsDataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 在Jetty中启动本应用（Spring + Wabacus），经ShowReport.wx测试报表
 */
public class RDPWebTest {
	private static Server server;
	private static String pageUrl;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		pageUrl = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/ShowReport.wx?PAGEID=itemPage";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void resetData() {
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource());
	}

	private static DataSource dataSource() {
		return (DataSource)RDPContext.getContext().getBean("dataSource");
	}

	private static String get(String params) throws Exception {
		try(InputStream in = new URL(pageUrl + params).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void pageListsRowsInSortOrder() throws Exception {
		new JdbcTemplate(dataSource()).update("UPDATE T_ITEM SET sort=0 WHERE ID=3");
		assertTrue(get("").matches("(?s).*Cherry.*Apple.*Banana.*Date.*"));
	}

	@Test
	public void connectionJoinsSpringTransactionElseOpensOwn() throws Exception {
		AbsDataSource wabacusDs = Config.getInstance().getDataSource("ds_rdp");
		DataSource ds = dataSource();
		new TransactionTemplate(new DataSourceTransactionManager(ds)).execute(status -> {
			assertSame(DataSourceUtils.getConnection(ds), wabacusDs.getConnection());
			return null;
		});
		try(Connection conn = wabacusDs.getConnection()) {
			assertFalse(conn.isClosed());
		}
	}
}
