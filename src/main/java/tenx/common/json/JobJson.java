package tenx.common.json;

import org.joda.time.Period;

/**
 * A scheduled job as QuartzGate sees it: its group, its id and how long after one fire another
 * is refused.
 */
public class JobJson
{
	private final String _groupId;
	private final String _jobId;
	private final Period _queueTolerancePeriod;
	
	/**
	 * @param queueTolerancePeriod - null when the job has none of its own
	 */
	public JobJson(String groupId, String jobId, Period queueTolerancePeriod)
	{
		_groupId = groupId;
		_jobId = jobId;
		_queueTolerancePeriod = queueTolerancePeriod;
	}
	
	public String getGroupId()
	{
		return _groupId;
	}
	
	public String getJobId()
	{
		return _jobId;
	}
	
	public Period getQueueTolerancePeriod(Period defaultPeriod)
	{
		return _queueTolerancePeriod == null ? defaultPeriod : _queueTolerancePeriod;
	}
}
