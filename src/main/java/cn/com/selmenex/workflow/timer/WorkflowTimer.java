/*
 * Reads a flow name, flow version, user ID, data source name and interval in seconds from the
 * command line. It hands the first four to two Quartz jobs, StartWorkflowJob and
 * DoActionWorkflowJob, and the default scheduler then fires each job every interval seconds until
 * the process stops. Both jobs get the same job data plus an empty "inputs" map.
 */
package cn.com.selmenex.workflow.timer;

import java.util.HashMap;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <p>描述：启动定时器：按命令行的 流程名 流程版本 用户ID 数据源名 间隔秒数，
 * 用Quartz每隔一段时间运行一次StartWorkflowJob和DoActionWorkflowJob，直到进程被停止</p>
 */
public class WorkflowTimer {

    public static void main(String[] args) throws Exception {
        // With fewer than five arguments, main prints the usage line and returns before any
        // scheduler is obtained; any arguments after the fifth are ignored.
        if (args.length < 5) {
            System.out.println("用法: WorkflowTimer 流程名 流程版本 用户ID 数据源名 间隔秒数");
            return;
        }
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        schedule(scheduler, StartWorkflowJob.class, args);
        schedule(scheduler, DoActionWorkflowJob.class, args);
        // Both jobs are registered before the scheduler starts, and their startNow triggers fire
        // as soon as start runs.
        scheduler.start();
    }

    private static void schedule(Scheduler scheduler, Class jobClass, String[] args) throws Exception {
        JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobClass.getName())
                .usingJobData("flowName", args[0]).usingJobData("flowVersion", args[1])
                .usingJobData("userId", args[2]).usingJobData("dsnName", args[3]).build();
        // The inputs map goes into the built job's data map, because the builder calls above only
        // take strings; each job gets its own map.
        job.getJobDataMap().put("inputs", new HashMap());
        // The fifth argument goes through Integer.parseInt, so a non-numeric interval makes the
        // first schedule call throw and main ends before start.
        scheduler.scheduleJob(job, TriggerBuilder.newTrigger().startNow()
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(Integer.parseInt(args[4]))).build());
    }
}
