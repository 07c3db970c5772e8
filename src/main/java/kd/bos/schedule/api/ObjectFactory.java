package kd.bos.schedule.api;

/**
 * Supplies the objects of one message mode; init() runs once when the service starts.
 */
public interface ObjectFactory {
    void init();
}
