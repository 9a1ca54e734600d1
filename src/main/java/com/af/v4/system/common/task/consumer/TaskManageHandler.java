/*
 * Runs queued task events on Disruptor consumer threads. Each event is claimed with
 * TaskEvent.start, its parameter is read from Redis under TASK-<id>-param and decoded, and the
 * caller's TaskHandler runs it. Every state change is written through LogicService as a partial
 * t_task_management row plus one t_task_execute_log entry. The static threadMap lets the interrupt
 * side find the thread running a given id, and an interrupt on this thread makes save skip its
 * write.
 */
package com.af.v4.system.common.task.consumer;

import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.event.TaskEvent;
import com.af.v4.system.common.task.product.TaskProduct;
import com.af.v4.system.common.task.utils.SerializationUtils;
import com.lmax.disruptor.WorkHandler;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskManageHandler implements WorkHandler<TaskEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskManageHandler.class);
    //任务id和执行线程的映射
    public static Map<Integer, Thread> threadMap = new ConcurrentHashMap<>();

    @Autowired
    private LogicService logicService;
    @Autowired
    private RedisService redisService;

    @Override
    public void onEvent(TaskEvent event) {
        Task task = event.getTemplateTask();
        Integer id = task.getId();
        //先登记线程，TaskProduct.interrupt看到执行中时一定能找到线程
        threadMap.put(id, Thread.currentThread());
        try {
            if (!event.start()) {
                //在队列中已被中断，不再执行
                save(id, TaskStatus.INTERRUPT, 0.0);
                return;
            }
            save(id, TaskStatus.RUNNING, null);
            // If no bytes come back, deserialize throws NullPointerException on the null array,
            // which the Exception branch records as FAIL.
            byte[] param = (byte[]) redisService.get("TASK-" + id + "-param");
            event.getTemplateTaskHandler().execute(task, SerializationUtils.deserialize(param));
            // Success writes progress 1.0, replacing the last fraction the handler reported.
            save(id, TaskStatus.SUCCESS, 1.0);
        } catch (InterruptedException e) {
            //被TaskProduct.interrupt中断，由它记为INTERRUPT
        } catch (Exception e) {
            // SLF4J takes the trailing exception as the throwable, so the stack trace is logged
            // after the message with the id filled in.
            LOGGER.error("任务{}执行失败", id, e);
            save(id, TaskStatus.FAIL, null);
        } finally {
            // Runs on every exit path, including the early return for a task interrupted in the
            // queue.
            threadMap.remove(id);
            // Clears a pending interrupt so the reused consumer thread does not carry it into the
            // next event, where the next handler's sleep or wait would otherwise throw at once.
            Thread.interrupted();
        }
    }

    /**
     * Builds a Task holding only the id, status and progress, plus the end time for terminal
     * states; convertToJson drops the null fields, so taskSave updates just these columns.
     */
    private void save(Integer id, TaskStatus status, Double progress) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Task task = new Task();
        task.setId(id);
        if (status != TaskStatus.RUNNING) {
            //记录结束前移除，此后中断回答任务已执行完成
            TaskProduct.taskIdRingBufferSequence.remove(id);
            // The same timestamp goes into the log entry below, so the row's end time equals that
            // entry's f_time.
            task.setEndTime(timestamp);
        }
        //TaskProduct.interrupt已中断并记为INTERRUPT的任务，不再覆盖
        if (Thread.currentThread().isInterrupted() || !threadMap.containsKey(id)) {
            return;
        }
        task.setTaskStatus(status.getStatus());
        task.setProgress(progress);
        logicService.remoteRun("af-task", "taskSave", String.valueOf(new JSONObject().put("t_task_management", Task.convertToJson(task))));
        // A null progress, as for RUNNING and FAIL, makes JSONObject.put leave f_progress out of
        // the log entry.
        logicService.remoteRun("af-task", "taskExecuteSave", String.valueOf(new JSONObject().put("t_task_execute_log", new JSONObject().put("f_task_id", id).put("f_time", timestamp).put("f_progress", progress).put("f_task_status", status.getStatus()))));
    }
}
