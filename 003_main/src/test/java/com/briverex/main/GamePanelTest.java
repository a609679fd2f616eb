/*
 * Tests the rain simulator through its real window, its private fields and its key and mouse
 * handlers. start only waits for the game loop to run, so most tests act while the loop and a
 * start-phase timer are still live. They bundle their reads and key presses into one event-thread
 * task with edt so that nothing changes between them. Tests that call the private update
 * themselves stop the loop first with stopLoop, so their step is the only one that runs. The drops
 * are the Drop array in the field named drop, and each key changes every drop or a panel field.
 */
package com.briverex.main;

import static org.junit.Assert.*;

import com.briverex.entities.Drop;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GamePanelTest {

	private JFrame frame;
	private GamePanel panel;

	@Before
	public void start() throws Exception {
		frame = (JFrame) get(new Main(), "frame");
		panel = (GamePanel) frame.getContentPane().getComponent(0);
		long end = System.currentTimeMillis() + 20000;
		while (!(Boolean) get(panel, "running") && System.currentTimeMillis() < end) Thread.sleep(10);
		// Fails the test if running did not turn true within the 20 s wait.
		assertTrue((Boolean) get(panel, "running"));
	}

	@After
	public void close() throws Exception {
		// Stops the loop before disposing, so no thread keeps drawing into a closed window;
		// stopping an already stopped loop only joins a finished thread.
		stopLoop();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test
	public void startRainsThenEndsTheStartPhase() throws Exception {
		assertEquals("Simulatore di pioggia - By Rainmaker", frame.getTitle());
		assertEquals(800, frame.getWidth());
		assertEquals(600, frame.getHeight());
		assertTrue(frame.isResizable());
		assertNotNull(frame.getIconImage());
		double[] speeds = new double[1];
		Drop[][] drops = new Drop[1][];
		// Reads the drops, one speed and the phase fields in one event-thread task, so the start
		// phase cannot end between the reads.
		edt(() -> {
			drops[0] = drops();
			speeds[0] = drops[0][0].getMoveSpeed();
			assertTrue((Boolean) get(panel, "showStarting"));
			assertEquals(2000, (Double) get(panel, "velocity"), 0);
		});
		// The drop count lies between 700 and 1999, and each starting speed lies in [5.45, 6.6).
		assertTrue(drops[0].length >= 700 && drops[0].length <= 1999);
		for (Drop d : drops[0]) assertTrue(d.getMoveSpeed() >= 5.45 && d.getMoveSpeed() < 6.6);
		// Waits up to 60 s for the start phase to end on its own.
		long end = System.currentTimeMillis() + 60000;
		while ((Boolean) get(panel, "showStarting") && System.currentTimeMillis() < end) Thread.sleep(50);
		edt(() -> {
			assertFalse((Boolean) get(panel, "showStarting"));
			// Ending the start phase lowers each speed by exactly 3 and sets velocity to 1.
			assertEquals(speeds[0] - 3, drops[0][0].getMoveSpeed(), 1e-9);
			assertEquals(1, (Double) get(panel, "velocity"), 0);
		});
	}

	@Test
	public void rightAndLeftChangeTheSpeed() throws Exception {
		edt(() -> {
			Drop d = drops()[0];
			double speed = d.getMoveSpeed(), velocity = (Double) get(panel, "velocity");
			key(KeyEvent.VK_RIGHT);
			assertEquals(speed + 0.1, d.getMoveSpeed(), 1e-9);
			// RIGHT adds 0.1 to each drop's speed and 0.0001 per drop to velocity, so 1000 drops
			// add 0.1; LEFT takes both back.
			assertEquals(velocity + 0.0001 * drops().length, (Double) get(panel, "velocity"), 1e-6);
			key(KeyEvent.VK_LEFT);
			assertEquals(speed, d.getMoveSpeed(), 1e-9);
			assertEquals(velocity, (Double) get(panel, "velocity"), 1e-6);
		});
	}

	@Test
	public void upAndDownChangeTheScale() throws Exception {
		edt(() -> {
			// UP and DOWN change dropScale by one from its starting value of 1.
			key(KeyEvent.VK_UP);
			assertEquals(2, get(panel, "dropScale"));
			key(KeyEvent.VK_DOWN);
			assertEquals(1, get(panel, "dropScale"));
		});
	}

	@Test
	public void spacePausesAndResumes() throws Exception {
		stopLoop();
		edt(() -> {
			Drop d = drops()[0];
			d.setPosition(100, 100);
			key(KeyEvent.VK_SPACE);
			assertTrue((Boolean) get(panel, "isPaused"));
			// While paused, a step moves nothing; after resuming, one step moves the drop once.
			step();
			key(KeyEvent.VK_SPACE);
			assertFalse((Boolean) get(panel, "isPaused"));
			step();
			// Drop.update adds its speed to y and a tenth of it to x, so x ends above 100.
			assertEquals(100 + d.getMoveSpeed(), d.getY(), 1e-9);
			assertTrue(d.getX() > 100);
		});
	}

	@Test
	public void labelsFollowTheMouse() throws Exception {
		// The mouse at (120, 230) stores mx = 120 and my = 220, ten pixels above the pointer.
		panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 120, 230, 0, false));
		assertEquals(120, get(panel, "mx"));
		assertEquals(220, get(panel, "my"));
	}

	@Test
	public void dropsWrapAround() throws Exception {
		stopLoop();
		edt(() -> {
			Drop[] drops = drops();
			// A drop past the bottom restarts at y = -8 and one at the right edge at x = -0.1; the
			// exact checks hold for the random speeds.
			drops[0].setPosition(10, GamePanel.HEIGHT + 9);
			drops[1].setPosition(GamePanel.WIDTH, 50);
			step();
			assertEquals(-8, drops[0].getY(), 0);
			assertEquals(-0.1, drops[1].getX(), 0);
		});
	}

	@Test
	public void speedAndScaleFloorsAndPause() throws Exception {
		stopLoop();
		edt(() -> {
			Drop[] drops = drops();
			drops[0].setMoveSpeed(0.59);
			drops[1].setMoveSpeed(0.6);
			// LEFT lowers 0.6 to 0.5 but leaves 0.59 alone, since 0.49 would fall below the 0.5
			// floor.
			key(KeyEvent.VK_LEFT);
			assertEquals(0.59, drops[0].getMoveSpeed(), 0);
			assertEquals(0.5, drops[1].getMoveSpeed(), 1e-9);
			// Two DOWN presses from 1 stop at 0: the scale does not go negative.
			key(KeyEvent.VK_DOWN);
			key(KeyEvent.VK_DOWN);
			assertEquals(0, get(panel, "dropScale"));
			// Paused, so the step leaves the drop at (10, 20).
			key(KeyEvent.VK_SPACE);
			drops[0].setPosition(10, 20);
			step();
			assertEquals(10, drops[0].getX(), 0);
			assertEquals(20, drops[0].getY(), 0);
		});
	}

	/**
	 * Clears running, then waits up to 20 s for the loop thread to finish, so update is not
	 * running when a test calls it.
	 */
	private void stopLoop() throws Exception {
		set(panel, "running", false);
		((Thread) get(panel, "thread")).join(20000);
	}

	private Drop[] drops() throws Exception {
		return (Drop[]) get(panel, "drop");
	}

	/**
	 * Calls the private update directly; used only after stopLoop.
	 */
	private void step() throws Exception {
		Method update = GamePanel.class.getDeclaredMethod("update");
		update.setAccessible(true);
		update.invoke(panel);
	}

	private void key(int code) {
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs on the event thread, where the start-phase timer fires, so it cannot fire in between.
	 */
	private static void edt(Action action) throws Exception {
		// Failed asserts inside the action are caught apart from exceptions and rethrown unwrapped
		// on the test thread, so they report as plain test failures.
		Exception[] error = new Exception[1];
		AssertionError[] failure = new AssertionError[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				error[0] = e;
			} catch (AssertionError e) {
				failure[0] = e;
			}
		});
		if (error[0] != null) throw error[0];
		if (failure[0] != null) throw failure[0];
	}

	/**
	 * getDeclaredField searches only the object's own class; primitive values come back boxed.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Field.set unboxes the value for a primitive field.
	 */
	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
