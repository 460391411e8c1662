/*
 * A first-in, first-out wrapper over ConcurrentLinkedQueue that JobQueueProxy uses to hold jobs.
 * Adding and polling may happen on different threads without locking.
 */
package com.caltanix.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs kept back until their owner is ready to run them, in the order they were added.
 */
public class JobQueue {
    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    /**
     * The oldest job, removed from the queue, or null when the queue is empty.
     */
    public Job poll() {
        return jobs.poll();
    }

    public void clear() {
        jobs.clear();
    }
}
