/*
 * Tests the Game of Life window by calling the panel's input handlers and its private update from
 * the test thread. start waits for the game loop to run, then clears running and joins the loop
 * thread, so each test's step is the only call to update. The grid is read through the private map
 * field and indexed [column][row], with 10-pixel cells: a point (x, y) falls in cell [x / 10][y /
 * 10]. Keys and clicks only register a request, and the next step carries it out. lifeRules and
 * edgesDoNotWrap work on LifeManager alone, through setMap, nextGeneration and getMap.
 */
package com.briverex.main;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JLabel;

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
		// The loop is stopped; each test runs the step the loop would run.
		set(panel, "running", false);
		((Thread) get(panel, "thread")).join(20000);
	}

	@After
	public void close() {
		// Disposes every frame, including the separate command window.
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test
	public void startShowsGridAndCommands() throws Exception {
		assertEquals("Game of life - By Zorvan", frame.getTitle());
		assertTrue(frame.isShowing());
		int[][] map = map();
		assertEquals(60, map.length);
		assertEquals(60, map[0].length);
		JFrame commands = null;
		// The command window is found among the showing frames by its title, not through the
		// panel.
		for (Frame f : Frame.getFrames()) if ("Comandi".equals(f.getTitle()) && f.isShowing()) commands = (JFrame) f;
		assertNotNull(commands);
		// The content pane's first component holds the five labels; the third describes the A key.
		Component[] labels = ((java.awt.Container) commands.getContentPane().getComponent(0)).getComponents();
		assertEquals(5, labels.length);
		assertEquals("A: Generazioni automatiche", ((JLabel) labels[2]).getText());
	}

	@Test
	public void leftButtonPlacesAndRightButtonKills() throws Exception {
		// (25,35) is cell [2][3] and (45,35) is cell [4][3]; the move comes first so the panel
		// knows the pointer's cell before the press.
		mouse(MouseEvent.MOUSE_MOVED, 25, 35, 0);
		mouse(MouseEvent.MOUSE_PRESSED, 25, 35, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, 45, 35, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 45, 35, MouseEvent.BUTTON1);
		assertEquals(1, map()[2][3]);
		assertEquals(1, map()[4][3]);
		// The right button clears cells along the same drag, from [4][3] back to [2][3].
		mouse(MouseEvent.MOUSE_PRESSED, 45, 35, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, 25, 35, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 25, 35, MouseEvent.BUTTON3);
		assertEquals(0, map()[2][3]);
		assertEquals(0, map()[4][3]);
	}

	@Test
	public void otherKeyComputesOneGeneration() throws Exception {
		blinker();
		// N is not a command key, so the next step computes one generation: the horizontal blinker
		// in row 11 turns vertical in column 11.
		key(KeyEvent.VK_N);
		step();
		int[][] map = map();
		assertEquals(1, map[11][10]);
		assertEquals(1, map[11][11]);
		assertEquals(1, map[11][12]);
		assertEquals(0, map[10][11]);
		assertEquals(0, map[12][11]);
	}

	@Test
	public void aSwitchesAutomaticGenerations() throws Exception {
		blinker();
		key(KeyEvent.VK_A);
		// With A on, each step is a generation: first vertical, then horizontal again, so (10,11)
		// is alive.
		step();
		assertEquals(1, map()[11][10]);
		step();
		assertEquals(1, map()[10][11]);
		key(KeyEvent.VK_A);
		// A second A switches automatic mode off, and the blinker stays horizontal.
		step();
		assertEquals(1, map()[10][11]);
	}

	@Test
	public void rClearsTheGrid() throws Exception {
		blinker();
		// R clears the grid at the next step.
		key(KeyEvent.VK_R);
		step();
		for (int[] column : map()) for (int cell : column) assertEquals(0, cell);
	}

	@Test
	public void lifeRules() throws Exception {
		LifeManager lf = (LifeManager) get(panel, "lf");
		int[][] map = new int[60][60];
		// Birth: (1,1) has exactly three neighbours, (1,5) only two, (1,9) four.
		map[0][0] = map[0][1] = map[0][2] = 1;
		map[0][4] = map[0][6] = 1;
		map[0][8] = map[0][10] = map[2][8] = map[2][10] = 1;
		// Survival: (20,1) with two neighbours, (20,5) with three; death: (20,9) with one, (25,5) with four.
		map[20][1] = map[19][0] = map[21][2] = 1;
		map[20][5] = map[19][4] = map[21][4] = map[21][6] = 1;
		map[20][9] = map[20][10] = 1;
		// (25,20) has a neighbour on each diagonal, four in all, so it dies.
		map[25][20] = map[24][19] = map[24][21] = map[26][19] = map[26][21] = 1;
		lf.setMap(map);
		lf.nextGeneration();
		int[][] next = lf.getMap();
		assertEquals(1, next[1][1]);
		assertEquals(0, next[1][5]);
		assertEquals(0, next[1][9]);
		assertEquals(1, next[20][1]);
		assertEquals(1, next[20][5]);
		assertEquals(0, next[20][9]);
		assertEquals(0, next[25][20]);
	}

	@Test
	public void edgesDoNotWrap() throws Exception {
		LifeManager lf = (LifeManager) get(panel, "lf");
		int[][] map = new int[60][60];
		// A vertical line on the last column; nothing is counted across the edge, so column 0
		// gains no cell while (58,1), with three neighbours, is born.
		map[59][0] = map[59][1] = map[59][2] = 1;
		lf.setMap(map);
		lf.nextGeneration();
		assertEquals(0, lf.getMap()[0][1]);
		assertEquals(1, lf.getMap()[58][1]);
	}

	@Test
	public void mouseOutsideTheGridChangesNothing() throws Exception {
		int[][] before = new int[60][60];
		// Points past the 600-pixel grid on either axis, or left of it, must change nothing and
		// throw nothing.
		for (int[] p : new int[][] { { 650, 30 }, { 30, 650 }, { -15, 30 } }) {
			mouse(MouseEvent.MOUSE_MOVED, p[0], p[1], 0);
			mouse(MouseEvent.MOUSE_PRESSED, p[0], p[1], MouseEvent.BUTTON1);
			mouse(MouseEvent.MOUSE_DRAGGED, p[0], p[1], 0);
		}
		assertArrayEquals(before, map());
	}

	private void blinker() throws Exception {
		// Single clicks at x = 105, 115 and 125 in row 115 place cells [10][11], [11][11] and
		// [12][11], a horizontal blinker.
		for (int x = 105; x <= 125; x += 10) {
			mouse(MouseEvent.MOUSE_MOVED, x, 115, 0);
			mouse(MouseEvent.MOUSE_PRESSED, x, 115, MouseEvent.BUTTON1);
			mouse(MouseEvent.MOUSE_RELEASED, x, 115, MouseEvent.BUTTON1);
		}
	}

	private int[][] map() throws Exception {
		return (int[][]) get(panel, "map");
	}

	/**
	 * Runs update on the test thread; start has joined the loop thread, so nothing else is calling
	 * it.
	 */
	private void step() throws Exception {
		Method update = GamePanel.class.getDeclaredMethod("update");
		update.setAccessible(true);
		update.invoke(panel);
	}

	private void key(int code) {
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * Events have click count 1 and go to the handler matching their id; any other id goes to
	 * mouseReleased.
	 */
	private void mouse(int id, int x, int y, int button) {
		MouseEvent e = new MouseEvent(panel, id, 0, 0, x, y, 1, false, button);
		if (id == MouseEvent.MOUSE_MOVED) panel.mouseMoved(e);
		else if (id == MouseEvent.MOUSE_DRAGGED) panel.mouseDragged(e);
		else if (id == MouseEvent.MOUSE_PRESSED) panel.mousePressed(e);
		else panel.mouseReleased(e);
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
