package com.briverex.main;

import javax.swing.JFrame;

public class Main {
	
	/**
	 * Finestra principale
	 */
	private JFrame frame;
	
	public Main() {
		this.frame = new JFrame("Editor di mappe");
		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.frame.add(new GamePanel());
		// pack sizes the frame to the panel's preferred 960x480.
		this.frame.pack();
		this.frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		new Main();
	}
}
