/*
 * Logs at info level the stage a schedule message has reached, with the caller's tenant and
 * account and the message's id.
 */
package kd.bos.schedule.next.observable.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;

/**
 * Records the stage a schedule message has reached.
 */
public class SchObservableCollectData {
    private static Log log = LogFactory.getLog(SchObservableCollectData.class);

    public static void collectData(String tenantId, String accountId, String source, String stage, MessageInfo message) {
        // Only the message id is read, so message must not be null.
        log.info("Schedule*** {} {}: tenantId={}, accountId={}, messageId={}", source, stage, tenantId, accountId,
                message.getId());
    }
}
