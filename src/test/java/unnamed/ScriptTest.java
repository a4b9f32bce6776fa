/*
 * Runs labels of /script/test.s through ScriptManager and logs what the registered commands pop,
 * to check argument order, results, waiting, jumps, sub-scripts and load errors. Each test clears
 * all scripts, registers this listener under "t", starts a label and ticks updateAll a fixed
 * number of times. The log string is the observable result.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script VM rules, run through ScriptManager as the game runs them (scripts in src/test/resources/script). */
public class ScriptTest implements ScriptListener {

	private final StringBuffer log = new StringBuffer();
	private Script waiting;
	private final ScriptManager manager = ScriptManager.getInstance();

	/**
	 * Arguments come off the stack last first: put3 reads the boolean pushed last, so the "order"
	 * label logs "1 two true" in source order.
	 */
	public void handleCommand(Script script, String command) {
		if (command.equals("put3")) {
			boolean third = script.readBoolean();
			String second = script.readString();
			log.append(script.readInt()).append(' ').append(second).append(' ').append(third);
		} else if (command.equals("put2")) {
			int second = script.readInt();
			log.append(script.readInt()).append(' ').append(second);
		} else if (command.equals("put")) {
			log.append(script.readInt());
		} else if (command.equals("keep")) {
			script.pushInt(9);                  // leaves its argument
		} else if (command.equals("plus")) {
			script.pushInt(script.readInt() + script.readInt());
		} else if (command.equals("yes")) {
			script.pushBoolean(true);
		} else if (command.equals("wait")) {
			// The paused script is kept so that the test can push a result and reactivate it,
			// which mimics a command that answers later.
			waiting = script;
			script.setActive(false);
		}
	}

	@BeforeClass
	public static void device() throws Exception {
		ImageManagerTest.useJ2seDisplay(); // the sub-script path loads ImageManager, and with it GameCanvas
	}

	@Before
	public void setUp() {
		// Drops scripts from earlier tests so that they don't run during this test's ticks.
		ScriptManager.clearAll();
		manager.register(this, "t");
	}

	/**
	 * Each updateAll call is one tick; the log holds everything that put commands wrote during
	 * them.
	 */
	private String run(String label, int ticks) {
		manager.getOrCreate("/script/test.s").start(label);
		for (int i = 0; i < ticks; i++) manager.updateAll();
		return log.toString();
	}

	@Test
	public void handlerPopsArgumentsLastFirst() {
		assertEquals("1 two true", run("order", 1));
	}

	@Test
	public void resultFeedsTheCallAndLeftArgumentsAreDropped() {
		assertEquals("1 9", run("result", 1));
	}

	@Test
	public void waitsUntilResumedAndReadsTheLaterResult() {
		assertEquals("", run("wait", 2));
		waiting.pushInt(4);
		waiting.setActive(true);
		manager.updateAll();
		assertEquals("4", log.toString());
	}

	@Test
	public void branchesAndGotos() {
		assertEquals("1", run("branch", 1));
	}

	@Test
	public void jumpBackWaitsForTheNextTick() {
		// Three ticks give "333": a backward jump yields until the next tick, so each tick runs
		// the loop body once.
		assertEquals("333", run("loop", 3));
	}

	@Test
	public void subScriptRunsWhileTheCallerWaitsForItsReturn() {
		ScriptBridge.clearStacks();
		manager.register(new ScriptBridge(), "temp");
		assertEquals("12", run("call", 1));
		manager.updateAll();
		assertEquals("123", log.toString());
	}

	@Test
	public void missingLabelOrFile() {
		// An unknown label writes nothing. A missing file or a goto to an undefined label throws a
		// RuntimeException that names the file or the label.
		assertEquals("", run("nosuch", 1));
		try {
			manager.getOrCreate("/script/none.s");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().indexOf("/script/none.s") >= 0);
		}
		try {
			manager.getOrCreate("/script/broken.s");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().indexOf("no label nowhere") >= 0);
		}
	}
}
