package com.af.v4.system.common.task.entity;

/**
 * 调用方的任务bean实现此接口，f_task_class为其类名
 */
public interface TaskHandler {
    //由消费者线程执行任务，param为发送任务时的f_param
    void execute(Task task, Object param) throws Exception;
}
