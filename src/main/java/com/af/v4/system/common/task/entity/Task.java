/*
 * Holds one row of the task table as a Lombok data class, with generated accessors, equals,
 * hashCode and toString over its fifteen fields. The six-argument constructor fills what a new
 * task needs and leaves the id, end time, progress and all six tags null. convertToJson maps the
 * fields to t_task_management columns and drops null ones, so a partly filled Task yields only the
 * columns it sets; this is how TaskManageHandler.save writes status updates.
 */
package com.af.v4.system.common.task.entity;

import java.sql.Timestamp;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.json.JSONObject;

@Data
@NoArgsConstructor
public class Task {
    private Integer id;
    private String taskName;
    private Timestamp createTime;
    private Timestamp endTime;
    private String taskStatus;
    private Double progress;
    private String taskType;
    private String taskClass;
    private String userId;
    private String tag1;
    private String tag2;
    private String tag3;
    private String tag4;
    private String tag5;
    private String tag6;

    public Task(String taskName, Timestamp createTime, String taskStatus, String taskType, String taskClass, String userId) {
        this.taskName = taskName;
        this.createTime = createTime;
        this.taskStatus = taskStatus;
        this.taskType = taskType;
        this.taskClass = taskClass;
        this.userId = userId;
    }

    //转为t_task_management的字段，空值不写入
    public static JSONObject convertToJson(Task task) {
        // Timestamps pass through Objects.toString with a null default, so an unset time stays
        // null and is dropped, while a set one becomes Timestamp.toString text; progress goes
        // under f_task_progress.
        return new JSONObject().put("id", task.id)
                .put("f_task_name", task.taskName)
                .put("f_create_time", Objects.toString(task.createTime, null))
                .put("f_end_time", Objects.toString(task.endTime, null))
                .put("f_task_status", task.taskStatus)
                .put("f_task_progress", task.progress)
                .put("f_task_type", task.taskType)
                .put("f_task_class", task.taskClass)
                .put("f_user_id", task.userId)
                .put("f_tag1", task.tag1)
                .put("f_tag2", task.tag2)
                .put("f_tag3", task.tag3)
                .put("f_tag4", task.tag4)
                .put("f_tag5", task.tag5)
                .put("f_tag6", task.tag6);
    }
}
