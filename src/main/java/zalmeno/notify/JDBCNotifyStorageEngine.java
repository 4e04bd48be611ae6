/*
 * Stores notification queue items and reads domain parameters through a JDBC DataSource. Every
 * method opens its own connection, runs one prepared statement, maps rows onto NotifyQueueItem or
 * DomainParams, and closes its result set, statement and connection in finally blocks. The table
 * name and logger are static, so all instances share them, and the logger must be set before any
 * call because every method logs through it. Write methods and getDomainParamsByObjectID log and
 * rethrow failures, while get, list and retentionList log them and return null, or whatever rows
 * were collected before the failure.
 */
package zalmeno.notify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class JDBCNotifyStorageEngine implements NotifyStorageEngine {

    /**
     * Source of a fresh connection for each call; when null, put, update, delete, list,
     * retentionList and getDomainParamsByObjectID only log a warning, returning an empty list
     * where a list is expected.
     */
    protected DataSource dataSource;

    /**
     * Static, so calling setDefaultLogger on any instance replaces the logger for every instance.
     */
    protected static Logger logger;

    /**
     * Static override for the queue table name; a null or empty value makes each method fall back
     * to its built-in default name.
     */
    protected static String notifyQueueTableName;

    /**
     * @return the notifyQueueTableName
     */
    public static String getNotifyQueueTableName() {
        return notifyQueueTableName;
    }

    /**
     * @param aNotifyQueueTableName the notifyQueueTableName to set
     */
    public static void setNotifyQueueTableName(String aNotifyQueueTableName) {
        notifyQueueTableName = aNotifyQueueTableName;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Assigns the shared static field, not a per-instance one.
     */
    public void setDefaultLogger(Logger logger) {
        JDBCNotifyStorageEngine.logger = logger;
    }

    /**
     * This method is used to put a notification item into persistent storage
     *
     * @param queueItem consist of the object you want to put into storage
     * and type of notification
     */
    @Override
    public void put(NotifyQueueItem queueItem) throws SQLException {
        if (dataSource == null) {
            logger.warn("No datasource configured for JDBCNotifyStorageEngine");
        } else {
            // The name is resolved on every call, so a later setNotifyQueueTableName takes effect
            // without rebuilding the engine.
            String tableName = "mob_notify_queue";
            if (notifyQueueTableName != null && !notifyQueueTableName.isEmpty()) {
                tableName = notifyQueueTableName;
            }
            Connection objConn = null;
            PreparedStatement queryInsert = null;
            try {
                objConn = dataSource.getConnection();
                // Set explicitly to writable because the same DataSource also hands out
                // connections that get, list and retentionList mark read-only.
                objConn.setReadOnly(false);
                // Only the four caller-supplied columns are written; id, timestamps, retry count
                // and status are not set here, so their values come from the database.
                queryInsert = objConn.prepareStatement("INSERT INTO " + tableName + " (notify_url,object_id,object_type,notify_type) "
                        + "VALUES (?,?,?,?)");
                queryInsert.setString(1, queueItem.getNotifyUrl());
                queryInsert.setString(2, queueItem.getObjectId());
                queryInsert.setString(3, queueItem.getObjectType());
                queryInsert.setString(4, queueItem.getNotifyType());
                queryInsert.executeUpdate();

            } catch (Exception ex) {

                // Logged and then rethrown so the caller sees the failure; the finally block still
                // closes the statement and connection.
                logger.error(ex.getMessage(), ex);
                throw ex;
            } finally {
                // Each close has its own try, so a failing statement close cannot prevent the
                // connection close, and close errors are only logged so they never replace the
                // exception already propagating.
                try {
                    if (queryInsert != null) {
                        queryInsert.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
                try {
                    if (objConn != null) {
                        objConn.close();
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

    }

    /**
     * This method is used to get a notification item from persistent storage
     *
     * @param licenceQueueId ID of the object you want to retrive
     * @return notification item corresponding to given ID
     */
    @Override
    public NotifyQueueItem get(Long licenceQueueId) {
        NotifyQueueItem retval = null;
        Connection objConn = null;
        ResultSet itemRes = null;
        PreparedStatement query = null;
        try {
            String tableName = "mob_notify_queue";
            if (notifyQueueTableName != null && !notifyQueueTableName.isEmpty()) {
                tableName = notifyQueueTableName;
            }
            objConn = dataSource.getConnection();
            // Marks the connection read-only since this method only selects.
            objConn.setReadOnly(true);
            query = objConn.prepareStatement("select * from " + tableName
                    + " where id = ?");
            query.setLong(1, licenceQueueId);
            itemRes = query.executeQuery();
            // Only the first matching row is read; when no row has the id, null is returned.
            if (itemRes.next()) {
                retval = new NotifyQueueItem();
                retval.setId(itemRes.getLong("id"));
                retval.setNotifyUrl(itemRes.getString("notify_url"));
                retval.setInsertTs(itemRes.getTimestamp("notify_insert_ts"));
                retval.setObjectId(itemRes.getString("object_id"));
                retval.setObjectType(itemRes.getString("object_type"));
                retval.setNotifyType(itemRes.getString("notify_type"));
                retval.setRetryCount(itemRes.getInt("retry_count"));
                retval.setNotifySendTs(itemRes.getTimestamp("notify_send_ts"));
                retval.setNotifyStatus(itemRes.getString("notify_status"));
            }

        } catch (Exception ex) {

            // Failures are swallowed and the caller receives null, the same result as for a
            // missing id.
            logger.error(ex.getMessage(), ex);
        } finally {
            // Resources close in reverse order of opening: result set, statement, then connection.
            try {
                if (itemRes != null) {
                    itemRes.close();
                }
            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
            }
            try {
                if (query != null) {
                    query.close();
                }
            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
            }
            try {
                if (objConn != null) {
                    objConn.close();
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return retval;
    }

    /**
     * This method is used to update a notification item in persistent storage
     *
     * @param queueItem consist of the object you want to update into
     * storage and type of notification
     */
    @Override
    public void update(NotifyQueueItem queueItem) throws SQLException {
        if (dataSource == null) {
            logger.warn("No datasource configured for JDBCNotifyStorageEngine");
        } else {
            Connection objConn = null;
            PreparedStatement queryUpdate = null;
            try {
                String tableName = "mob_notify_queue";
                if (notifyQueueTableName != null && !notifyQueueTableName.isEmpty()) {
                    tableName = notifyQueueTableName;
                }
                objConn = dataSource.getConnection();
                objConn.setReadOnly(false);
                // Only status, retry count and send time change; every other column keeps its
                // stored value, and the row is chosen by id alone.
                queryUpdate = objConn.prepareStatement("UPDATE " + tableName + " set notify_status = ?, retry_count = ?, notify_send_ts = ? where id = ?");
                queryUpdate.setString(1, queueItem.getNotifyStatus());
                queryUpdate.setInt(2, queueItem.getRetryCount());
                // A missing send time is written as an explicitly typed SQL NULL, clearing any
                // earlier value in the column.
                if (queueItem.getNotifySendTs() != null) {
                    queryUpdate.setTimestamp(3, queueItem.getNotifySendTs());
                } else {
                    queryUpdate.setNull(3, Types.TIMESTAMP);
                }
                queryUpdate.setLong(4, queueItem.getId());
                queryUpdate.executeUpdate();
            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
                throw ex;
            } finally {
                try {
                    if (queryUpdate != null) {
                        queryUpdate.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
                try {
                    if (objConn != null) {
                        objConn.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * This method is used to get a list of notification items from persistent
     * storage
     *
     * @param retryCount is number of retries notification can have
     * @param notifyExpireTime is time in ms the notification can spend in the
     * queue
     * @return notification items corresponding to given retry count and expire
     * time
     */
    @Override
    public List<NotifyQueueItem> list(Integer retryCount, Long notifyExpireTime) {
        // Created up front so every path, including a missing DataSource or a failed query,
        // returns a list rather than null.
        List<NotifyQueueItem> retval = new ArrayList<NotifyQueueItem>();
        if (dataSource == null) {
            logger.warn("No datasource configured for JDBCNotifyStorageEngine");
        } else {
            Connection objConn = null;
            ResultSet queueRes = null;
            PreparedStatement query = null;
            try {

                String tableName = "mob_notify_queue";
                if (notifyQueueTableName != null && !notifyQueueTableName.isEmpty()) {
                    tableName = notifyQueueTableName;
                }
                objConn = dataSource.getConnection();
                objConn.setReadOnly(true);
                // The cutoff is in epoch milliseconds: with notifyExpireTime 3600000 and a current
                // time of 10000000, expireTime is 6400000, so only items inserted within the last
                // hour qualify.
                Long expireTime = (new Date().getTime()) - notifyExpireTime;
                // A null status is tested separately because a SQL comparison with NULL is never
                // true, so those rows would otherwise drop out. retry_count must be strictly below
                // retryCount, so retryCount 3 keeps counts 0 to 2. Newest items come first.
                query = objConn.prepareStatement("select * from " + tableName
                        + " where (notify_status is null or notify_status != ?) and (retry_count < ? and notify_insert_ts >= ?) order by notify_insert_ts desc");
                query.setString(1, "OK");
                query.setInt(2, retryCount);
                query.setTimestamp(3, new Timestamp(expireTime));
                queueRes = query.executeQuery();
                // Every qualifying row is mapped with the same columns as get.
                while (queueRes.next()) {
                    NotifyQueueItem notifyItem = new NotifyQueueItem();
                    notifyItem.setId(queueRes.getLong("id"));
                    notifyItem.setNotifyUrl(queueRes.getString("notify_url"));
                    notifyItem.setObjectId(queueRes.getString("object_id"));
                    notifyItem.setObjectType(queueRes.getString("object_type"));
                    notifyItem.setNotifyType(queueRes.getString("notify_type"));
                    notifyItem.setRetryCount(queueRes.getInt("retry_count"));
                    notifyItem.setInsertTs(queueRes.getTimestamp("notify_insert_ts"));
                    notifyItem.setNotifySendTs(queueRes.getTimestamp("notify_send_ts"));
                    notifyItem.setNotifyStatus(queueRes.getString("notify_status"));
                    retval.add(notifyItem);
                }
            } catch (Exception ex) {

                // On failure the rows collected so far are returned, so the list may be partial.
                logger.error(ex.getMessage(), ex);
            } finally {

                try {
                    if (queueRes != null) {
                        queueRes.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
                try {
                    if (query != null) {
                        query.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }

                try {
                    if (objConn != null) {
                        objConn.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        return retval;
    }

    /**
     * This method is used to get a list of notification items from persistent
     * storage
     *
     * @param retryCount is number of retries notification can have
     * @param queueRetention is time in ms the notification should have in the
     * queue
     * @return notification items inserted before the retention time
     */
    @Override
    public List<NotifyQueueItem> retentionList(Integer retryCount, Long queueRetention) {
        List<NotifyQueueItem> retval = new ArrayList<NotifyQueueItem>();
        if (dataSource == null) {
            logger.warn("No datasource configured for JDBCNotifyStorageEngine");
        } else {
            Connection objConn = null;
            ResultSet queueRes = null;
            PreparedStatement query = null;
            try {

                String tableName = "mob_notify_queue";
                if (notifyQueueTableName != null && !notifyQueueTableName.isEmpty()) {
                    tableName = notifyQueueTableName;
                }
                objConn = dataSource.getConnection();
                objConn.setReadOnly(true);
                // With queueRetention 86400000, one day, the cutoff is now minus a day, and every
                // item inserted at or before it is returned newest first, whatever its status or
                // retry count.
                Long now = new Date().getTime();
                Long deleteRetention = now - queueRetention;
                query = objConn.prepareStatement("select * from " + tableName
                        + " where notify_insert_ts <= ? order by notify_insert_ts desc");

                query.setTimestamp(1, new Timestamp(deleteRetention));
                queueRes = query.executeQuery();
                while (queueRes.next()) {
                    NotifyQueueItem notifyItem = new NotifyQueueItem();
                    notifyItem.setId(queueRes.getLong("id"));
                    notifyItem.setNotifyUrl(queueRes.getString("notify_url"));
                    notifyItem.setObjectId(queueRes.getString("object_id"));
                    notifyItem.setObjectType(queueRes.getString("object_type"));
                    notifyItem.setNotifyType(queueRes.getString("notify_type"));
                    notifyItem.setRetryCount(queueRes.getInt("retry_count"));
                    notifyItem.setInsertTs(queueRes.getTimestamp("notify_insert_ts"));
                    notifyItem.setNotifySendTs(queueRes.getTimestamp("notify_send_ts"));
                    notifyItem.setNotifyStatus(queueRes.getString("notify_status"));
                    retval.add(notifyItem);
                }
            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
            } finally {

                try {
                    if (queueRes != null) {
                        queueRes.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
                try {
                    if (query != null) {
                        query.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }

                try {
                    if (objConn != null) {
                        objConn.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        return retval;
    }

    /**
     * This method is used to delete a notification item from persistent storage
     *
     * @param queueItem consist of the object you want to delete from
     * storage
     */
    @Override
    public void delete(NotifyQueueItem queueItem) throws SQLException {
        if (dataSource == null) {
            logger.warn("No datasource configured for JDBCNotifyStorageEngine");
        } else {
            Connection objConn = null;
            PreparedStatement queryDelete = null;
            try {
                String tableName = "mob_notify_queue";
                if (notifyQueueTableName != null && !notifyQueueTableName.isEmpty()) {
                    tableName = notifyQueueTableName;
                }
                objConn = dataSource.getConnection();
                objConn.setReadOnly(false);
                // Matches on id only, so the other fields of queueItem are ignored; an id with no
                // row deletes nothing and raises no error.
                queryDelete = objConn.prepareStatement("delete from " + tableName + " where id = ?");
                queryDelete.setLong(1, queueItem.getId());
                queryDelete.executeUpdate();
            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
                throw ex;
            } finally {
                try {
                    if (queryDelete != null) {
                        queryDelete.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
                try {
                    if (objConn != null) {
                        objConn.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * This method is used to get a list of domain params by object id
     *
     * @param objectId is object to identify the domain
     * @param notifyType is notification type
     * @param domParamTableName is domain parameter table name
     * @param domParamTableDomId is a domain id column name in the domain
     * parameter table
     * @return domain parameters corresponding to given object
     */
    @Override
    public List<DomainParams> getDomainParamsByObjectID(String objectId, String notifyType, String domParamTableName,
            String domParamTableDomId) throws SQLException {
        List<DomainParams> retval = new ArrayList<DomainParams>();
        if (dataSource == null) {
            logger.warn("No datasource configured for JDBCNotifyStorageEngine");
        } else {
            Connection objConn = null;
            ResultSet paramRes = null;
            PreparedStatement query = null;
            try {

                // The connection is opened before the type check, so a non-matching type still
                // opens and closes a connection and returns an empty list.
                objConn = dataSource.getConnection();
                objConn.setReadOnly(true);
                // The comparison ignores case, and only OTP activation notifications look up
                // domain parameters; any other type yields an empty list.
                if (NotifyTypeEnum.OTPACTIVATIONNOTIFY.getNotifyType().equalsIgnoreCase(notifyType)) {
                    // The domain is the part of the object id after the last '@'
                    int indexchiocciola = objectId.lastIndexOf("@");
                    // lastIndexOf returns -1 when there is no '@', so the whole id is used:
                    // "a@b@dom" gives "dom", "dom" gives "dom", and "user@" gives an empty string.
                    String userDomain = objectId.substring(indexchiocciola + 1, objectId.length());
                    // userDomain is never null at this point; the empty case, an id ending in '@',
                    // skips the query and returns an empty list.
                    if (userDomain != null && !userDomain.isEmpty()) {
                        // The table and column names are concatenated into the SQL and must be
                        // valid identifiers; only the domain value is bound as a parameter.
                        query = objConn.prepareStatement("select * from " + domParamTableName + " where " + domParamTableDomId + " = ?");
                        query.setString(1, userDomain);
                        paramRes = query.executeQuery();
                        // Each matching row becomes one entry carrying its key, text value and
                        // binary value; a domain with no rows yields an empty list.
                        while (paramRes.next()) {
                            DomainParams domParams = new DomainParams();
                            domParams.setDomainKey(paramRes.getString("domain_key"));
                            domParams.setDomainValue(paramRes.getString("value"));
                            domParams.setDomainBlobValue(paramRes.getBytes("blobvalue"));
                            retval.add(domParams);
                        }
                    }
                }

            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
                // Unlike list and get, failures here reach the caller after being logged, and no
                // partial list is returned.
                throw ex;
            } finally {
                try {
                    if (paramRes != null) {
                        paramRes.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
                try {
                    if (query != null) {
                        query.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }

                try {
                    if (objConn != null) {
                        objConn.close();
                    }
                } catch (Exception ex) {

                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        return retval;
    }
}
