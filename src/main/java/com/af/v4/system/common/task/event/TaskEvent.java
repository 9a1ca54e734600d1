/*
 * Reusable ring-buffer slot holding a task, its handler and a state that settles the race between
 * a consumer claiming the event and an interrupt. All three state methods lock the event, so start
 * succeeds only if no interrupt came first.
 */
package com.af.v4.system.common.task.event;

import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import lombok.Getter;
import lombok.Setter;

@Getter
public class TaskEvent {
    private Task templateTask;
    @Setter
    private TaskHandler templateTaskHandler;
    //事件对象会被重复使用，发布时重置为PENDING；RUNNING：已被消费者取走
    private TaskStatus state;

    /**
     * Resetting here stops an INTERRUPT left by the slot's previous task from blocking the new
     * one.
     */
    public synchronized void setTemplateTask(Task templateTask) {
        this.templateTask = templateTask;
        state = TaskStatus.PENDING;
    }

    //消费者取走事件，在队列中已被中断的返回false
    public synchronized boolean start() {
        if (state != TaskStatus.PENDING) {
            return false;
        }
        state = TaskStatus.RUNNING;
        return true;
    }

    /**
     * INTERRUPT tells the caller the task already started and its thread must be stopped; PENDING
     * means this mark keeps it from running.
     */
    public synchronized TaskResult<String> interruptTask(Integer id) {
        if (state == TaskStatus.RUNNING) {
            return new TaskResult<>(TaskStatus.INTERRUPT, "");
        }
        //任务还在队列中，标记后消费者不再执行
        state = TaskStatus.INTERRUPT;
        return new TaskResult<>(TaskStatus.PENDING, "");
    }
}
