/*
 * Checks that QuartzGate allows one run per tolerance period and keeps the time of the latest
 * allowed run under a lowercased path.
 */
package tenx.common.zookeeper;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.Test;

import tenx.common.json.JobJson;
import tenx.common.utils.datetime.DateTimeUtilities;

public class QuartzGateTest extends ZkTestBase
{
	@Test
	public void firesOncePerTolerancePeriod() throws Exception
	{
		QuartzGate gate = new QuartzGate(new JobJson("Group", "Short", Period.seconds(1)), APP);
		assertTrue(gate.canRun());
		assertFalse(gate.canRun());
		Thread.sleep(1200);
		assertTrue(gate.canRun());
		
		NZookeeper zk = connect();
		// Group and Short become /tenx/group/short/quartz; the text must parse as a time within
		// the last second, so it was written by the third canRun.
		String stored = new String(zk.read("/tenx/group/short/quartz"));
		DateTime fired = DateTimeUtilities.GetDateFromString(stored, new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"});
		assertTrue(fired.isAfter(DateTime.now().minusSeconds(1)));
		zk.close();
		gate.dispose();
	}
	
	@Test
	public void defaultsToTwoMinutes() throws Exception
	{
		QuartzGate gate = new QuartzGate(new JobJson("group", "default", null), APP);
		assertTrue(gate.canRun());
		Thread.sleep(1200);
		// With no period of its own, the job is still refused 1.2 seconds after the first run.
		assertFalse(gate.canRun());
		gate.dispose();
	}
}
