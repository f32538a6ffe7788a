/*
 * Queues tasks for one background TaskCustomerThread, which this singleton starts when it is
 * constructed and which pulls tasks one at a time through takeTask. Each offered task is handed
 * the worker so it can release it, and clearTask drops pending tasks while waking the worker.
 */
package cn.rongcloud.rtc.media.sdp;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Supporting the operation of the media RTC
 * 支持media的RTC操作
 */
public class MediaServerRTCManager {
    private static final String TAG = "MediaServerRTCManager";
    private static MediaServerRTCManager instance = new MediaServerRTCManager();

    /**
     * This is the queue capacity. offer does not block, so a task offered while ten are already
     * pending is dropped.
     */
    private static final int MAX_TASK = 10;

    private LinkedBlockingQueue<Task> mTasks = new LinkedBlockingQueue<>(MAX_TASK);
    private TaskCustomerThread mTaskCustomer = new TaskCustomerThread();

    public static MediaServerRTCManager getInstance() {
        return instance;
    }

    public MediaServerRTCManager() {
        mTaskCustomer.start();
    }

    public void init() {

    }

    public void offerTask(Task task) {
        task.setCustomer(mTaskCustomer);
        mTasks.offer(task);
    }

    public Task takeTask() {
        Task task = null;
        try {
            task = mTasks.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return task;
    }

    public void clearTask() {
        this.mTasks.clear();
        this.mTaskCustomer.notifyTask();
    }

}
