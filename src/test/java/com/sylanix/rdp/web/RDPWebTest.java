/*
 * Boots the web application once per class in embedded Jetty and checks row ordering through HTTP
 * requests to the report page. The webapp's Spring startup fills RDPContext, so every database
 * helper works only after start(). Each test reruns schema.sql, sends move requests, then reads
 * the sort values back. The expected values assume rows 1 to 4 start at 10, 20, 30 and 40.
 */
package com.sylanix.rdp.web;

import static org.junit.Assert.assertEquals;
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
		// Port 0 lets Jetty pick a free port, which is read back from the first connector below.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// The test classpath loads first, so the tests read the same RDPContext static that the
		// webapp's Spring sets.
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

	private static JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource());
	}

	//Wabacus浏览器脚本传来的行参数：ID与sort列
	private static String row(int id, int sort) {
		// The separator tokens are used as they stand; row(2, 20) carries ID 2 and sort 20.
		return "ID_ROTAREPES_EULAVEMAN_GNIVAS_" + id + "_ROTAREPES_ATADLOC_GNIVAS_sort_ROTAREPES_EULAVEMAN_GNIVAS_" + sort;
	}

	//向报表发送一次排序请求，more为ROWORDERVALUE、DESTROWPARAMS、ROWORDERDIRECT等参数
	private static String move(String report, String type, String row, String... more) throws Exception {
		// move("itemList", "top", ...) starts with &itemList_ROWORDERTYPE=top, and an extra
		// ROWORDERVALUE=7 becomes &itemList_ROWORDERVALUE=7.
		String params = "&" + report + "_ROWORDERTYPE=" + type + "&" + report + "_ROWORDERPARAMS=" + row;
		for(String param : more) {
			params += "&" + report + "_" + param;
		}
		return get(params);
	}

	private static int count(String where) {
		return jdbc().queryForObject("SELECT COUNT(*) FROM T_ITEM WHERE " + where, Integer.class);
	}

	//按ID列出各行的sort
	private static String sorts() {
		// The list is positional by ID: in 10,7,30,40 the second entry is row 2's sort.
		return String.join(",", jdbc().queryForList("SELECT sort FROM T_ITEM ORDER BY ID", String.class));
	}

	@Test
	public void pageListsRowsInSortOrder() throws Exception {
		// Cherry gets the lowest sort so it comes first; (?s) lets . match across line breaks.
		jdbc().update("UPDATE T_ITEM SET sort=0 WHERE ID=3");
		//升序报表，然后倒序报表
		assertTrue(get("").matches("(?s).*Cherry.*Apple.*Banana.*Date.*Date.*Banana.*Apple.*Cherry.*"));
	}

	@Test
	public void connectionJoinsSpringTransactionElseOpensOwn() throws Exception {
		AbsDataSource wabacusDs = Config.getInstance().getDataSource("ds_rdp");
		DataSource ds = dataSource();
		new TransactionTemplate(new DataSourceTransactionManager(ds)).execute(status -> {
			// Inside a Spring transaction, the Wabacus data source must return the connection
			// Spring has bound to the thread.
			assertSame(DataSourceUtils.getConnection(ds), wabacusDs.getConnection());
			return null;
		});
		try(Connection conn = wabacusDs.getConnection()) {
			assertFalse(conn.isClosed());
		}
	}

	@Test
	public void inputboxStoresTypedValueAndShowsIt() throws Exception {
		String page = move("itemList", "inputbox", row(2, 20), "ROWORDERVALUE=7");
		// Row 2 stores the typed 7, while the page shows 7 and the callback still reports the old
		// 20.
		assertEquals("10,7,30,40", sorts());
		assertTrue(page.contains("value=\"7\" onblur="));
		assertTrue(page.contains("sortCommCallBack({\"ID\":\"2\",\"sort\":\"20\"})"));
		assertEquals(1, count("ID=2 AND UPDATE_TIME>'2020-01-01'"));
	}

	@Test
	public void topPutsRowFirst() throws Exception {
		move("itemList", "top", row(3, 30));
		// Row 3 takes 0, below all the others, and each other row rises by one.
		assertEquals("11,21,0,41", sorts());
	}

	@Test
	public void arrowSwapsRowWithNeighbour() throws Exception {
		move("itemList", "arrow", row(1, 10), "DESTROWPARAMS=" + row(2, 20), "ROWORDERDIRECT=false");
		assertEquals("20,10,30,40", sorts());
	}

	@Test
	public void dragPutsRowAtTargetAndShiftsTheRest() throws Exception {
		move("itemList", "drag", row(4, 40), "DESTROWPARAMS=" + row(2, 20), "ROWORDERDIRECT=true");
		// Row 4 takes target row 2's value of 20; rows 2 and 3 shift up to 21 and 31, and row 1
		// keeps 10.
		assertEquals("10,21,31,20", sorts());
	}

	@Test
	public void ascendingEdgeCases() throws Exception {
		//表中没有UPDATE_TIME值时不写入
		jdbc().update("UPDATE T_ITEM SET UPDATE_TIME=NULL");
		//目标行排序值为-1：移到最前
		move("itemList", "drag", row(3, 30), "DESTROWPARAMS=" + row(1, -1), "ROWORDERDIRECT=true");
		// With a target of -1, row 3 takes 0 and the other rows rise by one.
		assertEquals("11,21,0,41", sorts());
		//排序值相同：仍交换位置
		jdbc().update("UPDATE T_ITEM SET sort=21 WHERE ID=4");
		move("itemList", "arrow", row(4, 21), "DESTROWPARAMS=" + row(2, 21), "ROWORDERDIRECT=true");
		// With both rows tied at 21, row 2 rises to 22, so row 4 comes first.
		assertEquals("11,22,0,21", sorts());
		//没有目标行：不变
		move("itemList", "arrow", row(1, 11), "ROWORDERDIRECT=true");
		assertEquals("11,22,0,21", sorts());
		//输入框为空：存0
		move("itemList", "inputbox", row(4, 21), "ROWORDERVALUE=");
		assertEquals("11,22,0,0", sorts());
		assertEquals(0, count("UPDATE_TIME IS NOT NULL"));
	}

	@Test
	public void descendingListPutsRowAboveByHigherValue() throws Exception {
		// In the descending list, top gives row 1 one more than the highest value: 41.
		move("itemDescList", "top", row(1, 10));
		assertEquals("41,20,30,40", sorts());
		move("itemDescList", "drag", row(2, 20), "DESTROWPARAMS=" + row(4, 40), "ROWORDERDIRECT=true");
		// Row 2 takes the target's 40 plus one, and row 1, already at 41, rises to 42.
		assertEquals("42,41,30,40", sorts());
		move("itemDescList", "drag", row(3, 30), "DESTROWPARAMS=" + row(1, -1), "ROWORDERDIRECT=true");
		assertEquals("42,41,43,40", sorts());
		jdbc().update("UPDATE T_ITEM SET sort=41 WHERE ID=4");
		// With rows 4 and 2 tied at 41, row 4 rises to 42 and rows 1 and 3 shift up to 43 and 44.
		move("itemDescList", "arrow", row(4, 41), "DESTROWPARAMS=" + row(2, 41), "ROWORDERDIRECT=true");
		assertEquals("43,41,44,42", sorts());
	}

	@Test
	public void databaseErrorInMoveIsReported() throws Exception {
		//另一事务锁住Apple行，排序更新等待超时
		try(Connection conn = dataSource().getConnection()) {
			// With autocommit off, row 1's update stays uncommitted and locked while this
			// connection is open.
			conn.setAutoCommit(false);
			conn.createStatement().executeUpdate("UPDATE T_ITEM SET sort=10 WHERE ID=1");
			//Wabacus浏览器脚本以ajax发送排序请求
			String ajax = "&WX_ISAJAXLOAD=true&refreshComponentGuid=itemPage_guid_itemList";
			// The ajax flags ride on the row value, so they are sent without the report prefix; a
			// failed move answers statecode:-1.
			assertTrue(move("itemList", "drag", row(1, 10) + ajax, "DESTROWPARAMS=" + row(3, 30)).contains("statecode:-1"));
			assertTrue(move("itemList", "arrow", row(1, 10) + ajax, "DESTROWPARAMS=" + row(2, 20)).contains("statecode:-1"));
			// Top on row 2 still fails because top also shifts the locked row 1.
			assertTrue(move("itemList", "top", row(2, 20) + ajax).contains("statecode:-1"));
		}
	}
}
