/*
 * Checks binding gates against the test server: members made by one gate are bound by name or in
 * counter order, a member held by one gate is refused to others until unbound, a foreign lock node
 * blocks binding, and calls made out of order throw IllegalStateException.
 */
package tenx.common.zookeeper;

import static org.junit.Assert.*;

import org.junit.Test;

public class BasicBindingGateTest extends ZkTestBase
{
	@Test
	public void bindsMembersByNameAndInCounterOrder() throws Exception
	{
		BasicBindingGate owner = new BasicBindingGate("/bind", APP);
		owner.create("task", "task-data");
		// newAction is needed between creates; forbiddenTransitionsThrow shows a second create
		// without it throwing.
		owner.newAction();
		owner.create("other", "other-data");
		owner.newAction();
		assertThrows(IllegalArgumentException.class, () -> owner.create("task", "again"));
		
		BasicBindingGate byName = new BasicBindingGate(connect(), "/bind", APP);
		assertFalse(byName.bind("nothing"));
		assertTrue(byName.bind("task"));
		// The bound node is the member name, an underscore, 13 characters from a-z and 2-7, an
		// underscore and a ten-digit counter.
		assertTrue(byName.getBoundNodeName().matches("task_[a-z2-7]{13}_\\d{10}"));
		assertEquals("task-data", byName.read());
		assertTrue(byName.isGated());
		
		BasicBindingGate next = new BasicBindingGate("/bind", APP);
		assertFalse("task is bound by another gate", next.bind("task"));
		// With no name, bind takes a free member; task is held by byName, so it lands on other.
		assertTrue(next.bind());
		assertTrue(next.getBoundNodeName().startsWith("other_"));
		assertEquals("other-data", next.read());
		
		BasicBindingGate late = new BasicBindingGate("/bind", APP);
		assertFalse("no member is free", late.bind());
		
		byName.unbind();
		assertFalse(byName.isGated());
		assertTrue(late.bind());
		assertTrue(late.getBoundNodeName().startsWith("task_"));
		
		next.delete();
		// Only task remains after next deletes the member it bound.
		assertEquals(1, owner.getChildrenCount());
	}
	
	@Test
	public void aLostRaceLeavesTheMemberFreeForTheNextBinder() throws Exception
	{
		BasicBindingGate owner = new BasicBindingGate("/race", APP);
		owner.create("member", "");
		NZookeeper rival = connect();
		String locks = "/race/" + rival.getChildren("/race").get(0) + "/locks";
		rival.createPersistentNode(locks, null);
		// The rival's lock node sits under the member's locks child, so it comes first and the
		// next bind fails until it is deleted.
		String rivalLock = rival.createEphemeralSequentialNode(locks + "/lock", null);
		
		assertFalse("the rival's lock node is lowest", new BasicBindingGate("/race", APP).bind());
		rival.delete(rivalLock);
		assertTrue(new BasicBindingGate("/race", APP).bind());
		rival.close();
	}
	
	@Test
	public void forbiddenTransitionsThrow() throws Exception
	{
		BasicBindingGate gate = new BasicBindingGate("/bindstates", APP);
		gate.create("job", "");
		assertThrows(IllegalStateException.class, () -> gate.create("more", ""));
		assertThrows(IllegalStateException.class, () -> gate.unbind());
		assertThrows(IllegalStateException.class, () -> gate.delete());
		gate.newAction();
		assertTrue(gate.bind());
		assertThrows(IllegalStateException.class, () -> gate.bind());
		assertThrows(IllegalStateException.class, () -> gate.newAction());
		gate.unbind();
		assertThrows(IllegalStateException.class, () -> gate.unbind());
	}
}
