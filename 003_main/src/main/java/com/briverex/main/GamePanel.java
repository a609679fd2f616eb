/*
 * Animates falling rain drops on a screen-sized panel. A background thread builds the drops once,
 * then loops: it moves them, paints into an off-screen image and copies that image onto the panel.
 * Key presses change drop speed, drop size and pause, and mouse movement moves the text labels;
 * these handlers share the drop array and counters with the loop thread. Drops start with a speed
 * boost that a one-shot timer removes after eight seconds.
 */
package com.briverex.main;

import com.briverex.entities.Drop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.Timer;

public class GamePanel extends JPanel implements Runnable, KeyListener, MouseMotionListener {

	private static final long serialVersionUID = 1L;

	//SCREEN VARIABLES
	public static final int WIDTH = Toolkit.getDefaultToolkit().getScreenSize().width;
	public static final int HEIGHT = Toolkit.getDefaultToolkit().getScreenSize().height;
	
	//GAME SPEED VARIABLES
	private int FPS = 800;
	private long targetTime = FPS / 1000;
	
	//GRAPHICS VARIABLES
	private Graphics2D g;
	private BufferedImage image;
	
	//LOGIC VARIABLES
	private boolean running;
	private int mx;
	private int my;
	private double velocity; //Solo per fini estetici
	private int dropScale;
	private boolean isPaused;
	private boolean showStarting;
	private Thread thread;
	private Drop[] drop;	
	private Random random;
	
	//CLASS CONSTRUCTOR
	public GamePanel() {
		super();
		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		addKeyListener(this);
		addMouseMotionListener(this);
		setFocusable(true);
		startThread();
	}
	
	//CALLED FROM THE CONSTRUCTOR, STARTS THE BACKGROUND THREAD
	private void startThread() {
		super.addNotify();
		if (thread == null) {
			thread = new Thread(this); //THE RUN METHOD FOLLOW
			thread.start();
		}
	}
	
	//CALLED FROM BACKGROUND THREAD
	public void run() {
		try {
			// If init throws, running stays false and the loop below never runs.
			init();
			Thread.sleep(500); //WAIT INITIALIZATION
		} catch (Exception e) {
			e.printStackTrace();
		}
		while (running) {
			long start = System.nanoTime();
			update();
			draw();
			drawToScreen();
			long elapsed = System.nanoTime() - start;
			long wait = targetTime - (elapsed / 1000000);
			// A non-positive wait is replaced by 5 ms so the loop still sleeps between frames.
			if (wait <= 0) wait = 5;
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//METHOD CALLED ONCE
	private void init() throws Exception {
		//INIT GRAPHICS VARIABLES
		image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		g = (Graphics2D) image.getGraphics();
		//INIT LOGIC VARIABLES
		random = new Random();
		isPaused = false;
		dropScale = 1;
		drop = new Drop[700 + random.nextInt(1300)]; //700 TO 1999 DROPS
		buildDefaultRain(); //DEFAULT RAIN
		showStarting = true;
		// The one-shot timer fires on the Swing event thread after 8000 ms and takes off the 3
		// added in buildDefaultRain, so a drop starting between 5.45 and 6.6 drops back to between
		// 2.45 and 3.6. It also sets the shown velocity to 1 and hides the starting message.
		Timer timer = new Timer(8000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < drop.length; i++)
					drop[i].setMoveSpeed(drop[i].getMoveSpeed() - 3);
				velocity = 1;
				showStarting = false;
			} 
		});
		timer.setRepeats(false);
		timer.start();
		//BEGIN
		running = true;
	}
	
	//BUILD DROPS AT FIRST START
	private void buildDefaultRain() {
		for (int i = 0; i < drop.length; i++) {
			Point position = new Point(random.nextInt(WIDTH), -20); //SPAWN ABOVE THE SCREEN
			// Speed is 2.45 plus up to 1.15 random plus a temporary 3, so every drop starts
			// between 5.45 and 6.6.
			drop[i] = new Drop(position.x, position.y, 2.45 + 1.15 * random.nextDouble() + 3);//SPEED INITIALIZZATED
		}
		// The label shows x2000.0 until the timer sets velocity to 1.
		velocity = 2000;
	}
	
	//METHOD CALLED N A TIME (LOGIC)
	private void update() {
		if (isPaused == false) {
			for (int i = 0; i < drop.length; i++) {
				Drop d = drop[i];
				d.update();
				// Once a drop passes the bottom edge by more than 8 pixels, it restarts at y -8,
				// above the top edge, in the same column.
				if (d.getY() > HEIGHT + 8) d.setPosition(d.getX(), -8);
				// A drop that drifts past the right edge reappears at the left edge at the same
				// height.
				if (d.getX() > WIDTH) d.setPosition(-0.1, d.getY());
			}
		}
	}
	
	//METHOD CALLED N A TIME (DRAW)
	private void draw() {
		g.setColor(Color.white);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.magenta);
		// Each drop is a rectangle dropScale+1 wide and 8+dropScale tall, so scale 1 gives 2 by 9
		// pixels.
		for (int i = 0; i < drop.length; i++) g.fillRect((int)drop[i].getX(), (int)drop[i].getY(), dropScale + 1, 8 + dropScale);
		g.setColor(Color.black);
		// The pattern prints a literal x before one decimal, so velocity 1 shows as x1.0; all
		// these labels follow the mouse, stacked around my.
		g.drawString("Velocità: " + new DecimalFormat("x0.0").format(velocity), mx, my);
		g.drawString("Scala: x" + dropScale, mx, my + 10);
		if (isPaused) g.drawString("Stop", mx, my - 10);
		if (showStarting) g.drawString("INIZIO, ATTENDERE", mx, my - 25);
		g.drawString("SpawnRate: 700-1300", 2, 12);
	}
	
	//METHOD CALLED N A TIME
	private void drawToScreen() {
		Graphics g2 = getGraphics();
		g2.drawImage(image, 0, 0, WIDTH, HEIGHT, null);
		g2.dispose();
	}
	
	//GET KEY INPUTS
	public void keyPressed(KeyEvent e) {
		// Velocity grows by 0.0001 per drop, so with 1000 drops one press adds 0.1 to the label
		// while each drop gains 0.1.
		if (e.getKeyCode() == KeyEvent.VK_RIGHT) for (int i = 0; i < drop.length; i++) {
			drop[i].setMoveSpeed(drop[i].getMoveSpeed() + 0.1);
			velocity += 0.0001;
		}
		// A drop below 0.6 is left unchanged, and velocity only falls for each drop that is
		// actually slowed.
		if (e.getKeyCode() == KeyEvent.VK_LEFT) for (int i = 0; i < drop.length; i++) if (!(drop[i].getMoveSpeed() < 0.6)) {
			drop[i].setMoveSpeed(drop[i].getMoveSpeed() - 0.1);
			velocity -= 0.0001;
		}
		if (e.getKeyCode() == KeyEvent.VK_UP) dropScale++;
		// The scale never goes below 0, where drops are 1 by 8 pixels.
		if (e.getKeyCode() == KeyEvent.VK_DOWN) if (dropScale - 1 >= 0) dropScale--;
		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
			if (isPaused) isPaused = false; else isPaused = true;
		}
	}
	
	//UNUSED
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
	
	//GET MOUSE POSITION
	public void mouseDragged(MouseEvent e) {}
	/**
	 * my is kept 10 pixels above the cursor, so the scale label drawn at my+10 sits on the cursor
	 * row.
	 */
	public void mouseMoved(MouseEvent e) { mx = e.getX(); my = e.getY() - 10; }
	
}
