-- Tabelle lette e scritte da zalmeno (MariaDB/MySQL)

-- job dello scheduler JdbcScheduler (il nome della tabella e' scelto dall'applicazione)
CREATE TABLE zalmeno_jobs (
    name VARCHAR(100) NOT NULL PRIMARY KEY,
    enabled CHAR(1) NOT NULL DEFAULT 'Y',
    runningCondition VARCHAR(100) NOT NULL,
    lastCompleteWorkSetTime BIGINT NOT NULL DEFAULT 0,
    lastUpdateTime BIGINT NOT NULL DEFAULT 0,
    currentHost VARCHAR(255) NULL,
    workIndex INT NOT NULL DEFAULT 0,
    statusFile VARCHAR(1024) NULL,
    jobClass VARCHAR(255) NOT NULL
);

-- coda sms (SmsQueueJob, SmsQueueRetentionJob)
CREATE TABLE sms_queue (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sms_external_id VARCHAR(255) NULL,
    provider_name VARCHAR(100) NULL,
    sender VARCHAR(100) NULL,
    recipient VARCHAR(100) NULL,
    message TEXT NULL,
    message_type VARCHAR(50) NULL,
    message_status VARCHAR(50) NULL,
    retry_count INT NOT NULL DEFAULT 0,
    insert_ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_ts TIMESTAMP NULL DEFAULT NULL,
    delivery_date TIMESTAMP NULL DEFAULT NULL,
    aid_domain_id VARCHAR(255) NULL
);

-- parametri per dominio (SMS_*, DOMAIN_NOTIFY_ADMIN_*)
CREATE TABLE aid_def_domain_parameters_t (
    aid_domain_id VARCHAR(255) NOT NULL,
    domain_key VARCHAR(100) NOT NULL,
    value VARCHAR(4000) NULL,
    blobvalue BLOB NULL,
    PRIMARY KEY (aid_domain_id, domain_key)
);

-- coda notifiche (notify_queue_tablename, NotifyQueueJob, NotifyQueueRetentionJob)
CREATE TABLE mob_notify_queue (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    notify_url VARCHAR(1024) NULL,
    object_id VARCHAR(255) NULL,
    object_type VARCHAR(100) NULL,
    notify_type VARCHAR(100) NULL,
    retry_count INT NOT NULL DEFAULT 0,
    notify_insert_ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    notify_send_ts TIMESTAMP NULL DEFAULT NULL,
    notify_status VARCHAR(10) NULL
);

-- eventi di sicurezza (tabella_eventi_sicurezza, WriteSecurityEvent, LoginSecurityEventManager)
CREATE TABLE eventi_sicurezza (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    nomeutente VARCHAR(255) NULL,
    tipo_evento_id VARCHAR(20) NOT NULL,
    reference_data VARCHAR(255) NULL,
    event_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    notify_date TIMESTAMP NULL DEFAULT NULL,
    notify_attemps INT NOT NULL DEFAULT 0
);
