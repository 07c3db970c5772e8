package kd.bos.framework.lifecycle;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.message.MessageService;

/**
 * Stand-in for the platform host: does with the message service what the platform does. It starts
 * it, keeps running, and stops it when the process is ended.
 */
public class ServiceHost {
    private static final Log log = LogFactory.getLog(ServiceHost.class);

    public static void main(String[] args) throws InterruptedException {
        MessageService service = new MessageService();
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        log.info("Schedule*** message service started: {}", service.isStarted());
        Thread.currentThread().join();
    }
}
