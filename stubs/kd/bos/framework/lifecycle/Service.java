package kd.bos.framework.lifecycle;

/** Stand-in for the platform's service lifecycle. */
public interface Service {
    void start();

    void stop();
}
