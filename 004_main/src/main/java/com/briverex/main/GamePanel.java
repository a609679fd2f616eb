/*
 * Runs a tile map editor. A background thread redraws the map, a two-row tile strip and a help
 * column into an off-screen image about thirty times a second, then copies that image to the
 * panel. Swing key and mouse handlers edit the same fields between frames. Startup waits in init
 * until a chooser window sets tilesetChoosen, then cuts the chosen image into TILESIZE squares,
 * which become Block objects laid along the bottom. The map is a grid of integer IDs that index
 * those blocks when drawn; saving turns each ID into one ARGB pixel through getColorToDraw, and
 * opening turns each pixel back into an ID through checkColor.
 */
package com.briverex.main;

import com.briverex.objects.Block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Acts as its own Runnable and as every listener, so all fields below are read by the render
 * thread and written by Swing handlers; the only lock is the one render and loadTileSet share.
 */
public class GamePanel extends JPanel implements Runnable,KeyListener,MouseListener,MouseMotionListener,MouseWheelListener{
		
	/**
	 * WIDTH is the map editing area, and the help column fills the 320 pixels from WIDTH to the
	 * 960-pixel image edge. SCALE divides mouse coordinates, so at 1 screen pixels and image
	 * pixels match.
	 */
	public static final int 
	WIDTH = 640,
	HEIGHT = 480,
	SCALE = 1;
	/**
	 * Mutable: the T key replaces it, and layout, hit tests and the next tileset cut all read the
	 * current value.
	 */
	public static int TILESIZE = 32;
	/**
	 * Rows in the tile strip; the loaders cut image rows 0 and 1, and second-row blocks take IDs
	 * from numTiles/numRows onward.
	 */
	public static final int numRows = 2;
	
	private String path = "grasstileset.png";
	
					//tiles 
	private BufferedImage tileset;
	/**
	 * tiles[row][col] holds the TILESIZE squares cut from tileset and feeds the Block
	 * constructors.
	 */
	private BufferedImage[][] tiles;
	
	/**
	 * Blocks across both strip rows, columns times numRows: a 640-wide image at size 32 gives 20
	 * columns and 40 tiles.
	 */
	private int numTiles;
	
						//thread
	private Thread thread;
	private int FPS = 30;
	/**
	 * Frame budget in milliseconds; 1000/30 rounds down to 33.
	 */
	private long targetTime = 1000/FPS;
	
						//image on screen
	private BufferedImage image;
	/**
	 * Graphics of the back buffer; render draws here and draw copies image to the screen.
	 */
	private Graphics2D g;
	
						//blocks
	private Block[] blocks;
	private BufferedImage currentBlockImage;
	/**
	 * ID that left clicks write into the map and also the index into blocks; nothing clamps it, so
	 * the wheel can move it outside 0 to numTiles-1.
	 */
	private int currentBlock;
	
						//mappa
	private int[][] map;
	/**
	 * map is indexed [row][column], so mapHeight is its length and mapWidth each row's length;
	 * every resize or load replaces the array and the matching size together.
	 */
	private int mapWidth;
	private int mapHeight;
	
						//bool
	private boolean tilesetChoosen;
	
						//map position
	private int xmap,ymap;
	/**
	 * Modifier flags kept by keyPressed and keyReleased that pick what the arrow keys do.
	 */
	private boolean shiftDown;
	/**
	 * Middle-button drag anchor in screen pixels, reset each time the view has moved by at least
	 * one whole tile.
	 */
	private int mmx, mmy;
	
						//block position
	private int xblock;
	/**
	 * xblock is the strip's horizontal offset, moved in TILESIZE steps by Ctrl plus left or right,
	 * and mousePressed subtracts it before picking a block.
	 */
	private boolean ctrlDown;
	
						//alt key and mouse position
	private boolean altDown;
	/**
	 * Cursor position relative to the map origin and the cell under it, shown in the status text;
	 * left of or above the origin the pixel values go negative.
	 */
	private int mousex,mousey;
	private int tilex,tiley;
	
						//arrays color (A,R,G,B)
	private int[] AIR = {0,255,255,255};

	/**
	 * Each array is one saved pixel as alpha, red, green, blue from 0 to 255; getColorToDraw and
	 * checkColor hold the pairing with map IDs, so changing a value here changes how maps save and
	 * load.
	 */
	private int[] GREEN_SIDE_LEFT = {150,0,60,10};
	private int[] GREEN_SIDE_RIGHT = {150,0,40,10};

	private int[] BROWN_SIDE_LEFT = {150,50,20,0};
	private int[] BROWN_SIDE_RIGHT = {150,30,20,0};

	private int[] LEVEL_DOOR = {255,0,0,0};
	private int[] FAKE_BRICKS = {200,255,30,0};
	private int[] FAKE_BROWN = {200,70,20,0};

	private int[] FAKE_GREEN = {200,0,100,20};
	private int[] FAKE_ICE_OR_TOP_BLUE_PORTAL = {200,0,255,255};
	private int[] BOTTOM_BLUE_PORTAL = {255,0,120,255};

	private int[] TOP_ORANGE_PORTAL = {255,255,170,0};
	private int[] BOTTOM_ORANGE_PORTAL = {255,255,150,0};

	private int[] BROWN_SIDE_UP = {100,70,20,0};
	private int[] BROWN_SIDE_UP_RIGHT = {120,70,10,0};
	private int[] BROWN_SIDE_UP_LEFT = {120,70,30,0};

	private int[] BROWN = {255,70,20,0};
	private int[] GREEN = {255,0,120,20};
	private int[] GREEN_ISLAND_LEFT = {200,0,120,10};
	private int[] GREEN_ISLAND_MIDDLE = {200,0,120,20};
	private int[] GREEN_ISLAND_RIGHT = {200,0,120,30};

	private int[] BRICKS = {255,255,30,0};
	private int[] TUBE_UP = {255,127,127,127};
	private int[] TUBE_DOWN = {200,127,127,127};
	private int[] ICE = {255,0,255,255};
	private int[] ICE_SLIDE = {125,0,255,255};



