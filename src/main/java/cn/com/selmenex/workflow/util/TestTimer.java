/*
 * Function provider that logs the time and inserts one fixed row into fcs_dw each time it is
 * invoked, inside a transaction taken from the workflow context's environment.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.WorkflowContext;

import com.opensymphony.module.propertyset.PropertySet;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

/**
 *
 * <p>描述：工作流中调用的计时器</p>
 * <p>定时信号触发时，本类写入一条记录到fcs_dw表中
 * 以测试定时器调用工作流函数</p>
 *
 *
 */
public class TestTimer implements FunctionProvider {
    public TestTimer() {
    }

    public void execute(Map transientVars, Map args, PropertySet ps) {
        Logger.info("时间: " + new Date() + " 运行TestTimer一次！");

        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        Environment env = context.getEnv();

        // An SQLException rolls the transaction back and is only printed, so the workflow carries
        // on as if the function succeeded.
        try {
            // 数据库操作必需使用事务处理
            env.beginTransaction();

            // Every run inserts the same id, code and name, so repeated runs repeat the row.
            String sdwname = "测试定时器的记录";

            String sdwid = "1";
            String sdwcode = "01";

            // 更新数据库
            String sql =
                "insert into fcs_dw(sdwid,sdwcode,sdwname) values(" + "'" +
                sdwid + "','" + sdwcode + "','" +
                sdwname +
                "')";

            DBUtils.go(env.getCon(), sql); //执行插入操作

            //提交事务
            env.commitConnection();

        } catch (SQLException e1) {
            try {
                // A failing rollback is printed too, before the original error.
                env.rollbackConnection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            e1.printStackTrace();
        }
    }
}
