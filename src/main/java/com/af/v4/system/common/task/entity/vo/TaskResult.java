/*
 * Pairs a TaskStatus, held in msg, with a payload. The constructor leaves code null, and the
 * chained setters return this.
 */
package com.af.v4.system.common.task.entity.vo;

import com.af.v4.system.common.task.enums.TaskStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TaskResult<T> {
    private Integer code;
    private TaskStatus msg;
    private T data;

    public TaskResult(TaskStatus msg, T data) {
        this.msg = msg;
        this.data = data;
    }
}
