/*
 * Task lifecycle states; the stored value is the constant name, so renaming a constant changes
 * saved data.
 */
package com.af.v4.system.common.task.enums;

public enum TaskStatus {
    PENDING, RUNNING, SUCCESS, FAIL, INTERRUPT;

    //存入f_task_status的状态值
    public String getStatus() {
        return name();
    }
}
