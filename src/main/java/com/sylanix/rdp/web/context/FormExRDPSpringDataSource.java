/*
 * Supplies Wabacus with the JDBC connection held by the Spring "sqlSession" bean, so Wabacus
 * statements share the MyBatis connection and its transaction. The "dataSource" bean is looked up
 * once at construction, while the session is looked up on each getConnection call; if the
 * session's connection is already closed, a connection is taken from the data source through
 * Spring's DataSourceUtils instead.
 */
package com.sylanix.rdp.web.context;

import com.sylanix.rdp.common.context.RDPContext;
import com.wabacus.config.database.datasource.AbsDataSource;
import com.wabacus.exception.WabacusRuntimeException;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * RDP Spring 事务管理扩展， 使Wabacus事务与本机spring事务由mybatis同一和spring机制进行管理
 */
@Transactional
public class FormExRDPSpringDataSource extends AbsDataSource {
    private static Logger logger = Logger.getLogger(FormExRDPSpringDataSource.class);
    private DataSource ds;
    
    public FormExRDPSpringDataSource() {
    	ds =  (DataSource)RDPContext.getContext().getBean("dataSource");
    }
    
    @Override
    public Connection getConnection() {
        try {
        	logger.debug("从数据源"+getName()+"获取数据库连接");
        	SqlSession sqlSession = (SqlSession)RDPContext.getContext().getBean("sqlSession");
        	Connection conn = sqlSession.getConnection();
        	if(conn.isClosed()) {
        		// DataSourceUtils returns the connection bound to the current Spring transaction
        		// if there is one, otherwise a new one.
        		conn = DataSourceUtils.doGetConnection(ds);
        		logger.error("wabacus 事务启动失败，请检查spring配置");
        	}
            return conn;
        } catch (Exception e) {
            throw new WabacusRuntimeException("获取" + getName() + "数据源的数据库连接失败", e);
        }
    }

    @Override
    public DataSource getDataSource() {
    	return ds;
    }
}
