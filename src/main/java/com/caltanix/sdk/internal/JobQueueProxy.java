/*
 * The proxy keeps no readiness flag of its own; callers decide it for each job.
 */
package com.caltanix.sdk.internal;

/**
 * Runs a job at once when its owner is ready, else keeps it until runJobsInQueue.
 */
public class JobQueueProxy {
    private final JobQueue queue = new JobQueue();

    public void addJob(JobQueue.Job job, boolean ready) {
        if (ready) {
            job.run();
        } else {
            queue.add(job);
        }
    }

    public void runJobsInQueue() {
        // Polls until the queue is empty, so jobs added during the drain also run. A job added as
        // ready in the meantime may run before older queued ones.
        for (JobQueue.Job job = queue.poll(); job != null; job = queue.poll()) {
            job.run();
        }
    }

    public void clear() {
        queue.clear();
    }
}
