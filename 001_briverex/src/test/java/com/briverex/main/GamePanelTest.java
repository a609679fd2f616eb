/*
 * Drives the snake game through its real window and checks what the window shows. Each test builds
 * a Main, reaches the private frame and GamePanel by reflection, and waits until the panel reports
 * running. It then stops the Swing timer so that only the test advances the game: key presses go
 * straight to the panel's handlers, and each step calls the private update on the event thread.
 * Helpers read and write fields by their exact names, so renaming a GamePanel field breaks these
 * tests. Colours are checked at cell centres of the panel's back-buffer image.
 */
package com.briverex.main;

import static org.junit.Assert.*;

import com.briverex.entities.Apple;
import com.briverex.entities.Snake;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GamePanelTest {

	/**
	 * RGB values without alpha, compared with pixel(), which masks alpha off.
	 */
	private static final int HEAD = 0x28a028, APPLE = 0xc81e1e, WIN = 0xe6be28;

	private JFrame frame;
	private GamePanel panel;

	@Before
	public void start() throws Exception {
		// Main keeps its frame private, so reflection reads it; the panel is the content pane's
		// first component.
		frame = (JFrame) get(new Main(), "frame");
		panel = (GamePanel) frame.getContentPane().getComponent(0);
		// Polls for up to 20 s; the assert below fails the test if running never turns true.
		long end = System.currentTimeMillis() + 20000;
		while (!(Boolean) get(panel, "running") && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue((Boolean) get(panel, "running"));
		// The game's timer is stopped; each test runs the steps it would run.
		SwingUtilities.invokeAndWait(this::stopTimer);
	}

	@After
	public void close() throws Exception {
		// Disposing every frame leaves no window behind for the next test's new Main.
		SwingUtilities.invokeAndWait(this::stopTimer);
		set(panel, "running", false);
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test
	public void startShowsTheBoard() throws Exception {
		assertTrue(frame.isShowing());
		assertFalse(frame.isResizable());
		// These match the preferred size that Main's pack uses.
		assertEquals(991, panel.getWidth());
		assertEquals(581, panel.getHeight());
		assertEquals(2, get(panel, "points"));
		assertEquals(0, get(panel, "deaths"));
		// The delta form compares the direction as a double; 1 is the starting direction.
		assertEquals(1, snake().getDirection(), 0);
		assertEquals(2, snake().getLength());
		for (Point p : body()) assertEquals(6, p.x);
		// One step renders a frame, so the pixels below show the current state.
		step();
		Apple apple = (Apple) get(panel, "apple");
		assertEquals(HEAD, pixel(snake().getX(), snake().getY()));
		assertEquals(APPLE, pixel(apple.getX(), apple.getY()));
	}

	@Test
	public void arrowsSteer() throws Exception {
		reset();
		// Only the first turn between two steps counts: UP straight after RIGHT is dropped, so
		// direction 2 moves the head from (6,6) to (7,6).
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		assertEquals(2, snake().getDirection(), 0);
		step();
		assertEquals(new Point(7, 6), head());
		// LEFT is the reverse of direction 2 and leaves it unchanged; DOWN is taken and the next
		// step moves the head to (7,7).
		key(KeyEvent.VK_LEFT);
		assertEquals(2, snake().getDirection(), 0);
		key(KeyEvent.VK_DOWN);
		step();
		assertEquals(new Point(7, 7), head());
	}

	@Test
	public void eatingGrowsAndMovesTheApple() throws Exception {
		reset();
		key(KeyEvent.VK_RIGHT);
		step();
		Apple apple = (Apple) get(panel, "apple");
		// The head is at (7,6) and moves right, so the next step lands on the apple at (8,6).
		apple.setPosition(8, 6);
		step();
		assertEquals(3, get(panel, "points"));
		assertEquals(3, snake().getLength());
		assertEquals(List.of(new Point(6, 6), new Point(7, 6), new Point(8, 6)), body());
		assertFalse(body().contains(new Point(apple.getX(), apple.getY())));

		// A long, bent body: each new apple lands on none of its cells.
		List<Point> stack = snake().getStack();
		// getStack returns the snake's own list, so clearing and refilling it replaces the body: a
		// 20 by 10 block of 200 cells.
		stack.clear();
		for (int y = 0; y < 10; y++) for (int x = 0; x < 20; x++) stack.add(new Point(x, y));
		for (int i = 0; i < 30; i++) {
			// The copy is taken before checkEat, because eating can grow the live stack.
			List<Point> cells = new ArrayList<Point>(stack);
			apple.setPosition(snake().getX(), snake().getY());
			SwingUtilities.invokeAndWait(panel::checkEat);
			assertFalse(cells.contains(new Point(apple.getX(), apple.getY())));
		}
	}

	@Test
	public void hittingAWallOrTheBodyRestarts() throws Exception {
		reset();
		int deaths = (Integer) get(panel, "deaths");
		key(KeyEvent.VK_LEFT);
		// Moving left from x = 6 reaches x = -1 on the seventh step, which counts a death and
		// restarts with 2 points and the head at (6,6).
		for (int i = 0; i < 7; i++) step();
		assertEquals(deaths + 1, get(panel, "deaths"));
		assertEquals(2, get(panel, "points"));
		assertEquals(new Point(6, 6), head());

		key(KeyEvent.VK_RIGHT);
		step();
		// Three apples placed in the path give 5 points and a body from (6,6) to (10,6).
		for (int x = 8; x <= 10; x++) {
			((Apple) get(panel, "apple")).setPosition(x, 6);
			step();
		}
		assertEquals(5, get(panel, "points"));
		// Turning from (10,6) to (10,7), then (9,7), then (9,6) runs into the body; the apple at
		// (0,0) keeps these steps from eating.
		for (int key : new int[] { KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_UP }) {
			((Apple) get(panel, "apple")).setPosition(0, 0);
			key(key);
			step();
		}
		assertEquals(deaths + 2, get(panel, "deaths"));
		assertEquals(2, get(panel, "points"));
	}

	@Test
	public void spaceBoosts() throws Exception {
		reset();
		// Holding space shortens the timer delay from 215 to 71 ms.
		key(KeyEvent.VK_SPACE);
		assertEquals(71, timer().getDelay());
		release(KeyEvent.VK_SPACE);
		assertEquals(215, timer().getDelay());
		key(KeyEvent.VK_SPACE);
		key(KeyEvent.VK_LEFT);
		// Dies while boosting; releasing space afterwards still restores 215 and clears
		// isBoosting.
		for (int i = 0; i < 7; i++) step();
		release(KeyEvent.VK_SPACE);
		assertEquals(215, timer().getDelay());
		assertFalse(panel.isBoosting);
	}

	@Test
	public void gSwitchesTheGraphics() throws Exception {
		reset();
		key(KeyEvent.VK_G);
		// Direction 1 moves up, so after one step the head is at (6,5); in the other mode it is
		// drawn with equal red and blue bytes above 150.
		step();
		int low = pixel(6, 5);
		assertTrue(low != HEAD && (low & 0xff) > 150 && (low & 0xff) == (low >> 16));
		key(KeyEvent.VK_G);
		step();
		// A second G brings back the HEAD colour at the next head cell, (6,4).
		assertEquals(HEAD, pixel(6, 4));
	}

	@Test
	public void winImageAt299Points() throws Exception {
		reset();
		set(panel, "points", 298);
		key(KeyEvent.VK_RIGHT);
		step();
		// At 298 points the cell at (10,10) does not yet show the win colour; one apple at (8,6)
		// brings the score to 299 and the image appears.
		assertNotEquals(WIN, pixel(10, 10));
		((Apple) get(panel, "apple")).setPosition(8, 6);
		step();
		assertEquals(299, get(panel, "points"));
		assertEquals(WIN, pixel(10, 10));
	}

	@Test
	public void snakeRules() throws Exception {
		reset();
		int deaths = (Integer) get(panel, "deaths");
		Snake snake = snake();
		// The head's own entry is never a hit.
		key(KeyEvent.VK_RIGHT);
		// The head's position is also in the stack, and moving must not count that as a collision.
		step();
		assertEquals(deaths, get(panel, "deaths"));
		// addTail: the body gains the cell the tail has just left.
		Point left = body().get(0);
		step();
		SwingUtilities.invokeAndWait(snake::addTail);
		assertEquals(left, body().get(0));
		assertEquals(3, body().size());
		// Any other direction leaves the snake still.
		List<Point> stack = new ArrayList<Point>(snake.getStack());
		// Direction 0 is none of the four moves, so the next step changes neither the stack nor
		// the death count.
		snake.setDirection(0);
		step();
		assertEquals(stack, snake.getStack());
		assertEquals(deaths, get(panel, "deaths"));
	}

	private void reset() throws Exception {
		edt(() -> {
			// The timer is stopped in the same event-thread task, so no tick can run between init
			// and the test's own steps.
			panel.init();
			stopTimer();
		});
	}

	/**
	 * Calls the private update on the event thread, then stops the timer again so that only the
	 * test moves the game.
	 */
	private void step() throws Exception {
		edt(() -> {
			Method update = GamePanel.class.getDeclaredMethod("update");
			update.setAccessible(true);
			update.invoke(panel);
			stopTimer();
		});
	}

	/**
	 * The event names the panel as its source and goes straight to keyPressed, so focus does not
	 * matter.
	 */
	private void key(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	private void release(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/**
	 * Wraps the checked exception because Runnable and method references cannot throw one.
	 */
	private void stopTimer() {
		try {
			timer().stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Timer timer() throws Exception {
		return (Timer) get(panel, "timer");
	}

	@SuppressWarnings("unchecked")
	private Snake snake() throws Exception {
		// The panel keeps its snakes in a list; the tests use only the first.
		return ((ArrayList<Snake>) get(panel, "snake")).get(0);
	}

	private Point head() throws Exception {
		return new Point(snake().getX(), snake().getY());
	}

	/** The last length entries of the stack, from the tail to the head. */
	private List<Point> body() throws Exception {
		List<Point> stack = snake().getStack();
		// With a stack of 5 cells and length 3, subList(2, 5) is copied, so later steps don't
		// change the returned list.
		return new ArrayList<Point>(stack.subList(stack.size() - snake().getLength(), stack.size()));
	}

	/** The colour at the centre of a board cell. */
	private int pixel(int x, int y) throws Exception {
		// The board starts at (5, 55) with 32-pixel cells; cell (6,6) is read at (5 + 192 + 16, 55
		// + 192 + 16) = (213, 263).
		return ((BufferedImage) get(panel, "image")).getRGB(5 + x * 32 + 16, 55 + y * 32 + 16) & 0xffffff;
	}

	interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs the action on the event thread and rethrows its checked exception on the test thread;
	 * errors such as failed asserts reach the caller wrapped by invokeAndWait.
	 */
	private static void edt(Action action) throws Exception {
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) throw error[0];
	}

	/**
	 * getDeclaredField searches only the object's own class, so inherited fields aren't found;
	 * primitive values come back boxed.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Field.set unboxes the value for a primitive field, so passing an Integer or Boolean works.
	 */
	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
