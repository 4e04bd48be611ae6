/*
 * Holds one operation's execution-time figures and run count. Only the count changes through logic
 * of its own, by one per increaseCountExecutions; min, max and average are whatever callers set.
 * emptyStatistics zeroes all four while keeping the operation id.
 */
package zalmeno.statistics.bean;

/**
 * Tempi di esecuzione (nanosecondi) e numero di esecuzioni di un'operazione
 */
public class OperationStatistics
{
    private String operationId;
    /**
     * 0 is both the starting value and what emptyStatistics restores.
     */
    private long minExecutionTime = 0;
    private long maxExecutionTime = 0;
    private long avgExecutionTime = 0;
    private long countExecutions = 0;

    public OperationStatistics(String operationId)
    {
        // The id is fixed at construction; there is no setter for it.
        this.operationId = operationId;
    }

    public String getOperationId()
    {
        return operationId;
    }

    public long getMinExecutionTime()
    {
        return minExecutionTime;
    }

    public void setMinExecutionTime(long minExecutionTime)
    {
        this.minExecutionTime = minExecutionTime;
    }

    public long getMaxExecutionTime()
    {
        return maxExecutionTime;
    }

    public void setMaxExecutionTime(long maxExecutionTime)
    {
        this.maxExecutionTime = maxExecutionTime;
    }

    public long getAvgExecutionTime()
    {
        return avgExecutionTime;
    }

    public void setAvgExecutionTime(long avgExecutionTime)
    {
        this.avgExecutionTime = avgExecutionTime;
    }

    public long getCountExecutions()
    {
        return countExecutions;
    }

    public void setCountExecutions(long countExecutions)
    {
        this.countExecutions = countExecutions;
    }

    public void increaseCountExecutions()
    {
        countExecutions++;
    }

    public void emptyStatistics()
    {
        minExecutionTime = 0;
        maxExecutionTime = 0;
        avgExecutionTime = 0;
        countExecutions = 0;
    }
}
