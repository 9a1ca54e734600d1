/*
 * Queues tasks on a Disruptor ring buffer that a pool of worker handlers drains, and cancels
 * queued or running tasks on request. init must run first. It reads the pool sizes from the
 * "taskManagement" config, fills maximumPoolSize handler slots from the Spring context, and builds
 * a multi-producer ring buffer gated by the workers' sequences. publishEvent writes the task and
 * its handler into the next slot and records the task id's slot sequence in a shared map.
 * interrupt uses that sequence to reach the slot again, interrupts the worker thread if one is
 * registered, and reports the interrupted status to the remote "af-task" service. The buffer, map
 * and config are static, so every instance shares them.
 */
package com.af.v4.system.common.task.product;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.task.consumer.TaskManageHandler;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.event.TaskEvent;
import com.lmax.disruptor.IgnoreExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.WorkerPool;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class TaskProduct {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskProduct.class);
    /**
     * Assigned only in init, so publishEvent and interrupt depend on init having run.
     */
    private static RingBuffer<TaskEvent> ringBuffer;
    //任务id和ringBuffer的sequence的映射
    public static Map<Integer, Long> taskIdRingBufferSequence = new ConcurrentHashMap<>();
    /**
     * This is 2^20; the Disruptor requires the buffer size to be a power of two.
     */
    public static final Integer DEFAULT_BUFFER_SIZE = 1048576;
    /**
     * Replaced from the config service in init and again on every publishEvent. TaskService reads
     * it statically for per-type settings.
     */
    public static JSONObject config = new JSONObject();

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private LiuLiConfigService liuLiConfigService;
    @Autowired
    private LogicService logicService;


    @PostConstruct
    public void init() {
        config = liuLiConfigService.get("taskManagement");
        int corePoolSize = config.getInt("corePoolSize");
        int maximumPoolSize = config.getInt("maximumPoolSize");
        // A SynchronousQueue holds no waiting work, so each runnable needs a free or new thread,
        // up to maximumPoolSize. WorkerPool.start submits one runnable per handler, so the handler
        // count below is sized to maximumPoolSize.
        ExecutorService executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                0, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                new ThreadFactory() {
                    // Gives the worker threads the names TASK-0, TASK-1, and so on, in creation
                    // order.
                    private int counter = 0;

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "TASK-" + counter++);
                    }
                });
        //通过disruptor，本身使用WorkerPool对象管理线程池，在业务代码中只需要和它交互
        //创建消息处理器,taskManageHandler可以复用
        WorkHandler<TaskEvent>[] consumers = new TaskManageHandler[maximumPoolSize];
        // Creates one handler per possible pool thread, so each worker runnable gets its own slot.
        for (int i = 0; i < consumers.length; i++) {
            consumers[i] = applicationContext.getBean(TaskManageHandler.class);
        }
        //Disruptor的事件发布过程：
        // 第一步：先从ringBuffer获取下一个可以写入的事件的序号；
        // 第二步：获取对应的事件对象，将数据写入事件对象；
        // 第三步：将事件提交到ringBuffer;
        //只能提交从ringBuffer中申请到的序号对应的事件对象。
        //第一步中获取的事件对象将会被重复的使用，更节省内存空间，这也意味着，事件对象的发布事件要早于消费事件。
        //TaskEvent::new相当于new EventFactory<TaskEvent>() evtFactory;
        ringBuffer = RingBuffer.create(ProducerType.MULTI, TaskEvent::new, DEFAULT_BUFFER_SIZE, new YieldingWaitStrategy());
        //创建屏障
        SequenceBarrier barrier = ringBuffer.newBarrier();
        // In a WorkerPool each event goes to exactly one of the handlers. IgnoreExceptionHandler
        // logs a handler's exception and keeps that worker running.
        WorkerPool<TaskEvent> workerPool = new WorkerPool<>(ringBuffer, barrier, new IgnoreExceptionHandler(), consumers);
        //设置多个消费者sequence
        ringBuffer.addGatingSequences(workerPool.getWorkerSequences());
        //启动workerPool
        workerPool.start(executor);
    }


    /**
     * next() waits while every slot is still unconsumed by the gating worker sequences, so a full
     * buffer blocks the caller here.
     */
    public TaskResult<Task> publishEvent(Task task, TaskHandler taskHandler) {
        config = liuLiConfigService.get("taskManagement");
        //第一步：先从ringBuffer获取下一个可以写入的事件的序号；
        long sequence = ringBuffer.next();

        //第二步：获取对应的事件对象，将数据写入事件对象；
        TaskEvent event = ringBuffer.get(sequence);
        event.setTemplateTaskHandler(taskHandler);
        event.setTemplateTask(task);

        // Recorded before publish, so interrupt can find the slot as soon as a worker can see the
        // event.
        taskIdRingBufferSequence.put(task.getId(), sequence);
        //第三步：将事件提交到ringBuffer;
        ringBuffer.publish(sequence);
        // Always reports SUCCESS with code 200; this only means the task was queued, not that it
        // ran.
        return new TaskResult<>(TaskStatus.SUCCESS, task).setCode(200);
    }


    /**
     * A missing map entry is treated as a finished task. The default result returned at the end is
     * SUCCESS with empty data, whatever interruptTask reports.
     */
    public TaskResult<String> interrupt(Integer id) throws IOException, ClassNotFoundException {
        TaskResult<String> taskResult = new TaskResult<>(TaskStatus.SUCCESS, "");
        Long sequence = taskIdRingBufferSequence.get(id);
        if (sequence == null) {
            //任务已经执行完成
            taskResult.setMsg(TaskStatus.SUCCESS).setData("任务已执行完成");
            return taskResult;
        }
        TaskEvent taskEvent = ringBuffer.get(sequence);

        // Only an INTERRUPT status from the event leads to thread interruption and the remote
        // saves; any other status skips them.
        TaskResult<String> taskInterrupt = taskEvent.interruptTask(id);
        if (taskInterrupt.getMsg().getStatus().equals(TaskStatus.INTERRUPT.getStatus())) {
            //任务不在消息队列中但是在执行中
            Thread thread = TaskManageHandler.threadMap.get(id);
            if (thread != null) {
                thread.interrupt();
            } else {
                //任务刚好执行完成
                ringBuffer.removeGatingSequence(new Sequence(sequence));
            }
            // Builds a partial Task carrying the id, end time, INTERRUPT status and progress 0,
            // for the remote save.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            Task task = new Task();
            task.setId(id);
            task.setEndTime(timestamp);
            task.setTaskStatus(TaskStatus.INTERRUPT.getStatus());
            task.setProgress(0.0);
            // Updates the task row first, then appends an execution-log row using the same
            // timestamp.
            logicService.remoteRun("af-task", "taskSave", String.valueOf(new JSONObject().put("t_task_management", Task.convertToJson(task))));
            logicService.remoteRun("af-task", "taskExecuteSave", String.valueOf(new JSONObject().put("t_task_execute_log", new JSONObject().put("f_task_id", task.getId()).put("f_time", timestamp).put("f_progress", 0.0).put("f_task_status", task.getTaskStatus()))));
            // Clearing both maps means a repeated interrupt for this id takes the "already
            // finished" branch.
            taskIdRingBufferSequence.remove(id);
            TaskManageHandler.threadMap.remove(id);
        }
        return taskResult;
    }
}
