/*
 * Runs the task module end to end from the command line. Each argument becomes a counting task
 * whose handler is this class. Half a second after sending, main interrupts the last task, then
 * polls until every task reports an end time. Spring builds the context from this class, and its
 * component scan pulls in the module and injects TaskService here, so execute can report progress
 * through updateProgress while main reads it back through getProgress.
 */
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.service.TaskService;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;

/**
 * 示例宿主：启动任务模块，发送命令行给出的计数任务，中断最后一个
 */
@ComponentScan("com.af.v4")
public class TaskExample implements TaskHandler {
    @Autowired
    private TaskService taskService;

    //调用方的任务：数到f_param，每步汇报进度
    @Override
    public void execute(Task task, Object param) throws Exception {
        // The cast needs f_param to come back from its stored JSON as an Integer; a count of 0
        // skips the loop, so no division by zero occurs.
        int count = (Integer) param;
        for (int i = 1; i <= count; i++) {
            Thread.sleep(200);
            // Reports i/count as a fraction, so a count of 4 sends 0.25, 0.5, 0.75 and 1.0; an
            // interrupt during the sleep throws InterruptedException out of execute and ends the
            // count.
            taskService.updateProgress(task.getId(), task.getUserId(), (double) i / count, task.getTaskType());
        }
    }

    public static void main(String[] args) throws Exception {
        TaskService taskService = new AnnotationConfigApplicationContext(TaskExample.class).getBean(TaskService.class);
        // Needs at least one argument: with none, the interrupt below reads index -1 and throws.
        JSONObject[] ids = new JSONObject[args.length];
        for (int i = 0; i < args.length; i++) {
            JSONObject task = taskService.send(new JSONObject().put("f_task_name", "count to " + args[i]).put("f_task_type", "count")
                    .put("f_task_class", "TaskExample").put("f_user_id", "example").put("f_param", Integer.valueOf(args[i])));
            System.out.println("sent: " + task);
            ids[i] = new JSONObject().put("id", task.getInt("id"));
        }
        Thread.sleep(500);
        System.out.println("interrupt " + ids[args.length - 1] + ": " + taskService.interrupt(ids[args.length - 1]).getMsg());
        for (JSONObject id : ids) {
            // getProgress returns text, so this only looks for the substring f_end_time, which
            // TaskManageHandler.save writes for every non-RUNNING status; there is no timeout.
            while (!taskService.getProgress(id).contains("f_end_time")) {
                Thread.sleep(100);
            }
            System.out.println("recorded: " + taskService.getProgress(id));
        }
        // Ends the process without closing the Spring context.
        System.exit(0);
    }
}
