/*
 * Tests the map editor through its real windows: a tileset chooser frame, the editor panel and its
 * input dialogs. Main opens the editor together with a chooser; pick presses one of its buttons
 * and waits until the panel has built its blocks and map. A render thread keeps redrawing, so
 * pixel checks poll until the wanted colour appears. Events go straight to the panel's handlers on
 * the event thread, and the T and V keys answer their dialogs through withDialogs. The map is
 * indexed [row][column], with tiles of GamePanel.TILESIZE pixels, 32 unless T changes it.
 */
package com.briverex.main;

import static org.junit.Assert.*;

import com.briverex.objects.Block;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GamePanelTest {

	/**
	 * RGB values without alpha, compared with each tileset's first pixel.
	 */
	private static final int GRASS = 0x3ca03c, CAVE = 0x64503c;

	private JFrame frame;
	private GamePanel panel;

	@Before
	public void start() throws Exception {
		frame = (JFrame) get(new Main(), "frame");
		panel = (GamePanel) frame.getContentPane().getComponent(0);
	}

	@After
	public void close() {
		// TILESIZE is static, so it is put back to 32 before the next test builds a new editor.
		GamePanel.TILESIZE = 32;
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test
	public void chooserOpensTheEditor() throws Exception {
		List<JButton> buttons = chooser();
		// Seven tileset buttons with 320-pixel-wide icons, then the custom-file button last.
		assertEquals(8, buttons.size());
		assertEquals("Scegli file personalizzato", buttons.get(7).getText());
		for (int i = 0; i < 7; i++) assertEquals(320, buttons.get(i).getIcon().getIconWidth());
		pick(buttons, 0);
		// Choosing a tileset disposes the chooser; preset 0 gives a 20 by 15 map and a strip of 20
		// blocks.
		assertFalse(buttons.get(0).isDisplayable());
		assertEquals(20, get(panel, "mapWidth"));
		assertEquals(15, get(panel, "mapHeight"));
		assertEquals(20, blocks().length);
		// The render thread redraws the image while it is read, so each pixel is awaited.
		assertEquals(0xff0000, pixel(0, 100, 0xff0000));
		assertEquals(GRASS, pixel(5, 420, GRASS));
		assertEquals(0x1f1f1f, pixel(955, 470, 0x1f1f1f));
	}

	@Test
	public void customTilesetIsCutIntoTiles() throws Exception {
		pick(chooser(), 0);
		File file = File.createTempFile("tiles", ".png");
		file.deleteOnExit();
		// Written to a PNG and read back so the panel gets the image ImageIO returns; 160 by 64
		// pixels at 32 per tile is 5 columns times 2 rows, 10 tiles.
		ImageIO.write(new BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB), "png", file);
		set(panel, "tileset", ImageIO.read(file));
		call("loadTileSet");
		assertEquals(10, get(panel, "numTiles"));
		assertEquals(10, blocks().length);
	}

	@Test
	public void mouseSelectsAndPlacesBlocks() throws Exception {
		pick(chooser(), 0);
		// A press in the strip below the map selects block 13.
		mouse(MouseEvent.MOUSE_PRESSED, 100, 450, MouseEvent.BUTTON1);
		assertEquals(13, get(panel, "currentBlock"));
		// With 32-pixel tiles, (40, 40) is cell [1][1] and dragging to (80, 40) also fills [1][2].
		mouse(MouseEvent.MOUSE_PRESSED, 40, 40, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, 80, 40, MouseEvent.BUTTON1);
		assertEquals(13, map()[1][1]);
		assertEquals(13, map()[1][2]);
		// The right button writes 0 along the same drag.
		mouse(MouseEvent.MOUSE_PRESSED, 80, 40, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, 40, 40, MouseEvent.BUTTON3);
		assertEquals(0, map()[1][1]);
		assertEquals(0, map()[1][2]);
		// Each wheel notch moves the selection by one ID.
		wheel(-1);
		assertEquals(12, get(panel, "currentBlock"));
		wheel(1);
		assertEquals(13, get(panel, "currentBlock"));
	}

	@Test
	public void tSetsTheTileSize() throws Exception {
		pick(chooser(), 0);
		// The dialog answer 16 sets the static TILESIZE.
		withDialogs(KeyEvent.VK_T, "16");
		assertEquals(16, GamePanel.TILESIZE);
		wheel(1);
		// One wheel notch makes the selected ID 1, which lands in cell [1][1] because 20 / 16 = 1.
		mouse(MouseEvent.MOUSE_PRESSED, 20, 20, MouseEvent.BUTTON1);
		assertEquals(1, map()[1][1]);
	}

	@Test
	public void saveWritesOnePixelPerCell() throws Exception {
		pick(chooser(), 0);
		map()[2][3] = 26;
		File file = File.createTempFile("map", ".png");
		file.deleteOnExit();
		panel.writePixels(file.getPath());
		BufferedImage saved = ImageIO.read(file);
		// The saved image has one pixel per map cell: column 3, row 2 holds ID 26's colour.
		assertEquals(20, saved.getWidth());
		assertEquals(15, saved.getHeight());
		assertEquals(0xffff1e00, saved.getRGB(3, 2));
		// An empty cell is saved as fully transparent.
		assertEquals(0x00ffffff, saved.getRGB(0, 0));
	}

	@Test
	public void openReadsTheSavedIds() throws Exception {
		pick(chooser(), 0);
		// The map file's colour table: each ID has its own colour, IDs without one save as air.
		List<Integer> coloured = Arrays.asList(1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 13, 14, 17, 18, 19, 21, 22, 23, 24, 25, 26,
				27, 28, 29, 30, 60, 61, 62, 63, 64);
		int[][] map = map();
		// (r * 20 + c) % 66 over 300 cells puts every ID from 0 to 65 on the map.
		for (int r = 0; r < 15; r++) for (int c = 0; c < 20; c++) map[r][c] = (r * 20 + c) % 66;
		File file = File.createTempFile("map", ".png");
		file.deleteOnExit();
		panel.writePixels(file.getPath());
		BufferedImage saved = ImageIO.read(file);
		for (int r = 0; r < 15; r++) for (int c = 0; c < 20; c++) {
			int id = map[r][c];
			int expected = coloured.contains(id) ? id : 0;
			// checkColor takes the column first, then the row, and reads the ID back from the
			// saved colour.
			assertEquals("ID " + id, expected, panel.checkColor(c, r, saved));
		}
	}

	@Test
	public void bReloadsTheTiles() throws Exception {
		pick(chooser(), 0);
		assertEquals(GRASS, blocks()[0].getImage().getRGB(0, 0) & 0xffffff);
		// B opens a new chooser; preset 1 replaces the first tile's colour.
		key(KeyEvent.VK_B);
		pick(chooser(), 1);
		assertEquals(CAVE, blocks()[0].getImage().getRGB(0, 0) & 0xffffff);

		// Closing the chooser keeps the editor and the tileset.
		key(KeyEvent.VK_B);
		// The chooser is the window that holds its buttons.
		JFrame chooser = (JFrame) SwingUtilities.getWindowAncestor(chooser().get(0));
		assertEquals(JFrame.DISPOSE_ON_CLOSE, chooser.getDefaultCloseOperation());
		// Sends a window-close on the event thread as the close button would; DISPOSE_ON_CLOSE
		// disposes only the chooser.
		SwingUtilities.invokeAndWait(() -> chooser.dispatchEvent(new WindowEvent(chooser, WindowEvent.WINDOW_CLOSING)));
		assertFalse(chooser.isDisplayable());
		assertTrue(frame.isShowing());
		assertEquals(CAVE, blocks()[0].getImage().getRGB(0, 0) & 0xffffff);

		// Tilesets of other widths, loaded while the render thread draws the strip, never end it.
		BufferedImage wide = new BufferedImage(640, 64, BufferedImage.TYPE_INT_RGB), narrow = new BufferedImage(320, 64, BufferedImage.TYPE_INT_RGB);
		long end = System.currentTimeMillis() + 2000;
		// Alternates 640- and 320-pixel-wide tilesets for 2 s while the render thread draws; it
		// must still be alive afterwards.
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			set(panel, "tileset", i % 2 == 0 ? wide : narrow);
			call("loadTileSet");
		}
		assertTrue(((Thread) get(panel, "thread")).isAlive());
	}

	@Test
	public void vReplacesAnId() throws Exception {
		pick(chooser(), 0);
		map()[0][0] = 13;
		map()[14][19] = 13;
		map()[1][1] = 5;
		// V asks for the ID to replace and then the new ID; every 13 becomes 7 and the 5 stays.
		withDialogs(KeyEvent.VK_V, "13", "7");
		assertEquals(7, map()[0][0]);
		assertEquals(7, map()[14][19]);
		assertEquals(5, map()[1][1]);
	}

	@Test
	public void viewAndStripMove() throws Exception {
		pick(chooser(), 0);
		// Arrows move the view by one tile: RIGHT and DOWN give -32 on each axis.
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_DOWN);
		assertEquals(-32, get(panel, "xmap"));
		assertEquals(-32, get(panel, "ymap"));
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_UP);
		assertEquals(0, get(panel, "xmap"));
		assertEquals(0, get(panel, "ymap"));
		// With Ctrl held, RIGHT moves the block strip and its first block by 32 and leaves the
		// view alone.
		key(KeyEvent.VK_CONTROL);
		key(KeyEvent.VK_RIGHT);
		release(KeyEvent.VK_CONTROL);
		assertEquals(32, get(panel, "xblock"));
		assertEquals(32, get(blocks()[0], "x"));
		assertEquals(0, get(panel, "xmap"));
		mouse(MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON2);
		// A middle-button drag moves the view in whole tiles: 40 pixels move it 32, and going on
		// to 160 leaves it at 32.
		mouse(MouseEvent.MOUSE_DRAGGED, 140, 100, MouseEvent.BUTTON2);
		assertEquals(32, get(panel, "xmap"));
		mouse(MouseEvent.MOUSE_DRAGGED, 160, 100, MouseEvent.BUTTON2);
		assertEquals(32, get(panel, "xmap"));
	}

	@Test
	public void shiftResizesKeepingTheContents() throws Exception {
		pick(chooser(), 0);
		fill(1);
		// With Shift held, RIGHT and DOWN add a column and a row of zeros, keeping the old cells.
		key(KeyEvent.VK_SHIFT);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_DOWN);
		assertEquals(21, get(panel, "mapWidth"));
		assertEquals(16, get(panel, "mapHeight"));
		assertEquals(1, map()[14][19]);
		assertEquals(0, map()[14][20]);
		assertEquals(0, map()[15][0]);
		// Two LEFT and two UP then remove the last two columns and rows, to 19 by 14, and the
		// remaining cells all keep their 1.
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_UP);
		release(KeyEvent.VK_SHIFT);
		assertEquals(19, map()[0].length);
		assertEquals(14, map().length);
		for (int[] row : map()) for (int cell : row) assertEquals(1, cell);
		assertEquals(0, get(panel, "xmap"));
	}

	@Test
	public void altShiftsTheContentsAndClearsWhatTheyLeave() throws Exception {
		pick(chooser(), 0);
		fill(1);
		map()[5][5] = 3;
		key(KeyEvent.VK_ALT);
		// With Alt held, each arrow moves the whole map one cell and clears the column or row left
		// empty: RIGHT and DOWN move (5,5) to (6,6).
		key(KeyEvent.VK_RIGHT);
		for (int[] row : map()) assertEquals(0, row[0]);
		key(KeyEvent.VK_DOWN);
		for (int cell : map()[0]) assertEquals(0, cell);
		assertEquals(3, map()[6][6]);
		fill(1);
		map()[6][6] = 3;
		// LEFT and UP move it back and clear the last column and the last row; the view does not
		// move.
		key(KeyEvent.VK_LEFT);
		for (int[] row : map()) assertEquals(0, row[19]);
		key(KeyEvent.VK_UP);
		release(KeyEvent.VK_ALT);
		for (int cell : map()[14]) assertEquals(0, cell);
		assertEquals(3, map()[5][5]);
		assertEquals(0, get(panel, "xmap"));
		assertEquals(0, get(panel, "ymap"));
	}

	/** Waits until a pixel of the rendered image has the wanted colour, and returns its last colour. */
	private int pixel(int x, int y, int wanted) throws Exception {
		BufferedImage image = (BufferedImage) get(panel, "image");
		long end = System.currentTimeMillis() + 20000;
		int rgb;
		while ((rgb = image.getRGB(x, y) & 0xffffff) != wanted && System.currentTimeMillis() < end) Thread.sleep(10);
		return rgb;
	}

	/** Waits for a tileset chooser and returns its buttons. */
	private List<JButton> chooser() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Frame f : Frame.getFrames())
				if (f != frame && f.isShowing() && !components((Container) f, JButton.class).isEmpty())
					return components((Container) f, JButton.class);
			Thread.sleep(10);
		}
		throw new AssertionError("no chooser");
	}

	/** Presses a tileset button and waits until the editor has its blocks. */
	private void pick(List<JButton> buttons, int index) throws Exception {
		// Waiting for an array other than this one keeps a reload from passing on the old blocks.
		Object before = get(panel, "blocks");
		SwingUtilities.invokeAndWait(buttons.get(index)::doClick);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Block[] blocks = blocks();
			// Waits until the new array's last slot is filled and a map exists, so the test reads
			// no half-built tileset.
			if (blocks != null && blocks != before && blocks[blocks.length - 1] != null && map() != null) return;
			Thread.sleep(10);
		}
		throw new AssertionError("no blocks");
	}

	/** Presses a key and answers the input dialogs it opens, as a person would. */
	private void withDialogs(int code, String... answers) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater, not invokeAndWait: the handler does not return while its modal dialogs are
		// open, and the test thread must stay free to answer them.
		SwingUtilities.invokeLater(() -> {
			panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			done.countDown();
		});
		for (String answer : answers) {
			JDialog dialog = null;
			long end = System.currentTimeMillis() + 20000;
			while (dialog == null && System.currentTimeMillis() < end) {
				// Takes a showing JDialog; each answer closes its dialog before the next is looked
				// for.
				for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
				Thread.sleep(10);
			}
			assertNotNull(dialog);
			JTextField field = components(dialog, JTextField.class).get(0);
			JButton ok = null;
			// The OK button is matched by the look and feel's OK text.
			for (JButton b : components(dialog, JButton.class)) if (b.getText().equals(UIManager.getString("OptionPane.okButtonText"))) ok = b;
			JButton press = ok;
			SwingUtilities.invokeAndWait(() -> {
				field.setText(answer);
				press.doClick();
			});
		}
		// The latch shows that the handler returned after the last answer.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private void key(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	private void release(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	private void mouse(int id, int x, int y, int button) throws Exception {
		// Every event carries the button's modifier mask; only the press names the button, and
		// drags send NOBUTTON, as real drag events do.
		int mask = InputEvent.getMaskForButton(button);
		MouseEvent e = new MouseEvent(panel, id, 0, mask, x, y, 1, false, id == MouseEvent.MOUSE_PRESSED ? button : MouseEvent.NOBUTTON);
		SwingUtilities.invokeAndWait(() -> {
			if (id == MouseEvent.MOUSE_PRESSED) panel.mousePressed(e);
			else panel.mouseDragged(e);
		});
	}

	private void wheel(int rotation) throws Exception {
		// A unit-scroll wheel event; only the sign of the rotation is varied.
		SwingUtilities.invokeAndWait(() -> panel.mouseWheelMoved(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
	}

	private void fill(int id) throws Exception {
		// Fills every cell of every row with the ID.
		for (int[] row : map()) Arrays.fill(row, id);
	}

	private int[][] map() throws Exception {
		return (int[][]) get(panel, "map");
	}

	private Block[] blocks() throws Exception {
		return (Block[]) get(panel, "blocks");
	}

	private void call(String name) throws Exception {
		// Calls a private no-argument method on the panel.
		Method m = GamePanel.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(panel);
	}

	private static <T> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// Searches nested containers too, and a JButton is itself a Container, so its children
			// are searched as well.
			if (child instanceof Container) found.addAll(components((Container) child, type));
		}
		return found;
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class; primitive values come back boxed.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		// Field.set unboxes the value for a primitive field.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
