package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.task.enums.TaskStatus;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 替身：代替af-v4的LogicService，只做af-task服务的logic，任务表和执行日志在内存中
 */
@Component
public class LogicService {
    private final Map<Integer, JSONObject> tasks = new HashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();

    public synchronized JSONObject remoteRun(String service, String logic, String params) {
        JSONObject param = new JSONObject(params);
        JSONObject result = new JSONObject();
        switch (logic) {
            case "taskSend":
                //同一用户同名同类型的任务未结束时，返回已有的任务
                JSONObject exist = tasks.values().stream().filter(row -> !row.has("f_end_time")
                        && Stream.of("f_user_id", "f_task_name", "f_task_type").allMatch(key -> row.get(key).equals(param.get(key))))
                        .findFirst().orElse(null);
                if (exist == null) {
                    int id = tasks.size() + 1;
                    tasks.put(id, param.put("id", id).put("f_task_status", TaskStatus.PENDING.getStatus())
                            .put("f_create_time", new Timestamp(System.currentTimeMillis()).toString()));
                }
                result.put("data", new JSONObject().put("isExist", exist != null).put("data", exist == null ? param : exist));
                break;
            case "taskSave":
                JSONObject values = param.getJSONObject("t_task_management");
                JSONObject row = tasks.get(values.getInt("id"));
                values.keySet().forEach(key -> row.put(key, values.get(key)));
                break;
            case "taskExecuteSave":
                logs.add(param.getJSONObject("t_task_execute_log"));
                break;
            case "taskUpdateProgress":
                tasks.get(param.getInt("id")).put("f_task_progress", param.getDouble("f_task_progress"));
                break;
            case "getProgress":
                result = tasks.getOrDefault(param.getInt("id"), result);
                break;
        }
        //和远程调用一样，返回副本
        return new JSONObject(result.toString());
    }
}