	/**
	 * IDs 60 to 64 use these five; the ID for every array is set only in getColorToDraw and
	 * checkColor.
	 */
	private int[] COIN = {255,255,238,0};
	private int[] SLUGGER = {225,195,0,255};
	private int[] BROCKY = {225,3,204,0};
	private int[] CARROT = {225,204,112,0};
	private int[] ICEFLAKE = {225,204,204,204};



	/**
	 * Asks for 960 pixels so the help column fits to the right of the WIDTH-wide editing area, and
	 * takes focus so key events reach keyPressed.
	 */
	public GamePanel(){
		super();
		setPreferredSize(new Dimension(960, HEIGHT));
		setFocusable(true);
		requestFocus();
	}
	
	/**
	 * Runs when the panel joins a displayable hierarchy; the null check stops a second call from
	 * starting another loop thread.
	 */
	@Override
	public void addNotify() { //aggiunge i listeners a questo componente
		super.addNotify();
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	/**
	 * Each frame updates, renders into the back buffer and copies it out, then sleeps the rest of
	 * the budget; any exception from init or a frame ends the loop.
	 */
	@Override
	public void run() { //mantiene l'fps stabile
		
		try {
			// Blocks here until a tileset is picked, so no frame is drawn before blocks exist.
			init();//inizializza ttt
			
			long start;
			long elapsed;
			long wait;
			while(true){
				start = System.nanoTime();
				
				update(); //aggiorna le variabili
				render(); //disegna sull'immagine
				draw();   //disegna l'immagine sulla schermata
				
				// Nanoseconds converted to whole milliseconds.
				elapsed = (System.nanoTime()-start)/1000000;
				// A 12 ms frame leaves 33 - 12 = 21 ms to sleep.
				wait = targetTime-elapsed;
				// Thread.sleep rejects negative times, so a frame longer than 33 ms still pauses
				// 10 ms instead.
				if(wait < 0)
					wait = 10;
				Thread.sleep(wait);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs on the loop thread: creates the back buffer, opens the chooser and polls every
	 * millisecond until one of its buttons sets tilesetChoosen on the Swing thread. Then it makes
	 * a 20 by 15 map of zeros and cuts the tileset the same way loadTileSet does.
	 */
	public void init() throws Exception{ //inizializza ttt
		image = new BufferedImage(960,HEIGHT,BufferedImage.TYPE_INT_RGB);
		g = (Graphics2D)image.getGraphics();
		tilesetChoosen = false;
		chooseTileset();
		while(!tilesetChoosen)
			Thread.sleep(1);

		mapWidth =20; //numero iniziale di blocchi in orizzontale
		mapHeight=15; //numero iniziale di blocchi in verticale
		map = new int[mapHeight][mapWidth];
		
		try{ //legge il tileset
			// Integer division drops a partial column, so a 650-wide image at size 32 still gives
			// 20 columns; an image shorter than two tiles makes getSubimage throw into the catch
			// below.
			int c = tileset.getWidth()/TILESIZE;
			numTiles = c*numRows;
			
			tiles = new BufferedImage[numRows][c];
			for(int i=0;i<c;i++) {
				tiles[0][i] = tileset.getSubimage(TILESIZE*i, 0, TILESIZE, TILESIZE);
				tiles[1][i] = tileset.getSubimage(TILESIZE*i, TILESIZE, TILESIZE, TILESIZE);
				}

		}catch(Exception e){
			e.printStackTrace();
		}
			
		// Top-row block i sits at x = i*TILESIZE, y = HEIGHT-2*TILESIZE (416 at size 32); its
		// bottom partner gets ID i+c at y = 448. The j loop repeats the same assignments, so each
		// entry ends as one pass would leave it.
		blocks = new Block[numTiles];
		int c = numTiles/numRows;
		for(int i=0;i<c;i++){
			for(int j=0;j<numRows;j++) {
				blocks[i] = new Block(tiles[0][i]);
				blocks[i].setPosition(i*TILESIZE, HEIGHT-numRows*TILESIZE);
				blocks[i+c] = new Block(tiles[1][i]);
				blocks[i+c].setPosition(i*TILESIZE, HEIGHT-(numRows-1)*TILESIZE);
			}
		}

	}
	/**
	 * Builds the first-run chooser: seven buttons showing bundled tileset images and one for a
	 * custom PNG, placed at fixed 69-pixel steps. Each button stores its image in tileset, sets
	 * tilesetChoosen and closes the window, and init does the cutting once it sees the flag. A
	 * missing bundled image makes ImageIO.read throw, which init passes up to run.
	 */
	private void chooseTileset() throws Exception {
		JFrame frame = new JFrame();
		JPanel panel = new JPanel();

		JButton grass = new JButton();
		grass.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/grasstileset.png"))));
		grass.setBounds(5, 5, 700, 64);

		JButton cave = new JButton();
		cave.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/cavetileset.png"))));
		cave.setBounds(5, 74, 700, 64);

		JButton candy = new JButton();
		candy.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/candytileset.png"))));
		candy.setBounds(5, 143, 700, 64);

		JButton snowy = new JButton();
		snowy.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/snowytileset.png"))));
		snowy.setBounds(5, 212, 700, 64);

		JButton acid = new JButton();
		acid.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/acidtileset.png"))));
		acid.setBounds(5, 281, 700, 64);

		JButton ocean = new JButton();
		ocean.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/oceantileset.png"))));
		ocean.setBounds(5, 350, 700, 64);

		JButton electric = new JButton();
		electric.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/electrictileset.png"))));
		electric.setBounds(5, 419, 700, 64);

		JButton choose = new JButton();
		choose.setBounds(150, 493, 400, 64);
		choose.setBackground(Color.green);
		choose.setFont(new Font("Calibri",Font.BOLD,32));
		choose.setForeground(Color.black);
		choose.setText("Scegli file personalizzato");

		// With no layout manager, the setBounds values are the final positions.
		panel.setLayout(null);

		grass.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
				tileset = ImageIO.read(getClass().getResourceAsStream("/grasstileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Set after the read attempt, even a failed one, so the waiting init carries on
				// either way.
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		cave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/cavetileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		candy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/candytileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		snowy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/snowytileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		acid.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/acidtileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		ocean.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/oceantileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		electric.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/electrictileset.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		choose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					// Opens a load dialog owned by a new hidden frame, and the loop asks again
					// until the chosen name ends in .png.
					FileDialog f = new FileDialog(new JFrame());
					f.setMode(FileDialog.LOAD);
					f.setVisible(true);

					if(f.getFile()!=null) {
						// endsWith is case sensitive, so a name ending in .PNG is refused.
						while(!f.getFile().endsWith(".png")) {
							f.dispose();
							JOptionPane.showMessageDialog(null,"Il file non è valido: deve avere l'estensione .png","Errore nel caricamento",JOptionPane.ERROR_MESSAGE);
							f = new FileDialog(new JFrame());
							f.setMode(FileDialog.LOAD);
							f.setVisible(true);
						}
						File file = new File(f.getDirectory()+f.getFile());
						tileset = ImageIO.read(file);
					}else {
						// Cancelling the first-run file dialog quits, as closing the chooser does.
						System.exit(0);
					}

				}catch(Exception e1) {
					e1.printStackTrace();
				}
				// Reached also after an exception, so init continues with whatever tileset holds.
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		panel.add(grass);
		panel.add(cave);
		panel.add(candy);
		panel.add(snowy);
		panel.add(acid);
		panel.add(ocean);
		panel.add(electric);
		panel.add(choose);
		frame.add(panel);
		frame.setBounds(50, 50, 730, 600);
		// Closing the chooser window quits the editor, since no tileset exists yet.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.setVisible(true);

	}
	/**
	 * Same chooser as chooseTileset, used by the B key after init has run. Each button therefore
	 * rebuilds tiles and blocks at once through loadTileSet. Map IDs are kept and now index the
	 * new blocks. Closing it, or cancelling its file dialog, keeps the editor open.
	 */
	private void chooseTileset2() throws Exception {
		JFrame frame = new JFrame();
		JPanel panel = new JPanel();

		JButton grass = new JButton();
		grass.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/grasstileset.png"))));
		grass.setBounds(5, 5, 700, 64);

		JButton cave = new JButton();
		cave.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/cavetileset.png"))));
		cave.setBounds(5, 74, 700, 64);

		JButton candy = new JButton();
		candy.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/candytileset.png"))));
		candy.setBounds(5, 143, 700, 64);

		JButton snowy = new JButton();
		snowy.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/snowytileset.png"))));
		snowy.setBounds(5, 212, 700, 64);

		JButton acid = new JButton();
		acid.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/acidtileset.png"))));
		acid.setBounds(5, 281, 700, 64);

		JButton ocean = new JButton();
		ocean.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/oceantileset.png"))));
		ocean.setBounds(5, 350, 700, 64);

		JButton electric = new JButton();
		electric.setIcon(new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/electrictileset.png"))));
		electric.setBounds(5, 419, 700, 64);

		JButton choose = new JButton();
		choose.setBounds(150, 493, 400, 64);
		choose.setBackground(Color.green);
		choose.setFont(new Font("Calibri",Font.BOLD,32));
		choose.setForeground(Color.black);
		choose.setText("Scegli file personalizzato");

		panel.setLayout(null);

		grass.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/grasstileset.png"));
					// Runs on the Swing thread and rebuilds tiles and blocks at once, under the
					// lock render holds.
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		cave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/cavetileset.png"));
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		candy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/candytileset.png"));
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		snowy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/snowytileset.png"));
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		acid.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/acidtileset.png"));
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		ocean.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/oceantileset.png"));
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		electric.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					tileset = ImageIO.read(getClass().getResourceAsStream("/electrictileset.png"));
					loadTileSet();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		choose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					FileDialog f = new FileDialog(new JFrame());
					f.setMode(FileDialog.LOAD);
					f.setVisible(true);

					if(f.getFile()!=null) {
						while(!f.getFile().endsWith(".png")) {
							f.dispose();
							JOptionPane.showMessageDialog(null,"Il file non è valido: deve avere l'estensione .png","Errore nel caricamento",JOptionPane.ERROR_MESSAGE);
							f = new FileDialog(new JFrame());
							f.setMode(FileDialog.LOAD);
							f.setVisible(true);
						}
						File file = new File(f.getDirectory()+f.getFile());
						tileset = ImageIO.read(file);
						loadTileSet();
					}else {
						// A tileset is already loaded, so cancelling goes back to this chooser.
						return;
					}

				}catch(Exception e1) {
					e1.printStackTrace();
				}
				// Only init polls this flag, so after startup it is simply set.
				tilesetChoosen = true;
				frame.dispose();
			}
		});

		panel.add(grass);
		panel.add(cave);
		panel.add(candy);
		panel.add(snowy);
		panel.add(acid);
		panel.add(ocean);
		panel.add(electric);
		panel.add(choose);
		frame.add(panel);
		frame.setBounds(50, 50, 730, 600);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setResizable(false);
		frame.setVisible(true);

	}
	// Shares the panel's lock with render, so no frame draws a strip that is half rebuilt.
	private synchronized void loadTileSet() {
		try{ //legge il tileset
			// Same cut as init: width/TILESIZE columns from image rows 0 and 1, so the strip and
			// hit tests follow the new image width and the current TILESIZE.
			int c = tileset.getWidth()/TILESIZE;
			numTiles = c*numRows;
			
			tiles = new BufferedImage[numRows][c];
			for(int i=0;i<c;i++) {
				tiles[0][i] = tileset.getSubimage(TILESIZE*i, 0, TILESIZE, TILESIZE);
				tiles[1][i] = tileset.getSubimage(TILESIZE*i, TILESIZE, TILESIZE, TILESIZE);
				}

		}catch(Exception e){
			e.printStackTrace();
		}

		// Positions restart at x = 0 without xblock; the next Ctrl arrow press reapplies xblock to
		// every block.
		blocks = new Block[numTiles];
		int c = numTiles/numRows;
		for(int i=0;i<c;i++){
			for(int j=0;j<numRows;j++) {
				blocks[i] = new Block(tiles[0][i]);
				blocks[i].setPosition(i*TILESIZE, HEIGHT-numRows*TILESIZE);
				blocks[i+c] = new Block(tiles[1][i]);
				blocks[i+c].setPosition(i*TILESIZE, HEIGHT-(numRows-1)*TILESIZE);
			}
		}
	}
	/**
	 * Empty; all state changes happen in the event handlers.
	 */
	private void update(){ //aggiorna le variabili
		
	}
	/**
	 * Holds the panel lock so loadTileSet cannot swap blocks mid-frame. A cell is drawn at
	 * column*TILESIZE+xmap, row*TILESIZE+ymap; an ID with no block throws, and the empty catch
	 * skips that cell, so it stays black.
	 */
	private synchronized void render(){ //disegna su g(BufferedImage)
		
		//sfondo
		g.setColor(Color.BLACK);
		// Clears only the editing area; drawHelp repaints the column to its right.
		g.fillRect(0, 0, WIDTH, HEIGHT);
		
		//mappa
		for(int r=0;r<mapHeight;r++){
			for(int c=0;c<mapWidth;c++){
				try{
					g.drawImage(blocks[map[r][c]].getImage(),c*TILESIZE+xmap,r*TILESIZE+ymap,null);
				}catch(Exception e){}
			}
		}
		g.setColor(Color.RED);
		// The red outline marks the map bounds even where cells are empty.
		g.drawRect(xmap, ymap, mapWidth*TILESIZE, mapHeight*TILESIZE);
		//tilesheet
		int bo = HEIGHT-numRows*TILESIZE;
		g.setColor(Color.WHITE);
		g.fillRect(0, bo, WIDTH, numRows*TILESIZE);
		for(int i=0;i<numTiles;i++)
			blocks[i].draw(g);
		g.setColor(Color.RED);
		int c = numTiles/numRows;
		try {
			// Highlight for currentBlock at column currentBlock%c, row currentBlock/c: ID 23 with
			// c = 20 is column 3 of row 1, at y = 448. The catch covers c = 0, where % throws.
			g.drawRect(currentBlock%c*TILESIZE+xblock,bo+TILESIZE*(currentBlock/c),TILESIZE,TILESIZE);
		}catch(Exception e) {}
		
		// The font is saved here and restored at the end, since drawHelp changes it.
		Font f = g.getFont();
		g.setFont(new Font("Consolas",Font.PLAIN,14));
		// Status lines go at x = 505, inside the editing area's top right.
		g.drawString("   ID: "+currentBlock,505,50);
		g.setColor(Color.RED);
		g.drawString("mouse: "+mousex+", "+mousey,505,20);
		g.drawString(" tile: "+tilex+", "+tiley,505,35);

		drawHelp();

		g.setFont(f);
	}
	
	/**
	 * Paints the 320-pixel column from x = 640 to 960 with the command list; it restores the
	 * colour but leaves its last font set for render to reset.
	 */
	private void drawHelp() {
		Color c1 = g.getColor();
		g.setColor(new Color(31,31,31));
		g.fillRect(WIDTH, 0, 320, HEIGHT);
		g.setColor(Color.white);
		g.setFont(new Font("Calibri",Font.BOLD,48));
		g.drawString("Comandi", WIDTH+10, 40);
		g.setFont(new Font("Calibri",Font.PLAIN,16));
		g.drawString("T = Inserisci grandezza tile",645,60);
		g.drawString("S = Salva la mappa",645,76);
		g.drawString("O = Apre una mappa",645,92);
		g.drawString("B = Cambia tileset",645,108);
		g.drawString("V = Sostituisci un blocco (ID)",645,124);
		g.drawString("Freccette = Sposta visuale",645,162);
		g.drawString("Shift + Freccette = Ridimensiona mappa",645,178);
		g.drawString("Ctrl + Freccette DX-SX = Sposta tileset",645,194);
		g.drawString("Mouse Tasto SX = ",645,226);
		g.drawString("        su mappa: Piazza blocco",645,240);
		g.drawString("        su tileset: Seleziona blocco",645,254);
		g.drawString("Mouse Tasto DX = Piazza il primo ID del tileset",645,284);
		g.drawString("        (solitamente spazio vuoto per il clear)",645,299);
		g.drawString("Mouse Rotella Premuta = Sposta visuale",645,332);
		g.drawString("Mouse Rotella Su/Giù = Seleziona blocco",645,348);
		g.drawString("Bordi Rossi = Bordi della mappa",645,396);
		g.drawString("Nel Tileset in basso = ",645,428);
		g.drawString("        Prima riga: Blocchi oltrepassabili",645,443);
		g.drawString("        Seconda riga: Blocchi normali",645,457);
		g.setColor(c1);
	}
	/**
	 * Copies the back buffer straight onto the panel from the loop thread through getGraphics
	 * instead of paint; each call creates a new context, so each is disposed.
	 */
	private void draw(){ //disegna l'immagine sullo schermo
		Graphics g2 = getGraphics();
		g2.drawImage(image, 0, 0, 960, HEIGHT, null);
		g2.dispose();
	}

	/**
	 * Maps a map ID to its saved array. IDs without a branch, such as 7, 8, 15, 16, 20, 31 to 59
	 * or any negative, fall to AIR, so they save as AIR and reopen as 0. The returned array is the
	 * field itself.
	 */
	public int[] getColorToDraw(int colorID) {
		int[] color = AIR;

		if(colorID==0) { 			
			//AIR
			color = AIR;

		}else if(colorID==1) {		
			//GREEN_SIDE_LEFT
			color = GREEN_SIDE_LEFT;

		}else if(colorID==2) { 
			//GREEN_SIDE_RIGHT
			color = GREEN_SIDE_RIGHT;

		}else if(colorID==3) {		
			//BROWN_SIDE_LEFT
			color = BROWN_SIDE_LEFT;

		}else if(colorID==4) { 
			//BROWN_SIDE_RIGHT
			color = BROWN_SIDE_RIGHT;

		}else if(colorID==5) { 
			//LEVEL_DOOR
			color = LEVEL_DOOR;

		}else if(colorID==6) { 
			//FAKE_BRICKS
			color = FAKE_BRICKS;

		}else if(colorID==9) { 
			//FAKE_BROWN
			color = FAKE_BROWN;

		}else if(colorID==10) { 
			//FAKE_GREEN
			color = FAKE_GREEN;

		}else if(colorID==11) { 
			//FAKE_ICE_OR_TOP_BLUE_PORTAL
			color = FAKE_ICE_OR_TOP_BLUE_PORTAL;

		}else if(colorID==12) { 
			//BOTTOM_BLUE_PORTAL
			color = BOTTOM_BLUE_PORTAL;

		}else if(colorID==13) { 
			//TOP_ORANGE_PORTAL
			color = TOP_ORANGE_PORTAL;

		}else if(colorID==14) { 
			//BOTTOM_ORANGE_PORTAL
			color = BOTTOM_ORANGE_PORTAL;

		}else if(colorID==17) { 
			//BROWN_SIDE_UP
			color = BROWN_SIDE_UP;

		}else if(colorID==18) { 
			//BROWN_SIDE_UP_RIGHT
			color = BROWN_SIDE_UP_RIGHT;

		}else if(colorID==19) {		
			//BROWN_SIDE_UP_LEFT
			color = BROWN_SIDE_UP_LEFT;

		}else if(colorID==21) {		
			//BROWN
			color = BROWN;

		}else if(colorID==22) {		
			//GREEN
			color = GREEN;

		}else if(colorID==23) {		
			//GREEN_ISLAND_LEFT
			color = GREEN_ISLAND_LEFT;

		}else if(colorID==24) {		
			//GREEN_ISLAND_MIDDLE
			color = GREEN_ISLAND_MIDDLE;

		}else if(colorID==25) {		
				//GREEN_ISLAND_RIGHT
				color = GREEN_ISLAND_RIGHT;

		}else if(colorID==26) {		
				//BRICKS
				color = BRICKS;

		}else if(colorID==27) {		
				//TUBE_UP
				color = TUBE_UP;

		}else if(colorID==28) {		
			//TUBE_DOWN
			color = TUBE_DOWN;

		}else if(colorID==29) {		
				//ICE
				color = ICE;

		}else if(colorID==30) {		
				//ICE_SLIDE
				color = ICE_SLIDE;

		}else if(colorID==60) {		
			//COIN
			color = COIN;
			
		}else if(colorID==61) {		
			//SLUGGER
			color = SLUGGER;
			
		}else if(colorID==62) {		
			//BROCKY
			color = BROCKY;
			
		}else if(colorID==63) {		
				//CARROT
				color = CARROT;
				
		}else if(colorID==64) {		
				//ICEFLAKE
				color = ICEFLAKE;
				
		}else {						
			//AIR
			color = AIR;

		}
		
		return color;
	}
	
	/**
	 * Writes one pixel per map cell, x = column and y = row, into an ARGB PNG at path; the S
	 * handler adds the .png suffix. IO errors are only printed.
	 */
	public void writePixels(String path){
		try {
			BufferedImage bi = new BufferedImage(mapWidth, mapHeight, BufferedImage.TYPE_INT_ARGB);
            for(int r=0;r<mapHeight;r++){
             for(int c=0;c<mapWidth;c++){
                //A,R,G,B
                int[] RGBToDraw = getColorToDraw(map[r][c]);
                
                int alpha = RGBToDraw[0];
                int red = RGBToDraw[1];
                int green = RGBToDraw[2];
                int blue = RGBToDraw[3];
                
				// Packs the four channels into one int: LEVEL_DOOR {255,0,0,0} gives 0xFF000000,
				// and AIR {0,255,255,255} gives 0x00FFFFFF, a fully transparent pixel.
				int pixel = (alpha << 24) | (red << 16) | (green << 8) | blue;
				bi.setRGB(c,r, pixel);
			}
		}
		
		File imageFile = new File(path);
		ImageIO.write(bi, "png", imageFile);
		bi.flush();

		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reverses getColorToDraw for one pixel by shifting and masking each byte, then testing every
	 * known array in turn. The tests are separate ifs, so the last match wins, and a colour
	 * matching none returns 0.
	 */
	public int checkColor(int x,int y, BufferedImage imageLoad) {
		int tileID = 0;

		// getRGB reports alpha 255 for images without an alpha channel, so only arrays whose alpha
		// is 255 can match in such images.
		int pixel = imageLoad.getRGB(x,y);
		int alpha = (pixel >> 24) & 0xff;
		int red = (pixel >> 16) & 0xff;
		int green = (pixel >> 8) & 0xff;
		int blue = (pixel) & 0xff;
		
		int[] color = {alpha,red,green,blue};

		if(color[0]==AIR[0] && color[1]==AIR[1]&& color[2]==AIR[2] && color[3]==AIR[3]) //AIR
			tileID = 0;
		
		if(color[0]==GREEN_SIDE_LEFT[0] && color[1]==GREEN_SIDE_LEFT[1]&& color[2]==GREEN_SIDE_LEFT[2] && color[3]==GREEN_SIDE_LEFT[3]) //GREEN_SIDE_LEFT
			tileID = 1;

		if(color[0]==GREEN_SIDE_RIGHT[0] && color[1]==GREEN_SIDE_RIGHT[1]&& color[2]==GREEN_SIDE_RIGHT[2] && color[3]==GREEN_SIDE_RIGHT[3]) //GREEN_SIDE_RIGHT
			tileID = 2;
		
		if(color[0]==BROWN_SIDE_LEFT[0] && color[1]==BROWN_SIDE_LEFT[1]&& color[2]==BROWN_SIDE_LEFT[2]&& color[3]==BROWN_SIDE_LEFT[3]) //BROWN_SIDE_LEFT
			tileID = 3;
		
		if(color[0]==BROWN_SIDE_RIGHT[0] && color[1]==BROWN_SIDE_RIGHT[1]&& color[2]==BROWN_SIDE_RIGHT[2]&& color[3]==BROWN_SIDE_RIGHT[3]) //BROWN_SIDE_RIGHT
			tileID = 4;
		
		if(color[0]==LEVEL_DOOR[0] && color[1]==LEVEL_DOOR[1]&& color[2]==LEVEL_DOOR[2]&& color[3]==LEVEL_DOOR[3]) //LEVEL_DOOR
			tileID = 5;
		
		if(color[0]==FAKE_BRICKS[0] && color[1]==FAKE_BRICKS[1]&& color[2]==FAKE_BRICKS[2]&& color[3]==FAKE_BRICKS[3]) //FAKE_BRICKS
			tileID = 6;

		if(color[0]==FAKE_BROWN[0] && color[1]==FAKE_BROWN[1]&& color[2]==FAKE_BROWN[2]&& color[3]==FAKE_BROWN[3]) //FAKE_BROWN
			tileID = 9;

		if(color[0]==FAKE_GREEN[0] && color[1]==FAKE_GREEN[1]&& color[2]==FAKE_GREEN[2]&& color[3]==FAKE_GREEN[3]) //FAKE_GREEN
			tileID = 10;


		if(color[0]==FAKE_ICE_OR_TOP_BLUE_PORTAL[0] && color[1]==FAKE_ICE_OR_TOP_BLUE_PORTAL[1]&& color[2]==FAKE_ICE_OR_TOP_BLUE_PORTAL[2]&& color[3]==FAKE_ICE_OR_TOP_BLUE_PORTAL[3]) //FAKE_ICE_OR_TOP_BLUE_PORTAL
			tileID = 11;

		if(color[0]==BOTTOM_BLUE_PORTAL[0] && color[1]==BOTTOM_BLUE_PORTAL[1]&& color[2]==BOTTOM_BLUE_PORTAL[2]&& color[3]==BOTTOM_BLUE_PORTAL[3]) //BOTTOM_BLUE_PORTAL
			tileID = 12;

		if(color[0]==TOP_ORANGE_PORTAL[0] && color[1]==TOP_ORANGE_PORTAL[1]&& color[2]==TOP_ORANGE_PORTAL[2]&& color[3]==TOP_ORANGE_PORTAL[3]) //TOP_ORANGE_PORTAL
			tileID = 13;

		if(color[0]==BOTTOM_ORANGE_PORTAL[0] && color[1]==BOTTOM_ORANGE_PORTAL[1]&& color[2]==BOTTOM_ORANGE_PORTAL[2]&& color[3]==BOTTOM_ORANGE_PORTAL[3]) //BOTTOM_ORANGE_PORTAL
			tileID = 14;




		if(color[0]==BROWN_SIDE_UP[0] && color[1]==BROWN_SIDE_UP[1]&& color[2]==BROWN_SIDE_UP[2]&& color[3]==BROWN_SIDE_UP[3]) //BROWN_SIDE_UP
			tileID = 17;

		if(color[0]==BROWN_SIDE_UP_RIGHT[0] && color[1]==BROWN_SIDE_UP_RIGHT[1]&& color[2]==BROWN_SIDE_UP_RIGHT[2]&& color[3]==BROWN_SIDE_UP_RIGHT[3]) //BROWN_SIDE_UP_RIGHT
			tileID = 18;

		if(color[0]==BROWN_SIDE_UP_LEFT[0] && color[1]==BROWN_SIDE_UP_LEFT[1]&& color[2]==BROWN_SIDE_UP_LEFT[2]&& color[3]==BROWN_SIDE_UP_LEFT[3]) //BROWN_SIDE_UP_LEFT
			tileID = 19;


		// GREEN is tested before BROWN despite its higher ID; their values differ, so the order
		// does not change the result.
		if(color[0]==GREEN[0] && color[1]==GREEN[1]&& color[2]==GREEN[2]&& color[3]==GREEN[3]) //GREEN
			tileID = 22;

		if(color[0]==BROWN[0] && color[1]==BROWN[1]&& color[2]==BROWN[2]&& color[3]==BROWN[3]) //BROWN
			tileID = 21;

		if(color[0]==GREEN_ISLAND_LEFT[0] && color[1]==GREEN_ISLAND_LEFT[1]&& color[2]==GREEN_ISLAND_LEFT[2]&& color[3]==GREEN_ISLAND_LEFT[3]) //GREEN_ISLAND_LEFT
			tileID = 23;

		if(color[0]==GREEN_ISLAND_MIDDLE[0] && color[1]==GREEN_ISLAND_MIDDLE[1]&& color[2]==GREEN_ISLAND_MIDDLE[2]&& color[3]==GREEN_ISLAND_MIDDLE[3]) //GREEN_ISLAND_MIDDLE
			tileID = 24;

		if(color[0]==GREEN_ISLAND_RIGHT[0] && color[1]==GREEN_ISLAND_RIGHT[1]&& color[2]==GREEN_ISLAND_RIGHT[2]&& color[3]==GREEN_ISLAND_RIGHT[3]) //GREEN_ISLAND_RIGHT
			tileID = 25;

		if(color[0]==BRICKS[0] && color[1]==BRICKS[1]&& color[2]==BRICKS[2]&& color[3]==BRICKS[3]) //BRICKS
			tileID = 26;

		if(color[0]==TUBE_UP[0] && color[1]==TUBE_UP[1]&& color[2]==TUBE_UP[2]&& color[3]==TUBE_UP[3]) //TUBE_UP
			tileID = 27;

		if(color[0]==TUBE_DOWN[0] && color[1]==TUBE_DOWN[1]&& color[2]==TUBE_DOWN[2]&& color[3]==TUBE_DOWN[3]) //TUBE_DOWN
			tileID = 28;

		if(color[0]==ICE[0] && color[1]==ICE[1]&& color[2]==ICE[2]&& color[3]==ICE[3]) //ICE
			tileID = 29;

		if(color[0]==ICE_SLIDE[0] && color[1]==ICE_SLIDE[1]&& color[2]==ICE_SLIDE[2]&& color[3]==ICE_SLIDE[3]) //ICE_SLIDE
			tileID = 30;




		if(color[0]==COIN[0] && color[1]==COIN[1]&& color[2]==COIN[2]&& color[3]==COIN[3]) //COIN
			tileID = 60;

		if(color[0]==SLUGGER[0] && color[1]==SLUGGER[1]&& color[2]==SLUGGER[2]&& color[3]==SLUGGER[3]) //SLUGGER
			tileID = 61;

		if(color[0]==BROCKY[0] && color[1]==BROCKY[1]&& color[2]==BROCKY[2]&& color[3]==BROCKY[3]) //BROCKY
			tileID = 62;

		if(color[0]==CARROT[0] && color[1]==CARROT[1]&& color[2]==CARROT[2]&& color[3]==CARROT[3]) //CARROT
			tileID = 63;

		if(color[0]==ICEFLAKE[0] && color[1]==ICEFLAKE[1]&& color[2]==ICEFLAKE[2]&& color[3]==ICEFLAKE[3]) //ICEFLAKE
			tileID = 64;


		return tileID;
		}

	
	public void keyTyped(KeyEvent key) {}
	/**
	 * Runs on the Swing thread and edits the map, view and strip directly while the loop thread
	 * renders. The modifier flags are set first; each arrow then takes the first matching branch
	 * in the order Shift, Ctrl, Alt, plain.
	 */
	public void keyPressed(KeyEvent key) {
		int keyCode = key.getKeyCode();
		if(keyCode==KeyEvent.VK_SHIFT)
			shiftDown = true;
		if(keyCode==KeyEvent.VK_CONTROL)
			ctrlDown = true;
		if(keyCode==KeyEvent.VK_ALT)
			altDown = true;

		if(keyCode==KeyEvent.VK_T) {
			// The dialog offers 32 as the default, and cancelling or typing a non-number makes
			// parseInt throw. The new size takes effect at once in layout and hit tests, but tile
			// images are recut only on the next B choice.
			String input = JOptionPane.showInputDialog(null, "Inserisci la grandezza della tile:",32);
			int size = Integer.parseInt(input);
			TILESIZE = size;
		}

		if(keyCode==KeyEvent.VK_S) {
			try {
				// Saves under the typed name plus .png, so accepting the suggested name gives
				// map.png.
				FileDialog f = new FileDialog(new JFrame(),"Salva",FileDialog.SAVE);
				f.setFile("map");
				f.setVisible(true);
				if(f.getFile()!=null)
					writePixels(f.getDirectory()+f.getFile()+".png");
				// Disposing the hidden owner frame disposes the dialog too.
				f.getOwner().dispose();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Opens a PNG map: its width and height become the map size and each pixel becomes an ID
		// through checkColor, so a 20 by 15 image gives a 20 by 15 map. Scroll offsets are kept.
		if(keyCode==KeyEvent.VK_O) {
			try {
				FileDialog f = new FileDialog(new JFrame());
				f.setMode(FileDialog.LOAD);
				f.setVisible(true);

				if(f.getFile()!=null) {
					while(!f.getFile().endsWith(".png")) {
						// Disposes the rejected dialog's owner frame before asking again.
						f.getOwner().dispose();
						JOptionPane.showMessageDialog(null,"Il file non è valido: deve avere l'estensione .png","Errore nel caricamento",JOptionPane.ERROR_MESSAGE);
						f = new FileDialog(new JFrame());
						f.setMode(FileDialog.LOAD);
						f.setVisible(true);
					}
					File file = new File(f.getDirectory()+f.getFile());
					BufferedImage bi = ImageIO.read(file);
					mapWidth = bi.getWidth();
					mapHeight = bi.getHeight();
					map = new int[mapHeight][mapWidth];
					for(int r=0;r<mapHeight;r++){
						for(int c=0;c<mapWidth;c++){

							map[r][c] = checkColor(c, r, bi);

						}
					}

				}
				f.getOwner().dispose();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Opens the second chooser and returns at once; the new tileset is applied later from that
		// chooser's buttons.
		if(keyCode==KeyEvent.VK_B) {
			try {
				chooseTileset2();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(keyCode==KeyEvent.VK_V) {
			try {
				// Replaces every cell holding the old ID with the new one; a cancelled prompt ends
				// in the catch with the map unchanged.
				int source = Integer.parseInt(JOptionPane.showInputDialog(null, "ID vecchio blocco",1));
				int dest = Integer.parseInt(JOptionPane.showInputDialog(null, "ID nuovo blocco",1));
				for(int r=0;r<mapHeight;r++)
					for(int c=0;c<mapWidth;c++)
						if(map[r][c]==source)
							map[r][c] = dest;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Shift adds an empty column on the right, Ctrl moves the strip one tile right, Alt shifts
		// map contents right, otherwise the map moves left on screen.
		if(keyCode==KeyEvent.VK_RIGHT) {
			if(shiftDown) {
				mapWidth++;
				// The new column keeps the array default 0, because only the first mapWidth-1
				// columns are copied.
				int[][] temp = new int[mapHeight][mapWidth];
				for(int r=0;r<mapHeight;r++)
					for(int c=0;c<mapWidth-1;c++)
						temp[r][c] = map[r][c];
				map = temp;
			}else if(ctrlDown) {
				xblock+=TILESIZE;
				int c = numTiles/numRows;
				for(int i=0;i<c;i++){
					blocks[i].setPosition(i*TILESIZE+xblock, HEIGHT-numRows*TILESIZE);
					blocks[i+c].setPosition(i*TILESIZE+xblock, HEIGHT-(numRows-1)*TILESIZE);
				}
			}else if(altDown) {
				for(int r=0;r<mapHeight;r++) {
					// Walks right to left so each cell copies a neighbour not yet overwritten; the
					// rightmost column's old contents are lost and column 0 becomes 0.
					for(int c=mapWidth-1;c>0;c--) {
						map[r][c] = map[r][c-1];
					}
					map[r][0] = 0;
				}
			}else
				xmap-=TILESIZE;
		}
		// No braces: the whole if/else chain is one statement and is the body of this if. Shift
		// drops the last column with its contents.
		if(keyCode==KeyEvent.VK_LEFT) 
			if(shiftDown) {
				// At mapWidth 0, a further press makes the size negative and the array creation
				// throws.
				mapWidth--;
				int[][] temp = new int[mapHeight][mapWidth];
				for(int r=0;r<mapHeight;r++)
					for(int c=0;c<mapWidth;c++)
						temp[r][c] = map[r][c];
				map = temp;
			}else if(ctrlDown){
				xblock-=TILESIZE;
				int c = numTiles/numRows;
				for(int i=0;i<c;i++){
					blocks[i].setPosition(i*TILESIZE+xblock, HEIGHT-numRows*TILESIZE);
					blocks[i+c].setPosition(i*TILESIZE+xblock, HEIGHT-(numRows-1)*TILESIZE);
				}
			}else if(altDown) {
				// Walks left to right, copying each cell from its right neighbour, then clears the
				// last column.
				for(int r=0;r<mapHeight;r++) {
					for(int c=0;c<mapWidth-1;c++) {
						map[r][c] = map[r][c+1];
						}
					map[r][mapWidth-1] = 0;
				}
			}else
				xmap+=TILESIZE;
		// Shift removes the bottom row, Alt shifts contents up, otherwise the map moves down on
		// screen; there is no Ctrl branch, so Ctrl with Up pans.
		if(keyCode==KeyEvent.VK_UP) {
			if(shiftDown) {
				mapHeight--;
				int[][] temp = new int[mapHeight][mapWidth];
				for(int r=0;r<mapHeight;r++)
					for(int c=0;c<mapWidth;c++)
						temp[r][c] = map[r][c];
				map = temp;
			}else if(altDown) {
				for(int c=0;c<mapWidth;c++) {
					for(int r=0;r<mapHeight-1;r++) {
						map[r][c] = map[r+1][c];
						}
					map[mapHeight-1][c] = 0;
				}
			}else 
				ymap+=TILESIZE;
		}
		// Mirrors Up: Shift appends an empty row at the bottom, Alt shifts contents down and
		// clears row 0, otherwise the map moves up.
		if(keyCode==KeyEvent.VK_DOWN) 
			if(shiftDown) {
				mapHeight++;
				int[][] temp = new int[mapHeight][mapWidth];
				for(int r=0;r<mapHeight-1;r++)
					for(int c=0;c<mapWidth;c++)
						temp[r][c] = map[r][c];
				map = temp;
			}else if(altDown) {
				for(int c=0;c<mapWidth;c++) {
					for(int r=mapHeight-1;r>0;r--) {
						map[r][c] = map[r-1][c];
						}
					map[0][c] = 0;
				}
			}else
				ymap-=TILESIZE;
	}
	/**
	 * Clears the modifier flags; a release the panel does not receive leaves its flag set until
	 * the next release.
	 */
	public void keyReleased(KeyEvent key) {
		int keyCode = key.getKeyCode();
		if(keyCode==KeyEvent.VK_SHIFT)
			shiftDown = false;
		if(keyCode==KeyEvent.VK_CONTROL)
			ctrlDown = false;
		if(keyCode==KeyEvent.VK_ALT)
			altDown = false;
	}
	
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	public void mouseClicked(MouseEvent me) {}
	public void mouseReleased(MouseEvent me) {}
	/**
	 * A left click in the strip band selects a block and above it places currentBlock; a right
	 * click clears a cell to 0, and a middle click records the drag anchor.
	 */
	public void mousePressed(MouseEvent me) {
		if(SwingUtilities.isLeftMouseButton(me)){
			int y = me.getY()/SCALE;
			int x = me.getX()/SCALE;
			x-=xblock;
			int b=0;
			// Strip hit test with xblock removed from x: y from 416 picks the top row and from 448
			// the bottom row, whose IDs start at c. A click at (100, 460) with xblock 0 and size
			// 32 gives b = 3 + 20 = 23.
			if(y>=HEIGHT-numRows*TILESIZE){
				b=x/TILESIZE;
				if(y>=HEIGHT-(numRows-1)*TILESIZE)
					b=x/TILESIZE+numTiles/numRows;
				// Reads the block selected in the strip; a click beside the tiles selects none.
				if(x>=0&&x<numTiles/numRows*TILESIZE) {
					currentBlockImage = blocks[b].getImage();
					currentBlock = b;
				}
			}else{
				// Map hit test in map-relative pixels, with cell = pixel / TILESIZE; the tests use
				// > 0, so pixel 0 of the map counts as outside.
				y = me.getY()/SCALE-ymap;
				x = me.getX()/SCALE-xmap;
				if(x>0&&x<mapWidth*TILESIZE&&y>0&&y<mapHeight*TILESIZE)
					map[y/TILESIZE][x/TILESIZE] = currentBlock;
			}
		}else if(SwingUtilities.isRightMouseButton(me)){
			int y = me.getY()/SCALE-ymap;
			int x = me.getX()/SCALE-xmap;
			
			if(x>0&&x<mapWidth*TILESIZE&&y>0&&y<mapHeight*TILESIZE)
				map[y/TILESIZE][x/TILESIZE] = 0;
		
		}else if(SwingUtilities.isMiddleMouseButton(me)){
			mmx = me.getX();
			mmy = me.getY();
		}
	}
	public void mouseDragged(MouseEvent me) {
		if(SwingUtilities.isLeftMouseButton(me)){
			int y = me.getY()/SCALE;
			
			// Drag painting happens only above the strip band; dragging within the strip selects
			// nothing.
			if(y<HEIGHT-numRows*TILESIZE){
				y = me.getY()/SCALE-ymap;
				int x = me.getX()/SCALE-xmap;
				if(x>0&&x<mapWidth*TILESIZE&&y>0&&y<mapHeight*TILESIZE)
					map[y/TILESIZE][x/TILESIZE] = currentBlock;
			}
		}else if(SwingUtilities.isRightMouseButton(me)){
			int y = me.getY()/SCALE-ymap;
			int x = me.getX()/SCALE-xmap;		
			if(x>0&&x<mapWidth*TILESIZE&&y>0&&y<mapHeight*TILESIZE)
				map[y/TILESIZE][x/TILESIZE] = 0;
		}else if(SwingUtilities.isMiddleMouseButton(me)) {
			int y = me.getY();
			int x = me.getX();
			
			// Pans in whole tiles, and division truncates: a 40-pixel drag at size 32 moves one
			// tile, and the 8 leftover pixels are dropped when the anchor resets. Smaller moves
			// keep the anchor and add up.
			int dx = (x-mmx)/TILESIZE;
			int dy = (y-mmy)/TILESIZE;
			if(dx!=0||dy!=0) {
				mmx = me.getX();
				mmy = me.getY();
				xmap+=dx*TILESIZE;
				ymap+=dy*TILESIZE;
			}
		}
	}
	public void mouseMoved(MouseEvent me) {
		mousex = me.getX()-xmap;
		mousey = me.getY()-ymap;
		// Division truncates toward zero, so a cursor 10 pixels left of the map still reports tile
		// 0.
		tilex = mousex/TILESIZE;
		tiley	= mousey/TILESIZE;
	}
	
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		// Steps currentBlock by one per event whatever the notch count, with no bound; cells later
		// given an ID that has no block are skipped by render's catch.
		int notches = mwe.getWheelRotation();
		if(notches<0)
			currentBlock--;
		else
			currentBlock++;
	}
}
