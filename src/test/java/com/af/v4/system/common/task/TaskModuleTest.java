/*
 * Runs the module end to end through TaskService, with SleepHandler as the task, and checks the
 * recorded status, progress, end time and interrupt answers. waitFor polls getProgress every 25 ms
 * up to 200 times, about five seconds, and fails if the status never appears. SleepHandler.RUNS
 * keeps each task's parameter so a test can tell whether, and how often, a task ran.
 */
package com.af.v4.system.common.task;

import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.service.TaskService;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

import static com.af.v4.system.common.task.enums.TaskStatus.*;
import static org.junit.jupiter.api.Assertions.*;

class TaskModuleTest {
    //ringBuffer是静态的，所有测试共用一个上下文
    static final TaskService taskService = new AnnotationConfigApplicationContext("com.af.v4").getBean(TaskService.class);

    //测试的任务：记录参数，睡眠参数给出的毫秒数
    @Component
    static class SleepHandler implements TaskHandler {
        static final ConcurrentHashMap<Integer, Object> RUNS = new ConcurrentHashMap<>();

        @Override
        public void execute(Task task, Object param) throws Exception {
            // A second run with the same id replaces the stored parameter with "ran twice", so the
            // similar check in the first test fails on double execution.
            RUNS.merge(task.getId(), param, (first, again) -> "ran twice");
            // An interrupt during this sleep throws InterruptedException, which is how the busy
            // tasks stop.
            Thread.sleep(((JSONObject) param).getLong("sleep"));
        }
    }

    static JSONObject send(String name, long sleep) throws Exception {
        return taskService.send(new JSONObject().put("f_task_name", name).put("f_task_type", "count").put("f_user_id", "test")
                .put("f_task_class", SleepHandler.class.getName()).put("f_param", new JSONObject().put("sleep", sleep)));
    }

    static int start(String name, long sleep) throws Exception {
        return send(name, sleep).getInt("id");
    }

    static JSONObject waitFor(int id, TaskStatus status) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            JSONObject row = new JSONObject(taskService.getProgress(new JSONObject().put("id", id)));
            if (status.getStatus().equals(row.getString("f_task_status"))) {
                return row;
            }
            Thread.sleep(25);
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail(id + " never " + status);
    }

    static TaskResult<String> interrupt(int id) throws Exception {
        return taskService.interrupt(new JSONObject().put("id", id));
    }

    @Test
    void sentTaskRunsOnceWithItsParameter() throws Exception {
        JSONObject sent = send("send", 300);
        assertEquals(PENDING.getStatus(), sent.getString("f_task_status"));
        int id = sent.getInt("id");
        // Sending the same name, type and user again while the first task is unfinished is
        // expected to return the same id rather than create a task.
        assertEquals(id, start("send", 300));
        JSONObject row = waitFor(id, SUCCESS);
        assertEquals(1.0, row.getDouble("f_task_progress"));
        assertTrue(row.has("f_end_time"));
        assertTrue(new JSONObject().put("sleep", 300).similar(SleepHandler.RUNS.get(id)));
        // Once the task has finished, an interrupt is expected to answer with data 任务已执行完成 and
        // stop nothing.
        assertEquals("任务已执行完成", interrupt(id).getData());
    }

    @Test
    void updateProgressKeepsOnlyValuesFromZeroToOne() throws Exception {
        int id = start("update", 0);
        waitFor(id, SUCCESS);
        // These updates arrive after SUCCESS; only 0.5 is expected to stick, because values
        // outside 0 to 1 must be ignored.
        taskService.updateProgress(id, "test", 0.5, "count");
        taskService.updateProgress(id, "test", -0.1, "count");
        taskService.updateProgress(id, "test", 1.1, "count");
        assertEquals(0.5, waitFor(id, SUCCESS).getDouble("f_task_progress"));
    }

    @Test
    void progressAnswersRecordedStatus() throws Exception {
        int id = start("progress", 300);
        waitFor(id, RUNNING);
        // The final row must show 1.0 even though the handler never reported progress itself.
        assertEquals(1.0, waitFor(id, SUCCESS).getDouble("f_task_progress"));
    }

    @Test
    void interruptStopsRunningTasksAndDropsQueuedOne() throws Exception {
        // The test assumes the two sleeping tasks fill every worker, so queued is still waiting
        // when it is interrupted first.
        int first = start("busy 1", 60000);
        int second = start("busy 2", 60000);
        int queued = start("queued", 0);
        waitFor(first, RUNNING);
        waitFor(second, RUNNING);
        interrupt(queued);
        interrupt(first);
        interrupt(second);
        waitFor(first, INTERRUPT);
        waitFor(second, INTERRUPT);
        //工作线程空出来后，跳过在队列中被中断的任务
        assertEquals(0.0, waitFor(queued, INTERRUPT).getDouble("f_task_progress"));
        // An absent entry proves the handler never ran for the queued task.
        assertFalse(SleepHandler.RUNS.containsKey(queued));
        // An id that was never sent gets the same finished answer.
        assertEquals("任务已执行完成", interrupt(-1).getData());
    }
}
