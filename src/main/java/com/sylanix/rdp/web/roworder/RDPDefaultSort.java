/*
 * Saves row-order changes from Wabacus list reports made by drag, arrow, typed value or
 * move-to-top. Each store method scans the report's columns flagged as row-order values: the one
 * whose name contains "sort" is the sort column, and its trimmed valuealign, less any trailing
 * ".desc" that marks descending order, names the table; any other flagged column is the row key.
 * Sort values are then rewritten with UPDATE statements, bulk shifts through UpdateDataService and
 * single rows through JdbcTemplate with the key bound. On success each method queues the client
 * callback sortCommCallBack with the source row as JSON.
 */
package com.sylanix.rdp.web.roworder;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.QueryDataService;
import com.sylanix.rdp.common.service.UpdateDataService;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.config.component.application.report.ColBean;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.exception.WabacusRuntimeException;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.commoninterface.IListReportRoworderPersistence;
import com.wabacus.system.component.application.report.abstractreport.AbsListReportType;
import com.wabacus.system.component.application.report.abstractreport.configbean.AbsListReportColBean;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class RDPDefaultSort implements IListReportRoworderPersistence {

	//按行号更新单行数据，行号以参数绑定
	private static void updateRowBySql(String sql, String rowNo) {
		// The "dataSource" bean is looked up on every call, and rowNo is bound as the only
		// parameter, so the SQL must contain exactly one placeholder.
		DataSource ds = (DataSource)RDPContext.getContext().getBean("dataSource");
		new JdbcTemplate(ds).update(sql, rowNo);
	}

	//Wabacus传给排序类的列，即rowordervalue="true"的列
	private static boolean isRoworder(ColBean colBean) {
		AbsListReportColBean alrcbean = (AbsListReportColBean)colBean.getExtendConfigDataForReportType(AbsListReportType.KEY);
		// Returns false for columns that carry no list-report configuration.
		return alrcbean != null && alrcbean.isRoworderValue();
	}

	@Override
	public String loadRoworder(Map<String, String> mColValuesInRow) {
		// Reads the fixed key "sort", whatever name the configured sort column has.
		return mColValuesInRow.get("sort");
	}

	@Override
	public void storeRoworderByDrag(ReportRequest rrequest, ReportBean rbean,
			Map<String, String> mColValuesInRow,
			Map<String, String> mColValuesInDestRow, boolean direct) {
		try {
			String tableName = "";
			String colNoName = "";
			//排序表
			//默认SORT_ORDER
			String colSortName = "SORT_ORDER";
			
    		// Set only when the table name ends in ".desc"; it selects the descending branches
    		// below.
    		boolean isDesc = false;
    		
			List<ColBean>  lisCol = rbean.getDbean().getLstCols();
			// If several flagged columns match, the last one wins; with no sort column, tableName
			// stays empty and SORT_ORDER is used, and with no other flagged column the key lookup
			// uses the empty name.
			for(ColBean colBean : lisCol)
			{
				if(isRoworder(colBean))
				{
					String colName = colBean.getColumn();
					if(colName.toLowerCase().contains("sort"))
					{
						colSortName = colName;
						tableName = colBean.getValuealign().trim();
			    		if(tableName.toLowerCase().endsWith(".desc")){
			    			// Example: "T_MENU.desc" has 11 characters, so substring(0, 6) leaves
			    			// "T_MENU".
			    			tableName = tableName.substring(0, tableName.length()-5);
			    			isDesc   = true;
			    		}
					}
					else {
						colNoName = colName;
					}
				}
			}
			
			//行号
			String no=mColValuesInRow.get(colNoName);
			//目标行的排序字段
			String destOrderline = mColValuesInDestRow.get(colSortName);
			//转int
			int idestOrderline = 0;
			try{
				// Parsing as a double accepts values such as "3.0", and the cast truncates, so
				// "2.7" becomes 2. A null value throws NullPointerException, which is not caught
				// here and ends in the outer wrapper.
				idestOrderline = (int)Double.parseDouble(destOrderline);
			}
			catch(NumberFormatException e)
			{
				idestOrderline = 0;
			}
			
			QueryDataService queryService = (QueryDataService)RDPContext.getContext().getBean("QueryDataService");
			String updateTimeSQL = "";
			try
			{
				//获取更新时间的更新字句
				String sqlUpdateTime ="SELECT MAX(UPDATE_TIME) UPDATE_TIME FROM "+tableName+" WHERE 1=1";
	    		Map<String, String> mapUpdateTime = queryService.queryRowDataBySql(sqlUpdateTime);
	    		// The UPDATE_TIME clause is added only when the table already holds a non-empty
	    		// maximum UPDATE_TIME; any failure of this query leaves the clause empty and the
	    		// move still goes ahead.
	    		if(StringUtil.isNotEmpty(mapUpdateTime.get("UPDATE_TIME")))
	    		{
	    			updateTimeSQL = ", UPDATE_TIME='"+StringUtil.getNowTime()+"' ";
	    		}
			}
    		catch(Exception e)
    		{
    			
    		}
			//更新
			UpdateDataService updateService = (UpdateDataService)RDPContext.getContext().getBean("UpdateDataService");
			// A target sort value of -1 means the row moves to an end of the list instead of next
			// to another row.
			if(-1==idestOrderline)
			{
				//移动到排序最前或最后
				String strUpdateSQL = "";
				//更新前的最大排序
	    		if(isDesc){
	    			String sqlMaxOrder ="SELECT MAX("+colSortName+") MAX_ORDER FROM "+tableName+" WHERE 1=1";
		    		Map<String, String> maxOrder = queryService.queryRowDataBySql(sqlMaxOrder);
		    		// The row gets one more than the current maximum; example: maximum 7 gives 8.
		    		int nMaxOrder = StringUtil.toInt(maxOrder.get("MAX_ORDER"),1);
		    		nMaxOrder++;
		    		
		    		//移动到排序最后
		    		strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+nMaxOrder+updateTimeSQL+" WHERE "+colNoName+"=?";
					updateRowBySql(strUpdateSQL, no);
	    		} else {
	    			//将所有其他行向后顺延
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+colSortName+"+1"+updateTimeSQL+" WHERE 1=1";
					// All rows, the moved one included, are raised by one before the moved row is
					// set to 0, so with non-negative sort values it ends as the only row at 0.
					updateService.updateDataBySql(strUpdateSQL);
					//移动到排序最前
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+" = 0"+updateTimeSQL+" WHERE "+colNoName+"=?";
					updateRowBySql(strUpdateSQL, no);
	    		}
			}
			else
			{
				//正常移动
				String strUpdateSQL = "";
				//将中间行向后顺延
				if(isDesc){
					// Descending: rows strictly above the target are raised, then the moved row
					// takes target+1, which the database evaluates. Example: target 5, rows at 6
					// and 7 become 7 and 8, and the moved row becomes 6, just above the target.
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+colSortName+"+1"+updateTimeSQL+" WHERE "+colSortName+">"+idestOrderline;
					updateService.updateDataBySql(strUpdateSQL);
					//移动
					//更新目标行及相关行数据
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+idestOrderline+"+1"+updateTimeSQL+" WHERE "+colNoName+"=?";
				} else {
					// Ascending: the target and all rows above it are raised, then the moved row
					// takes the target's old value. Example: target 5, rows at 5 and 6 become 6
					// and 7, and the moved row becomes 5.
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+colSortName+"+1"+updateTimeSQL+" WHERE "+colSortName+">="+idestOrderline;
					updateService.updateDataBySql(strUpdateSQL);
					//移动
					//更新目标行及相关行数据
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+idestOrderline+updateTimeSQL+" WHERE "+colNoName+"=?";
				}
				// Runs after the shift, so the moved row's new value overwrites any raise it
				// received there.
				updateRowBySql(strUpdateSQL, no);
				
				
			}
			
			//成功后回调
			
			String jDataStr = JSONUtil.getJSONStrFromBean(mColValuesInRow);
    		// Queued only after every update has succeeded; any exception skips it.
    		rrequest.getWResponse().addOnloadMethod("sortCommCallBack", jDataStr, true);
			
		}
		catch(Exception e)
		{
			throw new WabacusRuntimeException("拖动排序保存失败", e);
		}

	}

	@Override
	public void storeRoworderByArrow(ReportRequest rrequest, ReportBean rbean,
			Map<String, String> mColValuesInRow,
			Map<String, String> mColValuesInDestRow, boolean direct) {
		// Without a destination row nothing is updated and no callback is queued.
		try
		{
			//避免拖动时的响应
			if(null == mColValuesInDestRow) return;
			
			String tableName = "";
			String colNoName = "";
			//排序表
			//默认SORT_ORDER
    		boolean isDesc = false;
			String colSortName = "SORT_ORDER";
			List<ColBean>  lisCol = rbean.getDbean().getLstCols();
			for(ColBean colBean : lisCol)
			{
				if(isRoworder(colBean))
				{
					String colName = colBean.getColumn();
					if(colName.toLowerCase().contains("sort"))
					{
						colSortName = colName;
						tableName = colBean.getValuealign().trim();
			    		if(tableName.toLowerCase().endsWith(".desc")){
			    			tableName = tableName.substring(0, tableName.length()-5);
			    			isDesc   = true;
			    		}
					}
					else {
						colNoName = colName;
					}
				}
			}
			//行号
			String no=mColValuesInRow.get(colNoName);
			//排序值
			String orderline = mColValuesInRow.get(colSortName);
			int iOrderline = 0;
			try{
				// Same double parsing as for the destination value below; a null value throws
				// NullPointerException, which the outer catch wraps.
				iOrderline = (int)Double.parseDouble(orderline);
			}
			catch(NumberFormatException e)
			{
				iOrderline = 0;
			}
			//目标行的行号
			String destNo=mColValuesInDestRow.get(colNoName);
			//目标行的排序字段
			String destOrderline = mColValuesInDestRow.get(colSortName);
			//转int
			int idestOrderline = 0;
			try{
				idestOrderline = (int)Double.parseDouble(destOrderline);
			}
			catch(NumberFormatException e)
			{
				idestOrderline = 0;
			}
			
			// If either value is -1, the method returns with no update and no callback.
			if(-1==iOrderline||-1==idestOrderline)
			{
				//请选择数据库排序
				return;
			}
			else
			{
				String updateTimeSQL = "";
				try
				{
					//获取更新时间的更新字句
					String sqlUpdateTime ="SELECT MAX(UPDATE_TIME) UPDATE_TIME FROM "+tableName+" WHERE 1=1";
					
					QueryDataService queryService = (QueryDataService)RDPContext.getContext().getBean("QueryDataService");
		    		Map<String, String> mapUpdateTime = queryService.queryRowDataBySql(sqlUpdateTime);
		    		if(StringUtil.isNotEmpty(mapUpdateTime.get("UPDATE_TIME")))
		    		{
		    			updateTimeSQL = ", UPDATE_TIME='"+StringUtil.getNowTime()+"' ";
		    		}
				}
	    		catch(Exception e)
	    		{
	    			
	    		}
				//更新
				UpdateDataService updateService = (UpdateDataService)RDPContext.getContext().getBean("UpdateDataService");
				// Equal values: rows strictly above the shared value are raised, then one of the
				// two rows takes value+1. Example: both at 4, rows at 5 and 6 become 6 and 7, the
				// chosen row becomes 5, and the other stays at 4.
				if(iOrderline==idestOrderline)
				{
					//将中间行向后顺延
					String strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+colSortName+"+1"+updateTimeSQL+" WHERE "+colSortName+">"+iOrderline;
					updateService.updateDataBySql(strUpdateSQL);
					//移动
					//更新目标行及相关行数据
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+iOrderline+"+1"+updateTimeSQL+" WHERE "+colNoName+"=?";
					String rowNo;
					// Which row is raised depends on order and direction: descending picks the
					// moved row when direct is true and the target row otherwise; ascending does
					// the reverse.
					if(isDesc)
					{
						if(direct){
							//向上移动一格
							rowNo = no;
						} else {
							//向下移动一格
							rowNo = destNo;
						}
					}
					else
					{
						//普通的向上一格为大
						if(direct)
						{
							//向上
							rowNo = destNo;
						}
						else {
							//向下
							rowNo = no;
						}
					}
					updateRowBySql(strUpdateSQL, rowNo);
				}
				else
				{
					//更新目标行数据
					String strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+idestOrderline+updateTimeSQL+" WHERE "+colNoName+"=?";
					// Different values are swapped with two single-row updates. Example: moved row
					// at 3 and target at 8 become 8 and 3, and rows in between keep their values.
					updateRowBySql(strUpdateSQL, no);
					//更新相关行
					strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+iOrderline+updateTimeSQL+" WHERE "+colNoName+"=?";
					updateRowBySql(strUpdateSQL, destNo);
				}
			}
			
			//成功后回调
			String jDataStr = JSONUtil.getJSONStrFromBean(mColValuesInRow);
    		rrequest.getWResponse().addOnloadMethod("sortCommCallBack", jDataStr, true);
			
		}
		catch(Exception e)
		{
			throw new WabacusRuntimeException("箭头排序保存失败", e);
		}

	}

	@Override
	public void storeRoworderByInputbox(ReportRequest rrequest,
			ReportBean rbean, Map<String, String> mColValuesInRow,
			String newordervalue) {
		
		// Only NumberFormatException is caught here, and silently; any other exception reaches the
		// caller unwrapped and without a callback.
		try
		{
			String tableName = "";
			String colNoName = "";
			//排序表
			//默认SORT_ORDER
			String colSortName = "SORT_ORDER";
			List<ColBean>  lisCol = rbean.getDbean().getLstCols();
			for(ColBean colBean : lisCol)
			{
				if(isRoworder(colBean))
				{
					String colName = colBean.getColumn();
					if(colName.toLowerCase().contains("sort"))
					{
						colSortName = colName;
						tableName = colBean.getValuealign().trim();
			    		if(tableName.toLowerCase().endsWith(".desc")){
			    			// A trailing ".desc" is stripped, but order direction is not tracked,
			    			// since only the typed value is written.
			    			tableName = tableName.substring(0, tableName.length()-5);
			    		}
					}
					else {
						colNoName = colName;
					}
				}
			}
			//行号
			String no=mColValuesInRow.get(colNoName);
			
			if(StringUtil.isEmpty(newordervalue)){
				newordervalue = "0";
			}
			
			int inewordervalue = 0;
			try
			{
				// Integer.parseInt, unlike the double parsing elsewhere, rejects "3.0"; empty or
				// unparsable input is stored as 0.
				inewordervalue = Integer.parseInt(newordervalue);
			}
			catch(NumberFormatException e)
			{
				inewordervalue = 0;
			}
			
			String updateTimeSQL = "";
			try
			{
				//获取更新时间的更新字句
				String sqlUpdateTime ="SELECT MAX(UPDATE_TIME) UPDATE_TIME FROM "+tableName+" WHERE 1=1";
				QueryDataService queryService = (QueryDataService)RDPContext.getContext().getBean("QueryDataService");
	    		Map<String, String> mapUpdateTime = queryService.queryRowDataBySql(sqlUpdateTime);
	    		if(StringUtil.isNotEmpty(mapUpdateTime.get("UPDATE_TIME")))
	    		{
	    			updateTimeSQL = ", UPDATE_TIME='"+StringUtil.getNowTime()+"' ";
	    		}
			}
    		catch(Exception e)
    		{
    			
    		}
			String strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+inewordervalue+updateTimeSQL+" WHERE "+colNoName+"=?";
			// Only the edited row changes; other rows are not shifted, so two rows can share a
			// value.
			updateRowBySql(strUpdateSQL, no);
			//成功后回调
			String jDataStr = JSONUtil.getJSONStrFromBean(mColValuesInRow);
    		rrequest.getWResponse().addOnloadMethod("sortCommCallBack", jDataStr, true);
			
		}
		catch(NumberFormatException e)
		{
			
		}

	}

	@Override
	public void storeRoworderByTop(ReportRequest rrequest, ReportBean rbean,
			Map<String, String> mColValuesInRow) {
		try {
			String tableName = "";
			String colNoName = "";
    		//排序表
			//默认SORT_ORDER
			String colSortName = "SORT_ORDER";
			boolean isDesc = false;
			List<ColBean>  lisCol = rbean.getDbean().getLstCols();
			for(ColBean colBean : lisCol)
			{
				if(isRoworder(colBean))
				{
					String colName = colBean.getColumn();
					if(colName.toLowerCase().contains("sort"))
					{
						colSortName = colName;
						tableName = colBean.getValuealign().trim();
			    		if(tableName.toLowerCase().endsWith(".desc")){
			    			tableName = tableName.substring(0, tableName.length()-5);
			    			isDesc   = true;
			    		}
					}
					else {
						colNoName = colName;
					}
				}
			}
			//行号
			String no=mColValuesInRow.get(colNoName);
			String updateTimeSQL = "";
			// Fetched outside the try because the descending branch reuses it for the maximum
			// query.
			QueryDataService queryService = (QueryDataService)RDPContext.getContext().getBean("QueryDataService");
			try
			{
				//获取更新时间的更新字句
				String sqlUpdateTime ="SELECT MAX(UPDATE_TIME) UPDATE_TIME FROM "+tableName+" WHERE 1=1";
				Map<String, String> mapUpdateTime = queryService.queryRowDataBySql(sqlUpdateTime);
	    		if(StringUtil.isNotEmpty(mapUpdateTime.get("UPDATE_TIME")))
	    		{
	    			updateTimeSQL = ", UPDATE_TIME='"+StringUtil.getNowTime()+"' ";
	    		}
			}
    		catch(Exception e)
    		{
    			
    		}
			//更新
			UpdateDataService updateService = (UpdateDataService)RDPContext.getContext().getBean("UpdateDataService");
			//更新前的最大排序
    		if(isDesc)
    		{
    			String sqlMaxOrder ="SELECT MAX("+colSortName+") MAX_ORDER FROM "+tableName+" WHERE 1=1";
	    		Map<String, String> maxOrder = queryService.queryRowDataBySql(sqlMaxOrder);
	    		int nMaxOrder = StringUtil.toInt(maxOrder.get("MAX_ORDER"),1);
	    		// Same rule as the drag case: one more than the current maximum, so a maximum of 7
	    		// gives 8.
	    		nMaxOrder++;
	    		//移动到排序最后
	    		String strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+nMaxOrder+updateTimeSQL+" WHERE "+colNoName+"=?";
				updateRowBySql(strUpdateSQL, no);
    		} else {
    			//将其他行排序+1
				String strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+"="+colSortName+"+1"+updateTimeSQL+" WHERE 1=1";
				// Ascending: every row is raised by one, then this row is set to 0, the same two
				// steps as a drag to an end.
				updateService.updateDataBySql(strUpdateSQL);
    			//移动到排序第一
				strUpdateSQL = "UPDATE "+tableName+" SET "+colSortName+" = 0"+updateTimeSQL+" WHERE "+colNoName+"=?";
				updateRowBySql(strUpdateSQL, no);
    		}
			
			//成功后回调
			String jDataStr = JSONUtil.getJSONStrFromBean(mColValuesInRow);
    		rrequest.getWResponse().addOnloadMethod("sortCommCallBack", jDataStr, true);
		}
		catch(Exception e)
		{
			throw new WabacusRuntimeException("置顶排序保存失败", e);
		}
	}
	

}
