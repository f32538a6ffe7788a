/*
 * Runs queued tasks in order on a dedicated thread, blocking on the manager's queue between tasks.
 * After a task that is not synchronous runs, the thread holds its own monitor and waits until
 * notifyTask is called, so the next task starts only after that signal; synchronous tasks move
 * straight on.
 */
package cn.rongcloud.rtc.media.sdp;

import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

public class TaskCustomerThread extends Thread {
    private static final String TAG = "TaskCustomerThread";

    public TaskCustomerThread() {
        super("TaskCustomerThread");
    }

    public void run() {
        while(true) {
            FinLog.v(TAG, "run()");
            Task task = MediaServerRTCManager.getInstance().takeTask();
            Log.i(TAG, "task-->" + task);

            synchronized(this) {
                try {
                    task.run();
                    FinLog.v(TAG, "lockTask wait()");
                    if (!task.isSync()) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    FinLog.v(TAG, "lockTask InterruptedException " + e.getMessage());
                }
            }
        }
    }

    public void notifyTask() {
        FinLog.v(TAG, "notifyTask()");
        synchronized(this) {
            this.notify();
        }
    }
}
