package com.briverex.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Runs its own loop thread that updates and paints into an offscreen image, and listens to its own
 * key and mouse events.
 */
public class GamePanel extends JPanel implements Runnable, KeyListener, MouseListener, MouseMotionListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Dimensioni del pannello.
	 */
	public static final int width = 607, height = 606;
	
	/**
	 * Frame per secondo.
	 */
	private int FPS = 60;
	
	/**
	 * Durata di un frame in millisecondi.
	 */
	private final long targetTime = (1000 / FPS);
	
	private Graphics2D g;
	
	/**
	 * Immagine su cui si disegna prima di copiarla sullo schermo.
	 */
	private BufferedImage image;
	
	/**
	 * Istanza del thread che ci permette l'esecuzione in un thread separato rispetto al thread predefinito di java
	 */
	private Thread thread;
	
	/**
	 * se true il gioco è in esecuzione, se false si ferma
	 */
	private boolean running;
	
	/**
	 * 	Genera le nuove generazioni
	 */
	private LifeManager lf;
	
	/**
	 * 	Coordinate del mouse
	 */
	private int mx, my;
	
	/**
	 * 	Traccia lo stato del bottone sinistro del mouse
	 */
	private boolean leftButtonDown = false;
	
	/**
	 * 	Traccia lo stato del bottone destro del mouse
	 */
	private boolean rightButtonDown = false;
	
	/**
	 * 	Variabile per la fase della simulazione della vita.
	 */
	private boolean simulationPhase = false;
	
	/**
	 * Mappa di gioco (grigliata)
	 */
	private int[][] map = new int[60][60];
	
	public GamePanel() {
		super();
		this.setPreferredSize(new Dimension(GamePanel.width, GamePanel.height));
		this.addKeyListener(this);
		
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		
		this.setFocusable(true);
		// Starts the loop thread as soon as the panel is built; the null check keeps a second call
		// from starting another loop.
		this.startThread();
	}
	
	/**
	 * Crea un nuovo thread.
	*/
	private void startThread() {
		super.addNotify();
		if(this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}
	
	@Override
	public void run() {
		try {
			init();
			
			Thread.sleep(500);
			
			long start, elapsed, wait;	
			
			while(this.running) {
				start = System.nanoTime();
				
				update();
				
				draw();
				
				drawToScreen();
				
				elapsed = System.nanoTime() - start;
				
				// Elapsed is in nanoseconds, so dividing by 1000000 gives milliseconds; with
				// targetTime 16 (1000 / 60, truncated), a 4 ms frame sleeps 12 ms.
				wait = this.targetTime - elapsed / 1000000;
				
				// A frame that overran its budget still sleeps 5 ms before the next one.
				if(wait <= 0) wait = 5;
				
				Thread.sleep(wait);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inizializza l'immagine ed i grafici nel panel. Inoltre, chiama la funzione buildDefaultTable.
	 */
	private void init() {
		this.image = new BufferedImage(GamePanel.width, GamePanel.height, BufferedImage.TYPE_INT_RGB);
		this.g = (Graphics2D) this.image.getGraphics();
		buildDefaultTable();
		// Set only after the image, the graphics and the LifeManager exist, because the loop uses
		// all three.
		this.running = true;
	}
	
	/**
	 * Mostra la finestra dei comandi, azzera la matrice e inizializza la classe LifeManager.
	 */
	private void buildDefaultTable() {
		JFrame frame = new JFrame("Comandi");
		JPanel panel = new JPanel();
		panel.setLayout(null);
		JLabel label = new JLabel("Mouse SX: Piazza cellula"); label.setBounds(10, 10, 1000, 20);
		panel.add(label);
		JLabel label2 = new JLabel("Mouse DX: Distrugge cellula"); label2.setBounds(10, 25, 1000, 20);
		panel.add(label2);
		JLabel label3 = new JLabel("A: Generazioni automatiche"); label3.setBounds(10, 40, 1000, 20);
		panel.add(label3);
		JLabel label4 = new JLabel("R: Cancella tutto"); label4.setBounds(10, 55, 1000, 20);
		panel.add(label4);
		JLabel label5 = new JLabel("Qualsiasi altro tasto:    Genera manualmente"); label5.setBounds(10, 70, 1000, 20);
		panel.add(label5);
		frame.add(panel);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setBounds(700, 100, 300, 150);
		frame.setResizable(false);
		for(int i = 0; i < 60; i++) {
			for(int j = 0; j < 60; j++) {
				this.map[i][j] = 0;
			}
		}
		// LifeManager receives this same array, so cells placed before the first generation are
		// the ones it starts from.
		lf = new LifeManager(this.map, this);
	}
	
	/**
	 * Aggiorna la grigliata ad ogni generazione.
	 */
	private void update() {
		if(simulationPhase) {
			lf.nextGeneration();
		}
		// Taking the reference every frame keeps this.map pointing at the array LifeManager holds,
		// so mouse edits land in the grid it evolves next.
		this.map = lf.getMap();
	}
	
	/**
	 * Ridisegna la griglia e le cellule.
	 */
	private void draw() {
		refresh();
		drawTable();
	}
	
	
	/**
	 * Colora le cellule della grigliata Game of life.
	 */
	private void drawTable() {
		g.setColor(Color.white);
		for(int i = 0; i < 60; i++) {
			for(int j = 0; j < 60; j++) {
				if(this.map[i][j] == 1) {
					// Cell (i, j) is column i, row j; the 1 px offset and 9 px size leave the grid
					// lines visible, e.g. i = 3 fills x 31 to 39 between the lines at 30 and 40.
					g.fillRect(10 * i + 1, 10 * j + 1, 9, 9);
				} else if(this.map[i][j] == 2) {
					// Value 2 is drawn in translucent yellow, then the colour goes back to white
					// for the following cells.
					g.setColor(new Color(255, 255, 0, 200));
					g.fillRect(10 * i + 1, 10 * j + 1, 9, 9);
					g.setColor(Color.white);
				}
			}
		}
	}
	
	/**
	 * 	Aggiorna la mappa della grigliata
	 */
	public void updateMap(int[][] map) {
		this.map = map;
	}
	
	/**
	 * Refresha la grigliata di gioco, ci disegna dentro la matrice della grigliata (X=10, Y=10).
	 */
	private void refresh() {
		Color c = this.g.getColor();
		this.g.setColor(new Color(31,31,31));
		// The rectangle ends at x = -1214 + 1821 = 607 and y = -1212 + 1818 = 606, so it covers
		// the whole panel.
		this.g.fillRect(- 1214, -1212, 1821, 1818);
		this.g.setColor(Color.darkGray);
		// Lines go up to 720, past the 607 px width; those beyond the image are clipped.
		for(int i = 0; i < 721; i += 10) {
			this.g.drawLine(i, 0, i, GamePanel.height);
		}
		for(int i = 0; i < 721; i += 10) {
			this.g.drawLine(0, i, GamePanel.width, i);
		}
		this.g.setColor(c);
	}
	
	/**
	 * Disegna i grafici sullo schermo.
	 */
	private void drawToScreen() {
		Graphics screen = this.getGraphics();
		screen.drawImage(this.image, 0, 0, GamePanel.width, GamePanel.height, null);
		screen.dispose();
	}
	
	@Override
	/**
	 * 	Gestisce i comandi da tastiera.
	 */
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_R || e.getKeyCode() == KeyEvent.VK_A) {
			if(e.getKeyCode() == KeyEvent.VK_R) {
				// A new zeroed array replaces the grid, and the panel picks it up on the next
				// update.
				this.lf.setMap(new int[60][60]);
			} else if(e.getKeyCode() == KeyEvent.VK_A) {
				if(this.simulationPhase) {
					this.simulationPhase = false;
				} else {
					this.simulationPhase = true;
				}
			}
		} else {
			// Any key other than R or A advances one generation, even while automatic generation
			// is on.
			this.lf.nextGeneration();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		this.mx = e.getX();
		this.my = e.getY();
		if(leftButtonDown) {
			// Column and row are the pixel coordinates divided by 10; integer division truncates
			// toward zero, so -9 to -1 also map to index 0.
			if(this.mx/10 >= 0 && this.mx/10 < 60 && this.my/10 >= 0 && this.my/10 < 60) {
				this.map[this.mx/10][this.my/10] = 1;
			}
		} else if(rightButtonDown){
			if(this.mx/10 >= 0 && this.mx/10 < 60 && this.my/10 >= 0 && this.my/10 < 60) {
				this.map[this.mx/10][this.my/10] = 0;
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		this.mx = e.getX();
		this.my = e.getY();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The cell comes from the last position stored by mouseMoved or mouseDragged, not from
		// this event's coordinates.
		if(e.getButton() == MouseEvent.BUTTON1) {
			this.leftButtonDown = true;
			if(this.mx/10 >= 0 && this.mx/10 < 60 && this.my/10 >= 0 && this.my/10 < 60) {
				this.map[this.mx/10][this.my/10] = 1;
			}
		} else if(e.getButton() == MouseEvent.BUTTON3) {
			this.rightButtonDown = true;
			if(this.mx/10 >= 0 && this.mx/10 < 60 && this.my/10 >= 0 && this.my/10 < 60) {
				this.map[this.mx/10][this.my/10] = 0;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON1) {
			this.leftButtonDown = false;
		} else if(e.getButton() == MouseEvent.BUTTON3) {
			this.rightButtonDown = false;
		}
	}
}
