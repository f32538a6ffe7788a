/*
 * Tasks are handed to a TaskCustomerThread, which runs them one at a time and blocks after each
 * run() until taskDone(). The done flag and the customer's monitor are the only shared state, so a
 * task can finish later on another thread.
 */
package cn.rongcloud.rtc.media.sdp;

/**
 * A unit of work for the TaskCustomerThread. The consumer runs run() and then waits until
 * taskDone() unless the task is already done.
 */
public abstract class Task {
    private TaskCustomerThread customer;
    private volatile boolean done;

    public abstract void run();

    void setCustomer(TaskCustomerThread customer) {
        this.customer = customer;
    }

    /**
     * True once taskDone() has been called, so the consumer does not wait for a task that ended
     * inside run().
     */
    boolean isSync() {
        return done;
    }

    /**
     * Marks the task done and wakes the consumer. Only the first call has an effect. The flag is
     * set under the consumer's monitor, so the consumer either sees it before waiting or is
     * already waiting when it is woken.
     */
    public void taskDone() {
        TaskCustomerThread customer = this.customer;
        // Before a customer is set there is nothing to wake; the flag alone lets isSync() report
        // the task as already done.
        if (customer == null) {
            done = true;
            return;
        }
        synchronized (customer) {
            if (done) {
                return;
            }
            done = true;
            customer.notifyTask();
        }
    }
}
