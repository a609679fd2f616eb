/*
 * Opens a fixed-size, non-resizable window holding a GamePanel, which starts its own loop thread
 * when built; closing the window ends the program.
 */
package com.briverex.main;

import javax.swing.JFrame;

public class Main {
	
	/**
	 * Finestra principale
	 */
	private JFrame frame;
	
	/**
	 * Larghezza (W) della finestra
	 */
	public static final int width = 607;
	
	/**
	 * Altezza (H) della finestra
	 */
	public static final int height = 630;
	
	public Main() {
		this.frame = new JFrame("Game of life - By Zorvan");
		// Frame bounds include the title bar and borders, so 630 is taller than the panel's
		// preferred height of 606.
		this.frame.setBounds(50, 50, Main.width, Main.height);
		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.frame.setResizable(false);
		this.frame.add(new GamePanel());
		this.frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		new Main();
	}
}
