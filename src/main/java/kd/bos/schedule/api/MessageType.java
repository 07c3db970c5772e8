/*
 * Message kinds; each kind has its own running set, wait gate and thread pool.
 */
package kd.bos.schedule.api;

public enum MessageType {
    JOB, WorkFlowJOB, BROADCASTJOB
}
