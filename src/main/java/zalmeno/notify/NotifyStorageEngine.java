/*
 * Declares persistence operations for NotifyQueueItem records: insert, lookup by queue id, update,
 * two listings filtered by retry count and a time value, deletion, and a DomainParams lookup by
 * object.
 */
package zalmeno.notify;

import java.sql.SQLException;
import java.util.List;

public interface NotifyStorageEngine {

    /**
     * Only the write methods and the DomainParams lookup declare SQLException; get and both list
     * methods declare no checked exceptions.
     */
    void put(NotifyQueueItem notifyQueueItem) throws SQLException;

    NotifyQueueItem get(Long queueId);

    void update(NotifyQueueItem notifyQueueItem) throws SQLException;

    List<NotifyQueueItem> list(Integer retryCount, Long expireTime);
    
    List<NotifyQueueItem> retentionList(Integer retryCount, Long retention);

    void delete(NotifyQueueItem itemToDelete) throws SQLException;
    
    /**
     * Table and column names are passed in as strings, so one method serves several tables.
     */
    List<DomainParams> getDomainParamsByObjectID(String objectId, String objectType, String tableName, String domainIdColumn) throws SQLException;
}
