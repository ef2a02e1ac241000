/*
 * Runs StartWorkflowJob and DoActionWorkflowJob under a one-thread Quartz scheduler against the
 * "demo" definition in example/design. run() schedules one immediate trigger and waits on a latch
 * that a job listener counts down. Jobs therefore run strictly one after another, and each
 * assertion sees finished work. The job data carries the flow name, version "1", user "timer",
 * data source "db2" and the shared inputs map.
 */
package cn.com.selmenex.workflow.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.DBUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobDetail;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * Runs the timer jobs under a Quartz scheduler on the example's design directory.
 */
public class TimerJobsTest {
    private Environment env;
    private Scheduler scheduler;
    private Map inputs = new HashMap();
    /**
     * A new latch is assigned before each run. The listener reads this field when the job
     * finishes, so it always counts down the current latch.
     */
    private CountDownLatch done;

    @Before
    public void setUp() throws Exception {
        env = TestDatabase.reset("db2");
        TestDatabase.addUser(env, "timer", "", "");
        ConnectionConfig.wfDesignFilePath = "example/design/";
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "TimerJobsTest");
        // A single worker thread keeps job executions from overlapping.
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return "done";
            }

            // Quartz calls this with the job's exception even when the job fails, so the "nosuch"
            // run still releases the wait.
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                done.countDown();
            }
        });
        scheduler.start();
    }

    @After
    public void tearDown() throws Exception {
        // Passing true waits for running jobs to complete before shutting down.
        scheduler.shutdown(true);
    }

    private void run(Class job, String flowName) throws Exception {
        done = new CountDownLatch(1);
        JobDetail detail = JobBuilder.newJob(job).usingJobData("flowName", flowName).usingJobData("flowVersion", "1")
                .usingJobData("userId", "timer").usingJobData("dsnName", "db2").build();
        detail.getJobDataMap().put("inputs", inputs);
        scheduler.scheduleJob(detail, TriggerBuilder.newTrigger().startNow().build());
        // If no job completes within ten seconds, the test fails instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private List states() throws Exception {
        // Entries in state 4 are excluded. After the final action the count drops to 0, so 4 marks
        // a completed entry here.
        return DBUtils.getResultList(env.getCon(), "select state from wf_wfentry where state<>4");
    }

    @Test
    public void startAndMoveEntriesToCompletion() throws Exception {
        run(StartWorkflowJob.class, "demo");
        run(StartWorkflowJob.class, "demo");
        // An unknown flow creates no entry, leaving the two demo entries, both in state 1 with a
        // current step 1.
        run(StartWorkflowJob.class, "nosuch");
        List active = states();
        assertEquals(2, active.size());
        assertEquals(1, ((Number) ((Map) active.get(0)).get("state")).intValue());
        assertEquals(2, DBUtils.getResultList(env.getCon(), "select * from wf_currentstep where step_id=1").size());

        run(DoActionWorkflowJob.class, "demo");
        // The first action splits each of the two entries into two dynamic instances: 2 × 2 = 4
        // current steps.
        assertEquals(4, DBUtils.getResultList(env.getCon(), "select * from wf_currentstep where dynamic_instance_id>0").size());
        run(DoActionWorkflowJob.class, "demo");
        // The second action joins the instances onto step 4 with instance -1, one per entry.
        assertEquals(2, DBUtils.getResultList(env.getCon(), "select * from wf_currentstep where step_id=4 and dynamic_instance_id=-1").size());
        run(DoActionWorkflowJob.class, "demo");
        assertEquals(0, states().size());
        // The last action completes both entries, and one fcs_dw row exists per entry.
        assertEquals(2, DBUtils.getResultList(env.getCon(), "select * from fcs_dw").size());
    }
}
