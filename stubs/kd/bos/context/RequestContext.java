package kd.bos.context;

/** Stand-in for the platform's request context; the schedule module only passes it along. */
public class RequestContext {
}
