/*
 * Purges old security events as a scheduled JDBC job. Each doWork call passes this job's logger
 * and config to LoginSEManagerFactory, takes its manager and deletes events older than the
 * retention window through the DataSource. setConfig and setDataSource must be called before the
 * job runs.
 */
package zalmeno.securityevents;

import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcSimpleJob;
import zalmeno.tomcatutils.WebAppConfig;

import java.sql.Timestamp;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class JobSecurityEventRetention extends JdbcSimpleJob{

    public LoginSecurityEventManager loginSecurityEventManager;

    public DataSource dataSource;
    
    public WebAppConfig config;
    
    public Logger logger;
    
    public JobSecurityEventRetention(String name, JdbcScheduler scheduler,Logger logger) {
        super(name,scheduler,logger);
        // The same logger is handed to the factory on every run in doWork.
        this.logger=logger;
    }
    
    public void setloginSecurityEventManager(LoginSecurityEventManager lsem){
        this.loginSecurityEventManager=lsem;
    }
    
    
    @Override
    public boolean doWork()
    {
        // The logger and config reach the factory before getInstance, and the field from
        // setloginSecurityEventManager is replaced here on each run.
        LoginSEManagerFactory.setLogger(this.logger);
        LoginSEManagerFactory.loadParamsConfig(this.config);
        this.loginSecurityEventManager= LoginSEManagerFactory.getInstance();
        // The cutoff is now minus the retention in milliseconds: a retention of 86,400,000 at a
        // clock of 1,000,000,000,000 gives 999,913,600,000, one day back.
        Timestamp retentionTime = new Timestamp(System.currentTimeMillis() - loginSecurityEventManager.getRetentionTime());
        try {
            loginSecurityEventManager.deleteEvents(dataSource, retentionTime);
        } catch (Exception ex) {
            // Failures are logged at SEVERE through java.util.logging, and the method still
            // returns true.
            java.util.logging.Logger.getLogger(JobSecurityEventRetention.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    public void setDataSource(DataSource dataSource){
        this.dataSource=dataSource;
    }
    
    public void setConfig(WebAppConfig config){
        this.config=config;
    }
    
}
