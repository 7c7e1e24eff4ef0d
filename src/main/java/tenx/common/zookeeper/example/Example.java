/*
 * Runs each gate once against its own path under /example and prints what it reads back: a lock
 * taken and released, an offset written and read under the lock, a member created by one binding
 * gate and bound by another, a keyed write and read, and two quick QuartzGate checks. Each gate is
 * closed or disposed before the next one starts.
 */
package tenx.common.zookeeper.example;

import java.util.UUID;

import tenx.common.json.JobJson;
import tenx.common.zookeeper.BasicBindingGate;
import tenx.common.zookeeper.BasicLockGate;
import tenx.common.zookeeper.GeneralLockGate;
import tenx.common.zookeeper.OffsetGate;
import tenx.common.zookeeper.QuartzGate;

/**
 * Uses each gate once against the server that app.properties names (localhost:2181 as shipped).
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		final String app = "example";
		
		BasicLockGate lockGate = new BasicLockGate("/example/lock", app, true);
		lockGate.lock();
		System.out.println("BasicLockGate locked: " + lockGate.isGated());
		lockGate.unlock();
		System.out.println("BasicLockGate unlocked: " + !lockGate.isGated());
		lockGate.close();
		
		OffsetGate offsetGate = new OffsetGate("/example/offset", app);
		offsetGate.lock();
		offsetGate.write(42);
		System.out.println("OffsetGate offset: " + offsetGate.read());
		offsetGate.unlock();
		offsetGate.dispose();
		
		BasicBindingGate creator = new BasicBindingGate("/example/bind", app);
		creator.create("member", "member data");
		// A second gate binds the member by the name given to create and reads back the data
		// stored with it.
		BasicBindingGate binder = new BasicBindingGate("/example/bind", app);
		System.out.println("BasicBindingGate bound: " + binder.bind("member") + " to " + binder.getBoundNodeName()
				+ " holding '" + binder.read() + "'");
		binder.delete();
		binder.close();
		creator.close();
		
		GeneralLockGate general = new GeneralLockGate(app);
		general.createPersistentNodeIfNotExist("/example/general", "");
		// The key that lock returns must be handed to write, read and unlock.
		UUID key = general.lock("/example/general");
		general.write("/example/general", "written under the lock", key);
		System.out.println("GeneralLockGate read: '" + general.read("/example/general", key) + "'");
		general.unlock(key);
		general.close();
		
		QuartzGate quartz = new QuartzGate(new JobJson("example", "job", null), app);
		System.out.println("QuartzGate canRun: " + quartz.canRun());
		// This call comes straight after the first, inside the job's default tolerance, which
		// QuartzGateTest expects to be refused.
		System.out.println("QuartzGate canRun again: " + quartz.canRun());
		quartz.dispose();
	}
}
