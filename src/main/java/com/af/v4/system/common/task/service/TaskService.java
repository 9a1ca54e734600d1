/*
 * Handles task submission, cancellation and progress, handing queuing to TaskProduct and
 * persistence to remote "af-task" logic calls. send registers a new task remotely, or uses the
 * given id as is. It stores the parameter in Redis under TASK-<id>-param with a per-type TTL,
 * builds a PENDING Task and publishes it with the handler bean named by its class. It reads
 * TaskProduct's static config, so TaskProduct.init must have run.
 */
package com.af.v4.system.common.task.service;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.product.TaskProduct;
import com.af.v4.system.common.task.utils.SerializationUtils;

import java.io.IOException;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskService {
    public static final String CONFIG_NAME = "taskManagement";
    public static final String SERVICE_NAME = "af-task";
    static Logger LOGGER = LoggerFactory.getLogger(TaskService.class);
    private final TaskProduct taskProduct;
    @Autowired
    private RedisService redisService;
    @Autowired
    private LogicService logicService;

    public TaskService(TaskProduct taskProduct) {
        this.taskProduct = taskProduct;
    }


    public void updateProgress(Integer id, String userId, double taskProgress, String taskType) {
        // Defaults to true when the config has no taskType section or no entry for this type. Only
        // a configured type uses its own useWebSocket flag, which defaults to false. Example: no
        // "export" entry gives true, while an "export" entry without the flag gives false.
        Boolean useWebSocket = !TaskProduct.config.has("taskType") || !TaskProduct.config.getJSONObject("taskType").has(taskType) || TaskProduct.config.getJSONObject("taskType").getJSONObject(taskType).optBoolean("useWebSocket", false);
        // Progress outside 0..1, such as 1.5 or -0.1, is dropped silently with no remote call.
        if (taskProgress < 0 || taskProgress > 1) {
            return;
        }
        logicService.remoteRun(SERVICE_NAME, "taskUpdateProgress", new JSONObject().put("id", id).put("f_user_id", userId).put("f_task_progress", taskProgress).put("useWebSocket", useWebSocket).toString());
    }

    public JSONObject send(JSONObject data) throws ClassNotFoundException, IOException {
        // The parameter is taken out and blanked before any remote call, so taskSend never
        // receives it; it goes to Redis instead.
        Object f_param = data.opt("f_param");
        data.put("f_param", "");
        JSONObject taskSendRes = data;
        // With an id present, the request itself serves as the task record, so it must carry
        // f_task_name, f_task_type, f_task_class and f_user_id, or getString throws.
        if (!data.has("id")) {
            JSONObject sendRes = logicService.remoteRun(SERVICE_NAME, "taskSend", data.toString());
            taskSendRes = sendRes.getJSONObject("data").optJSONObject("data", null);
            // When the task already exists, its record is returned and nothing is queued again.
            if (sendRes.getJSONObject("data").getBoolean("isExist")) {
                return taskSendRes;
            }
        }
        int taskId = taskSendRes.getInt("id");
        // Reads taskType.<f_task_type>.TTL, defaulting to 300. This throws if the taskType section
        // or this type's entry is missing.
        int TTL = TaskProduct.config.getJSONObject("taskType").getJSONObject(data.getString("f_task_type")).optInt("TTL", 300);
        redisService.set("TASK-" + taskId + "-param", SerializationUtils.serialize(f_param), TTL);
        // A stored create time must be in Timestamp.valueOf format; without one, the current time
        // is used.
        Timestamp f_create_time = taskSendRes.has("f_create_time") ? Timestamp.valueOf(taskSendRes.getString("f_create_time")) : new Timestamp(System.currentTimeMillis());
        Task task = new Task(taskSendRes.getString("f_task_name"), f_create_time, TaskStatus.PENDING.getStatus(), taskSendRes.getString("f_task_type"), taskSendRes.getString("f_task_class"), taskSendRes.getString("f_user_id"));
        task.setId(taskSendRes.getInt("id"));
        // Tags come from the original request and are null when absent.
        task.setTag1(data.optString("f_tag1", null));
        task.setTag2(data.optString("f_tag2", null));
        task.setTag3(data.optString("f_tag3", null));
        task.setTag4(data.optString("f_tag4", null));
        task.setTag5(data.optString("f_tag5", null));
        task.setTag6(data.optString("f_tag6", null));
        // f_task_class must name a class loadable here whose Spring bean is a TaskHandler;
        // otherwise the cast or class loading fails.
        TaskResult<Task> taskResult = taskProduct.publishEvent(task, (TaskHandler) SpringUtils.getBean(Class.forName(task.getTaskClass())));
        return Task.convertToJson(taskResult.getData());
    }

    public TaskResult<String> interrupt(JSONObject data) throws IOException, ClassNotFoundException {
        // Requires an integer id; the result is TaskProduct's, unchanged.
        return taskProduct.interrupt(data.getInt("id"));
    }

    public String getProgress(JSONObject data) {
        return String.valueOf(
                logicService.remoteRun(SERVICE_NAME, "getProgress", data.toString())
        );
    }
}
