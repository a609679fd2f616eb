package com.briverex.main;

import com.briverex.entities.Apple;
import com.briverex.entities.Snake;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Game steps run on a Swing Timer and draw into the off-screen image. A separate thread copies
 * that image onto the panel.
 */
public class GamePanel extends JPanel implements Runnable, KeyListener {

	private static final long serialVersionUID = 1L;
	private static final int WIDTH = 991, HEIGHT = 581;

	private int FPS = 5;
	private final long targetTime = FPS / 1000;

	private Graphics2D graphics;
	private BufferedImage image,
	/* 4 sprites */head, body, tail, angle_body;

	public boolean isBoosting;
	private boolean running;

	private int points;
	private int deaths = -1;

	private Timer timer;

	private AffineTransform identity = new AffineTransform();
	private AffineTransform trans = new AffineTransform();

	private int graphicMode = 2;

	private int cellSize; // grandezza in pixel delle celle
	private boolean changedDirection; // cambiato direzione

	private Thread thread;

	private Random random;

	private ArrayList<Snake> snake;
	private Apple apple;

	public GamePanel() {
		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		addKeyListener(this);
		setFocusable(true);

		// Makes the panel displayable, then starts the copy thread only once.
		startThread();
	}

	private void startThread() {
		addNotify();

		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void run() {
		try {
			init();

			Thread.sleep(500);

			while (running) {
				long start, elapsed, wait;

				start = System.nanoTime();

				drawToScreen();

				elapsed = System.nanoTime() - start;
				wait = targetTime - elapsed / 1000000;

				// A floor of 5 ms keeps the loop from spinning when the frame took longer than the
				// target.
				if (wait <= 0) {
					wait = 5;
				}

				Thread.sleep(wait);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the whole game. It runs at startup and on every death from Snake.checkDeath. Since
	 * deaths starts at -1, the first call shows 0.
	 */
	public void init() throws Exception {
		// Points start at 2, matching the starting length. Both rise by one per apple, so points
		// stays equal to the length.
		points = 2;
		image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

		// The old timer must be stopped before it is replaced, or it would keep firing update
		// alongside the new one.
		if (timer != null && timer.isRunning()) timer.stop();

		// One game step every 215 ms. keyReleased restores this same value after a boosted death.
		timer = new Timer(215, e -> {
			try {
				update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});

		timer.setDelay(215);

		deaths++;
		graphics = (Graphics2D) image.getGraphics();
		// Moves the board origin to (5, 55). The score text at y = -15 lands at image row 40,
		// above the board.
		graphics.translate(5, 55);

		random = new Random();
		// 20 cells x 32 px = 640 px, so the board spans x 5..645 and the command text at x = 645
		// starts just right of it.
		cellSize = 32;

		if (timer.isRunning()) timer.stop();

		snake = null;
		changedDirection = false;
		buildDefaultTable();
		timer.setRepeats(true);
		timer.start();
		running = true;
	}

	private BufferedImage loadSprites(String path) throws Exception {
		return ImageIO.read(getClass().getResource(path));
	}

	/**
	 * The start snake gets points (6,4), (6,5), (6,6) with its head at (6,6) moving up. With
	 * length 2, only (6,5) and (6,6) are drawn. The apple avoids column 6 and rows 6..8.
	 */
	private void buildDefaultTable() throws Exception {
		snake = new ArrayList<Snake>();
		snake.add(new Snake(6, 4, 1, Snake.TYPE_HEAD, new BufferedImage[0], 2,
				this));
		snake.get(0).setPosition(6, 5);
		snake.get(0).setPosition(6, 6);

		int x = random.nextInt(20);
		int y = random.nextInt(15);
		while (x == 6)
			x = random.nextInt(20);
		while (y == 6 || y == 7 || y == 8)
			y = random.nextInt(15);
		apple = new Apple(x, y, loadSprites("/apple.png"));

		head = loadSprites("/head.png");
		body = loadSprites("/body.png");
		angle_body = loadSprites("/angle_body.png");
		tail = loadSprites("/tail.png");
	}

	/**
	 * Order matters here. The move may eat or restart the game, then one new turn is allowed, then
	 * the board is redrawn, and the win image is drawn over it last. The copy thread waits for the
	 * whole step, so it never shows a half-drawn frame.
	 */
	private synchronized void update() throws Exception {
		snake.get(0).update();
		// Only one direction change is accepted per step. Without this, two quick keys could turn
		// the head back into its own neck.
		changedDirection = false;
		draw();
		checkWin();
	}

	private void checkWin() throws Exception {
		// 299 is one less than the 300 cells of the 20 x 15 grid.
		if (points >= 299) {
			graphics.drawImage(ImageIO.read(getClass().getResource(
					"/win.png")), -5, -80, null);
		}
	}

	/**
	 * Called by Snake.update after each move. The new cell is redrawn while it lies on a point of
	 * the stack, which becomes the body once the snake has grown, and each redraw checks the whole
	 * stack again. Once the stack holds 300 entries, as many as the grid has cells, no free cell
	 * may be left, so the apple stays where it lands.
	 */
	public void checkEat() {
		if (snake.get(0).getX() == apple.getX() && snake.get(0).getY() == apple.getY()) {
			int x = random.nextInt(20), y = random.nextInt(15);
			ArrayList<Point> stack = snake.get(0).getStack();

			// Se la mela è su di una parte del serpente
			// allora va randomizzata

			for (int i = 0; i < stack.size() && stack.size() < 300; i++) {
				if (x == stack.get(i).getX() && y == stack.get(i).getY()) {
					x = random.nextInt(20);
					y = random.nextInt(15);
					i = -1;
				}
			}

			apple.setPosition(x, y);

			// The apple is moved before the snake grows, and the score rises with the length.
			snake.get(0).addTail();
			points++;
		}
	}

	private void draw() {
		try {
			drawTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawTable() throws Exception {
		refresh();

		graphics.drawImage(apple.getSprite(), apple.getX() * cellSize,
				apple.getY() * cellSize, cellSize, cellSize, null);

		graphics.setColor(new Color(41, 41, 41));
		for (int j = 0; j < 15; j++) {
			for (int i = 0; i < 20; i++) {
				graphics.drawRect(i * cellSize, j * cellSize, cellSize,
						cellSize);
			}
		}

		graphics.setColor(Color.white);

		// Walks from the head back over the last length entries. i + 1 points toward the head and
		// i - 1 toward the tail.
		for (int i = snake.get(0).getStack().size() - 1; i >= snake.get(0)
				.getStack().size() - snake.get(0).getLength(); i--) {

			// Mode 1 draws translucent squares instead of sprites.
			if (graphicMode == 1) { // Se in modalità low
				graphics.setColor(new Color(255, 255, 255, 200));

				graphics.fillRect(snake.get(0).getStack().get(i).x * cellSize,
						snake.get(0).getStack().get(i).y * cellSize, cellSize,
						cellSize);
			} else if (graphicMode == 2) { // Se in modalità high
				// Rotation turns the sprite around its top-left corner, so each angle shifts the
				// origin to keep the sprite inside the cell. At 90 degrees the image swings into x
				// -h..0, so it is moved one cell right; at 180 one cell right and down; at 270 one
				// cell down. scale(2, 2) doubles the sprite's pixel size.
				if (i == snake.get(0).getStack().size() - 1) { // head

					// Se il serpente è in alto
					if (snake.get(0).getDirection() == 1) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x
								* cellSize, snake.get(0).getStack().get(i).y
								* cellSize);

						trans.scale(2, 2);
					}

					// Se il serpente è a destra
					else if (snake.get(0).getDirection() == 2) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x
								* cellSize + cellSize, snake.get(0)
								.getStack().get(i).y
								* cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(90));
					}

					// Se il serpente è sotto
					else if (snake.get(0).getDirection() == 3) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x
								* cellSize + cellSize, snake.get(0)
								.getStack().get(i).y
								* cellSize + cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(180));
					}

					// Se il serpente è a sinistra
					else if (snake.get(0).getDirection() == 4) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x
								* cellSize, snake.get(0).getStack().get(i).y
								* cellSize + cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(270));
					}

					graphics.drawImage(head, trans, null);
				} else if (i < snake.get(0).getStack().size() - 1 && i != snake.get(0).getStack().size() - snake.get(0).getLength()) {

					// Curva tra il basso e la destra
					if (snake.get(0).getStack().get(i - 1).y > snake.get(0).getStack().get(i).y && snake.get(0).getStack().get(i + 1).x > snake.get(0).getStack().get(i).x ||
							snake.get(0).getStack().get(i + 1).y > snake.get(0).getStack().get(i).y && snake.get(0).getStack().get(i - 1).x > snake.get(0).getStack().get(i).x) {
						// Middle segments always have both neighbours: i + 1 is at most the head,
						// and i - 1 is at least the tail index. A corner is detected from the
						// neighbours on either side in either order, and the same angle sprite is
						// rotated into each of the four corners.
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x * cellSize, snake.get(0).getStack().get(i).y * cellSize);

						trans.scale(2, 2);

						graphics.drawImage(angle_body, trans, null);

						// Curva tra la destra e l'alto
					} else if (snake.get(0).getStack().get(i - 1).x > snake.get(0).getStack().get(i).x
							&& snake.get(0).getStack().get(i + 1).y < snake.get(0).stack.get(i).y ||
							snake.get(0).getStack().get(i + 1).x > snake.get(0).getStack().get(i).x
									&& snake.get(0).getStack().get(i - 1).y < snake.get(0).stack.get(i).y) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x * cellSize, snake.get(0).getStack().get(i).y * cellSize + cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(270));

						graphics.drawImage(angle_body, trans, null);

						// Curva tra l'alto e la sinistra
					} else if (snake.get(0).getStack().get(i - 1).y < snake.get(0).stack.get(i).y && snake.get(0).getStack().get(i + 1).x < snake.get(0).getStack().get(i).x
							|| snake.get(0).getStack().get(i + 1).y < snake.get(0).stack.get(i).y && snake.get(0).getStack().get(i - 1).x < snake.get(0).getStack().get(i).x) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x * cellSize + cellSize, snake.get(0).getStack().get(i).y * cellSize + cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(180));

						graphics.drawImage(angle_body, trans, null);

						// Curva tra il basso e la sinistra
					} else if (snake.get(0).getStack().get(i).y < snake.get(0).stack.get(i + 1).y && snake.get(0).getStack().get(i - 1).x < snake.get(0).getStack().get(i).x
							|| snake.get(0).getStack().get(i - 1).y > snake.get(0).stack.get(i).y && snake.get(0).getStack().get(i + 1).x < snake.get(0).getStack().get(i).x) {
						trans.setTransform(identity);
						trans.translate(snake.get(0).getStack().get(i).x * cellSize + cellSize, snake.get(0).getStack().get(i).y * cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(90));

						graphics.drawImage(angle_body, trans, null);

					} else {
						// Se il punto in avanti ha la 'x5n+1' maggiore di 'x5n'
						// allora
						if (snake.get(0).getStack().get(i + 1).x > snake.get(0).getStack().get(i).x) {
							// A straight piece takes its direction from the neighbour toward the
							// head.
							trans.setTransform(identity);
							trans.translate(snake.get(0).getStack().get(i).x * cellSize + cellSize, snake.get(0).getStack().get(i).y * cellSize);

							trans.scale(2, 2);

							trans.rotate(Math.toRadians(90));

							// Se il punto in avanti ha la 'x5n+1' minore di
							// 'x5n'
							// allora
						} else if (snake.get(0).getStack().get(i + 1).x < snake.get(0).getStack().get(i).x) {
							trans.setTransform(identity);
							trans.translate(snake.get(0).getStack().get(i).x * cellSize, snake.get(0).getStack().get(i).y * cellSize + cellSize);

							trans.scale(2, 2);

							trans.rotate(Math.toRadians(270));

							// Se il punto in avanti ha la 'y5n+1' maggiore di
							// 'y5n'
							// allora
						} else if (snake.get(0).getStack().get(i + 1).y > snake.get(0).getStack().get(i).y) {
							trans.setTransform(identity);
							trans.translate(snake.get(0).getStack().get(i).x * cellSize + cellSize, snake.get(0).getStack().get(i).y * cellSize + cellSize);

							trans.scale(2, 2);

							trans.rotate(Math.toRadians(180));

							// Se il punto in avanti ha la 'y5n+1' minore di
							// 'y5n'
							// allora
						} else if (snake.get(0).getStack().get(i + 1).y < snake.get(0).getStack().get(i).y) {
							trans.setTransform(identity);
							trans.translate(snake.get(0).getStack().get(i).x * cellSize, snake.get(0).getStack().get(i).y * cellSize);

							trans.scale(2, 2);
						}

						graphics.drawImage(body, trans, null);
					}
				} else if (i == snake.get(0).getStack().size() - snake.get(0).getLength()) { // tail

					// Se il punto in avanti ha la 'x5n+1' maggiore di 'x5n'
					// allora
					if (snake.get(0).getStack().get(snake.get(0).getStack()
							.size()
							- snake.get(0).getLength() + 1).x > snake.get(0)
							.getStack().get(
									snake.get(0).getStack().size()
											- snake.get(0).getLength()).x) {
						// The tail's orientation comes from the next point toward the head, at
						// index size - length + 1.
						trans.setTransform(identity);
						trans.translate(
								snake.get(0).getStack().get(
										snake.get(0).getStack().size()
												- snake.get(0).getLength()).x
										* cellSize + cellSize,
								snake.get(0)
										.getStack()
										.get(snake.get(0).getStack().size()
												- snake.get(0).getLength()).y
										* cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(90));

						// Se il punto in avanti ha la 'x5n+1' minore di
						// 'x5n'
						// allora

					} else if (snake.get(0).getStack().get(snake.get(0)
							.getStack().size()
							- snake.get(0).getLength() + 1).x < snake.get(0)
							.getStack().get(
									snake.get(0).getStack().size()
											- snake.get(0).getLength()).x) {
						trans.setTransform(identity);
						trans.translate(
								snake.get(0).getStack().get(
										snake.get(0).getStack().size()
												- snake.get(0).getLength()).x
										* cellSize,
								snake.get(0)
										.getStack()
										.get(snake.get(0).getStack().size()
												- snake.get(0).getLength()).y
										* cellSize + cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(270));

						// Se il punto in avanti ha la 'y5n+1' maggiore di
						// 'y5n'
						// allora
					} else if (snake.get(0).getStack().get(snake.get(0)
							.getStack().size()
							- snake.get(0).getLength() + 1).y > snake.get(0)
							.getStack().get(
									snake.get(0).getStack().size()
											- snake.get(0).getLength()).y) {
						trans.setTransform(identity);
						trans.translate(
								snake.get(0).getStack().get(
										snake.get(0).getStack().size()
												- snake.get(0).getLength()).x
										* cellSize + cellSize,
								snake.get(0)
										.getStack()
										.get(snake.get(0).getStack().size()
												- snake.get(0).getLength()).y
										* cellSize + cellSize);

						trans.scale(2, 2);

						trans.rotate(Math.toRadians(180));

						// Se il punto in avanti ha la 'y5n+1' minore di 'y5n'
						// allora
					} else if (snake.get(0).getStack().get(snake.get(0)
							.getStack().size()
							- snake.get(0).getLength() + 1).y < snake.get(0)
							.getStack().get(
									snake.get(0).getStack().size()
											- snake.get(0).getLength()).y) {
						trans.setTransform(identity);
						trans.translate(
								snake.get(0).getStack().get(
										snake.get(0).getStack().size()
												- snake.get(0).getLength()).x
										* cellSize,
								snake.get(0)
										.getStack()
										.get(snake.get(0).getStack().size()
												- snake.get(0).getLength()).y
										* cellSize);

						trans.scale(2, 2);
					}

					graphics.drawImage(tail, trans, null);
				}
			}
		}

		graphics.setColor(Color.white);

		Font font = graphics.getFont();
		graphics.setFont(new Font("Calibri", Font.BOLD, 32));
		graphics.drawString("Comandi:", 645, 23);
		graphics.setFont(font);
		graphics.drawString("Freccette: Movimento", 645, 55);
		graphics.drawString("Spazio: Boost Velocità", 645, 70);
		graphics.drawString("G: Cambio grafica: low - high", 645, 85);

		graphics.setFont(new Font("Calibri", Font.BOLD, 48));
		graphics.drawString("Punti: " + points, 1, -15);
		graphics.drawString("Morti: " + deaths, 475, -15);

		graphics.setFont(font);
	}

	/**
	 * The rectangle starts at (-WIDTH, -HEIGHT) and is twice the size, so it covers the whole
	 * image despite the (5, 55) translation.
	 */
	private void refresh() {
		Color color = graphics.getColor();
		graphics.setColor(new Color(31, 31, 31));
		graphics.fillRect(-WIDTH, -HEIGHT, WIDTH * 2, HEIGHT * 2);
		graphics.setColor(color);
	}

	private void drawToScreen() {
		Graphics g = getGraphics();
		synchronized (this) {
			g.drawImage(image, 0, 0, WIDTH, HEIGHT, null);
		}
		g.dispose();
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Each arrow is ignored when it would reverse the snake, when it matches the current
	 * direction, or when a turn has already been taken this step.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// Su
		if (e.getKeyCode() == KeyEvent.VK_UP && snake.get(0).getDirection() != 3) {
			// Vedo se non sono già in questa direzione
			if (snake.get(0).getDirection() != 1 && !changedDirection) {
				snake.get(0).setDirection(1);
				changedDirection = true;
			}

			// Destra
		}
		if (e.getKeyCode() == KeyEvent.VK_RIGHT && snake.get(0).getDirection() != 4) {
			// Vedo se non sono già in questa direzione
			if (snake.get(0).getDirection() != 2 && !changedDirection) {
				snake.get(0).setDirection(2);
				changedDirection = true;
			}

			// Giù
		}
		if (e.getKeyCode() == KeyEvent.VK_DOWN && snake.get(0).getDirection() != 1) {
			// Vedo se non sono già in questa direzione
			if (snake.get(0).getDirection() != 3 && !changedDirection) {
				snake.get(0).setDirection(3);
				changedDirection = true;
			}

			// Sinistra
		}
		if (e.getKeyCode() == KeyEvent.VK_LEFT && snake.get(0).getDirection() != 2) {
			// Vedo se non sono già in questa direzione
			if (snake.get(0).getDirection() != 4 && !changedDirection) {
				snake.get(0).setDirection(4);
				changedDirection = true;
			}
		}

		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
			if (!isBoosting) {
				// 215 / 3 = 71 ms while boosting. Release sets 215 back.
				timer.setDelay(timer.getDelay() / 3);
				isBoosting = true;
			}
		}

		// Toggles between 1 and 2. Any other value falls back to 1.
		if (e.getKeyCode() == KeyEvent.VK_G) {
			if (graphicMode == 2) {
				graphicMode--;
			} else if (graphicMode == 1) {
				graphicMode++;
			} else {
				graphicMode = 1;
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE && isBoosting) {
			// Always back to 215 ms, also after a death while boosting, when init has already made a
			// fresh 215 ms timer.
			timer.setDelay(215);
			isBoosting = false;
		}
	}
}
