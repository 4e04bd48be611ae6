/*
 * Stores SMS queue entries in an sms_queue table through plain JDBC, and reads per-domain SMS
 * settings from a domain parameter table. Every operation borrows its own connection from the
 * injected DataSource and runs one prepared statement. Its finally block then closes the result
 * set, statement and connection in that order, so no connection is held between calls. Writes
 * (put, update, delete) log failures and rethrow them to the caller. Reads (get, list,
 * retentionList, retrieveDomainsCustomParams) log failures and return null or whatever they had
 * collected so far. Apart from put, which does nothing without a DataSource, every method needs
 * the DataSource set first, and the shared logger must be set before any failure is logged.
 */
package zalmeno.smsutils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class JDBCSmsStorageEngine implements SmsStorageEngine {

    /**
     * Source of a fresh connection for every call; nothing else keeps connection state between
     * calls.
     */
    protected DataSource dataSource;
    /**
     * Static, so calling setDefaultLogger on any instance replaces the logger for every instance;
     * every catch block writes through it.
     */
    protected static Logger logger;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDefaultLogger(Logger loggerConfig) {
        logger = loggerConfig;
    }

    /**
     * Inserts one new row. id, insert_ts and update_ts are not in the column list, so the database
     * supplies whatever defaults it defines for them. When no DataSource is set, the call returns
     * without writing and without raising any error.
     */
    public void put(SmsQueueItem queueItem) throws SQLException {
        if (dataSource != null) {
            Connection objConn = null;
            PreparedStatement queryInsert = null;
            try {
                objConn = dataSource.getConnection();
                // The mode is set explicitly in every method, so it does not depend on the state
                // the connection arrived in.
                objConn.setReadOnly(false);
                queryInsert = objConn.prepareStatement("INSERT INTO sms_queue ("
                        + "sms_external_id,"
                        + "provider_name,"
                        + "sender,"
                        + "recipient,"
                        + "message,"
                        + "message_type,"
                        + "message_status,"
                        + "retry_count,"
                        + "delivery_date,"
                        + "aid_domain_id)"
                        + " VALUES "
                        + "(?,?,?,?,?,?,?,?,?,?)");
                queryInsert.setString(1, queueItem.getSmsExternalIdentifier());
                queryInsert.setString(2, queueItem.getProviderName());
                queryInsert.setString(3, queueItem.getSender());
                queryInsert.setString(4, queueItem.getRecipient());
                queryInsert.setString(5, queueItem.getMessage());
                queryInsert.setString(6, queueItem.getMessageType());
                queryInsert.setString(7, queueItem.getMessageStatus());
                queryInsert.setInt(8, queueItem.getRetryCount());
                // A missing delivery date is bound as a typed SQL NULL, which is exactly what the
                // delivery_date is null filter in list looks for.
                if (queueItem.getDeliveryDate() != null) {
                    queryInsert.setTimestamp(9, queueItem.getDeliveryDate());
                } else {
                    queryInsert.setNull(9, java.sql.Types.TIMESTAMP);
                }
                queryInsert.setString(10, queueItem.getSmsDomainId());

                queryInsert.executeUpdate();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Rethrown after logging so the caller learns the insert failed; the finally block
                // still closes the statement and connection before the exception leaves the
                // method.
                throw ex;
            } finally {
                // The statement and the connection are closed in separate try blocks, so an error
                // closing the statement is only logged and the connection is still closed.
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
     * Loads the row with the given id, or returns null when no row matches. Any error is logged
     * and also yields null, including a null id failing to unbox in setLong. So a null result can
     * mean either absence or failure.
     */
    public SmsQueueItem get(Long smsQueueId) {
        Connection objConn = null;
        ResultSet itemRes = null;
        PreparedStatement query = null;
        SmsQueueItem retval = null;
        try {
            objConn = dataSource.getConnection();
            objConn.setReadOnly(true);

            query = objConn.prepareStatement("select * from sms_queue where id = ?");
            query.setLong(1, smsQueueId);

            itemRes = query.executeQuery();

            // At most one row is read. Every column is copied, including insert_ts and update_ts,
            // which put never writes itself.
            if (itemRes.next()) {
                retval = new SmsQueueItem();
                retval.setId(itemRes.getLong("id"));
                retval.setSmsDomainId(itemRes.getString("aid_domain_id"));
                retval.setSmsExternalIdentifier(itemRes.getString("sms_external_id"));
                retval.setProviderName(itemRes.getString("provider_name"));
                retval.setSender(itemRes.getString("sender"));
                retval.setRecipient(itemRes.getString("recipient"));
                retval.setMessage(itemRes.getString("message"));
                retval.setMessageType(itemRes.getString("message_type"));
                retval.setMessageStatus(itemRes.getString("message_status"));
                retval.setRetryCount(itemRes.getInt("retry_count"));
                retval.setInsertTs(itemRes.getTimestamp("insert_ts"));
                retval.setUpdateTs(itemRes.getTimestamp("update_ts"));
                retval.setDeliveryDate(itemRes.getTimestamp("delivery_date"));
            }
        } catch (Exception ex) {
            // Not rethrown, unlike in the write methods; the finally block still releases
            // everything and the method returns null or the item already built.
            logger.error(ex.getMessage(), ex);
        } finally {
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
     * Rewrites only the sending-state fields of the row whose id matches; provider, sender,
     * recipient, message type and domain id keep their stored values. update_ts is taken from the
     * item as given, not from the clock. If no row matches, nothing changes and no error is
     * raised.
     */
    public void update(SmsQueueItem queueItem) throws SQLException {
        Connection objConn = null;
        PreparedStatement queryUpdate = null;
        try {
            objConn = dataSource.getConnection();
            objConn.setReadOnly(false);

            queryUpdate = objConn.prepareStatement("UPDATE sms_queue set "
                    + "sms_external_id = ?, "
                    + "message = ?, "
                    + "message_status = ?, "
                    + "retry_count = ?, "
                    + "update_ts = ?, "
                    + "delivery_date = ? where id = ?");
            queryUpdate.setString(1, queueItem.getSmsExternalIdentifier());
            queryUpdate.setString(2, queueItem.getMessage());
            queryUpdate.setString(3, queueItem.getMessageStatus());
            queryUpdate.setInt(4, queueItem.getRetryCount());
            queryUpdate.setTimestamp(5, queueItem.getUpdateTs());
            // Same null handling as put, so clearing the delivery date makes the entry undelivered
            // again as far as list is concerned.
            if (queueItem.getDeliveryDate() != null) {
                queryUpdate.setTimestamp(6, queueItem.getDeliveryDate());
            } else {
                queryUpdate.setNull(6, java.sql.Types.TIMESTAMP);
            }
            queryUpdate.setLong(7, queueItem.getId());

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

    /**
     * Returns entries with no delivery date that are either still under the retry limit and inside
     * the age window, or already carry an external id; the newest come first. Errors are logged
     * and the items gathered so far are returned, so the list may be empty or partial.
     */
    public List<SmsQueueItem> list(Integer retryCount, Long smsExpireTime) {
        List<SmsQueueItem> retval = new ArrayList<SmsQueueItem>();
        Connection objConn = null;
        ResultSet queueRes = null;
        PreparedStatement query = null;
        try {
            objConn = dataSource.getConnection();
            objConn.setReadOnly(true);
            // Cutoff in epoch milliseconds. For example, with smsExpireTime 3600000 and the clock
            // at 10:00, rows inserted before 09:00 fail the age test. A null argument fails on
            // unboxing and produces an empty list.
            Long expireTime = new Date().getTime() - smsExpireTime;
            // The second branch of the OR has no retry or age limit, so any entry with an external
            // id is returned. The other entries need retry_count strictly below the bound:
            // retryCount 3 admits counts 0 to 2.
            query = objConn.prepareStatement("select * from sms_queue "
                    + "where delivery_date is null "
                    + "and ((retry_count < ? and insert_ts >= ?) or (sms_external_id is not null)) order by insert_ts desc");
            query.setInt(1, retryCount);
            query.setTimestamp(2, new Timestamp(expireTime));

            queueRes = query.executeQuery();
            // Each row becomes a new item with the same column mapping as get.
            while (queueRes.next()) {
                SmsQueueItem smsItem = new SmsQueueItem();
                smsItem.setId(queueRes.getLong("id"));
                smsItem.setSmsDomainId(queueRes.getString("aid_domain_id"));
                smsItem.setSmsExternalIdentifier(queueRes.getString("sms_external_id"));
                smsItem.setProviderName(queueRes.getString("provider_name"));
                smsItem.setSender(queueRes.getString("sender"));
                smsItem.setRecipient(queueRes.getString("recipient"));
                smsItem.setMessage(queueRes.getString("message"));
                smsItem.setMessageType(queueRes.getString("message_type"));
                smsItem.setMessageStatus(queueRes.getString("message_status"));
                smsItem.setRetryCount(queueRes.getInt("retry_count"));
                smsItem.setInsertTs(queueRes.getTimestamp("insert_ts"));
                smsItem.setUpdateTs(queueRes.getTimestamp("update_ts"));
                smsItem.setDeliveryDate(queueRes.getTimestamp("delivery_date"));

                retval.add(smsItem);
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
        return retval;
    }

    /**
     * Returns every row inserted at or before now minus queueRetention, whatever its delivery
     * state, newest first. Errors are logged and give an empty or partial list.
     */
    public List<SmsQueueItem> retentionList(Integer retryCount, Long queueRetention) {
        List<SmsQueueItem> retval = new ArrayList<SmsQueueItem>();
        Connection objConn = null;
        ResultSet queueRes = null;
        PreparedStatement query = null;
        try {
            objConn = dataSource.getConnection();
            objConn.setReadOnly(true);
            Long now = new Date().getTime();
            // For example, queueRetention 86400000 gives a cutoff one day back, so only rows at
            // least a day old are selected.
            Long deleteRetention = now - queueRetention;

            query = objConn.prepareStatement("select * from sms_queue "
                    + "where insert_ts <= ? order by insert_ts desc");

            query.setTimestamp(1, new Timestamp(deleteRetention));

            queueRes = query.executeQuery();
            while (queueRes.next()) {
                SmsQueueItem smsItem = new SmsQueueItem();
                smsItem.setId(queueRes.getLong("id"));
                smsItem.setSmsDomainId(queueRes.getString("aid_domain_id"));
                smsItem.setSmsExternalIdentifier(queueRes.getString("sms_external_id"));
                smsItem.setProviderName(queueRes.getString("provider_name"));
                smsItem.setSender(queueRes.getString("sender"));
                smsItem.setRecipient(queueRes.getString("recipient"));
                smsItem.setMessage(queueRes.getString("message"));
                smsItem.setMessageType(queueRes.getString("message_type"));
                smsItem.setMessageStatus(queueRes.getString("message_status"));
                smsItem.setRetryCount(queueRes.getInt("retry_count"));
                smsItem.setInsertTs(queueRes.getTimestamp("insert_ts"));
                smsItem.setUpdateTs(queueRes.getTimestamp("update_ts"));
                smsItem.setDeliveryDate(queueRes.getTimestamp("delivery_date"));

                retval.add(smsItem);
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
        return retval;
    }

    /**
     * Deletes by id alone; the item's other fields are ignored, and a missing row is not an error.
     */
    public void delete(SmsQueueItem queueItem) throws SQLException {
        Connection objConn = null;
        PreparedStatement queryDelete = null;
        try {
            objConn = dataSource.getConnection();
            objConn.setReadOnly(false);

            queryDelete = objConn.prepareStatement("delete from sms_queue where id = ?");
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

    /**
     * Builds a map from domain id to that domain's SMS settings, taken from the parameter table
     * for the keys listed in DomainCustomKeysEnum. Each list stored in the map holds one
     * SmsDomainCustomParams object that gathers all of the domain's recognised keys. Errors are
     * logged and the entries built so far are returned.
     */
    public HashMap<String, List<SmsDomainCustomParams>> retrieveDomainsCustomParams() {

        HashMap<String, List<SmsDomainCustomParams>> retval = new HashMap<String, List<SmsDomainCustomParams>>();
        Connection objConn = null;
        PreparedStatement queryParam = null;
        ResultSet objRes = null;
        try {
            objConn = this.dataSource.getConnection();
            objConn.setReadOnly(true);

            // Produces an SQL IN list with one quoted literal per enum constant, shaped like
            // ('k1','k2'); the trailing comma is removed before the closing parenthesis is
            // appended. The literals come only from the enum.
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            for (DomainCustomKeysEnum k : DomainCustomKeysEnum.values()) {
                builder.append("'" + k.getKey() + "',");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");

            // Ordering by domain id is required, because the loop below groups consecutive rows
            // and starts a new group whenever the domain id changes.
            queryParam = objConn.prepareStatement("select * from aid_def_domain_parameters_t where domain_key in "
                    + builder.toString() + " order by aid_domain_id,domain_key");
            objRes = queryParam.executeQuery();
            List<SmsDomainCustomParams> domSmsCustomParams = new ArrayList<SmsDomainCustomParams>();
            SmsDomainCustomParams smsCustomKey = new SmsDomainCustomParams();
            // Domain id of the previous row. It stays null until the first row has been read,
            // which stops that first row from closing an empty group.
            String aidDomainIdPost = null;
            String aidDomainId = "";

            while (objRes.next()) {
                aidDomainId = objRes.getString("aid_domain_id");
                String keyName = objRes.getString("domain_key");
                String keyValue = objRes.getString("value");

                // A change of domain closes the previous group. For example, rows (D1,alias),
                // (D1,url), (D2,alias) fill one object for D1. On the D2 row that object is added
                // to its list and stored under D1, then a fresh object and list are started for
                // D2.
                if (aidDomainIdPost != null && !aidDomainId.equals(aidDomainIdPost)) {
                    domSmsCustomParams.add(smsCustomKey);
                    if (retval.get(aidDomainId) == null) {
                        retval.put(aidDomainIdPost, domSmsCustomParams);
                    }
                    smsCustomKey = new SmsDomainCustomParams();
                    domSmsCustomParams = new ArrayList<SmsDomainCustomParams>();
                }
                // Keys are matched ignoring case; a key that matches none of these branches sets
                // nothing on the object.
                if (keyName.equalsIgnoreCase(DomainCustomKeysEnum.SMS_ALIAS.getKey())) {
                    smsCustomKey.setSmsAlias(keyValue);
                } else if (keyName.equalsIgnoreCase(
                        DomainCustomKeysEnum.SMS_ALTERNATIVE_URL.getKey())) {
                    smsCustomKey.setSmsAlternativeUrl(keyValue);
                } else if (keyName.equalsIgnoreCase(DomainCustomKeysEnum.SMS_PASSWORD.getKey())) {
                    smsCustomKey.setSmsPassword(keyValue);
                } else if (keyName.equalsIgnoreCase(DomainCustomKeysEnum.SMS_PROVIDER.getKey())) {
                    smsCustomKey.setSmsProvider(keyValue);
                } else if (keyName.equalsIgnoreCase(DomainCustomKeysEnum.SMS_QUALITY.getKey())) {
                    smsCustomKey.setSmsQuality(keyValue);
                } else if (keyName.equalsIgnoreCase(DomainCustomKeysEnum.SMS_URL.getKey())) {
                    smsCustomKey.setSmsUrl(keyValue);
                } else if (keyName.equalsIgnoreCase(DomainCustomKeysEnum.SMS_USERNAME.getKey())) {
                    smsCustomKey.setSmsUsername(keyValue);
                }
                aidDomainIdPost = objRes.getString("aid_domain_id");
            }

            //inserisco i parametri dell'ultimo dominio
            domSmsCustomParams.add(smsCustomKey);
            // Stores the last group, which the loop never closes itself. With no rows,
            // aidDomainIdPost is still null and the map stays empty.
            if (aidDomainIdPost != null && retval.get(aidDomainId) == null) {
                retval.put(aidDomainIdPost, domSmsCustomParams);
            }

        } catch (Exception ex) {
            // Logged only, so a failure midway returns the domains already stored and drops the
            // group still open.
            logger.error(ex.getMessage(), ex);
        } finally {
            try {
                if (objRes != null) {
                    objRes.close();
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            try {
                if (queryParam != null) {
                    queryParam.close();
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
}
