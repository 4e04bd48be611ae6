/*
 * Declares the storage contract for queued SMS items: insert, lookup by id, update, listing,
 * deletion and retrieval of per-domain custom parameters.
 */
package zalmeno.smsutils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public interface SmsStorageEngine {

	void put(SmsQueueItem smsQueueItem) throws SQLException;
	SmsQueueItem get(Long itemId);
	void update(SmsQueueItem smsQueueItem) throws SQLException;
	/**
	 * Both listing methods take a retry count and a time value; how they filter is left to
	 * implementations.
	 */
	List<SmsQueueItem> list(Integer retryCount, Long expireTime);
	List<SmsQueueItem> retentionList(Integer retryCount, Long retention);
	void delete(SmsQueueItem smsQueueItem) throws SQLException;
	HashMap<String, List<SmsDomainCustomParams>> retrieveDomainsCustomParams();
}
