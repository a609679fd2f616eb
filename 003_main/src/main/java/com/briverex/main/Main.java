package com.briverex.main;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class Main {
	
	//FRAME
	private JFrame frame;
	
	//CONSTRUCTOR
	public Main() throws Exception {
		frame = new JFrame();
		frame.setBounds(50, 50, 800, 600); //SET FRAME POSITION X/Y AND DIMENSION X/Y
		frame.setTitle("Simulatore di pioggia - By Rainmaker"); //SET TITLE
		// If the icon is missing from the classpath root, getResourceAsStream gives null and
		// ImageIO.read throws, so no frame appears.
		frame.setIconImage(ImageIO.read(getClass().getResourceAsStream("/icon.png"))); //SET IMAGE (NEED TO BE WOTH EXCEPTION)
		frame.setResizable(true); //RESIZABLE FORM
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); //STOP THE PROGRAM AT FORM CLOSING
		// Building the panel here already starts its render thread.
		frame.add(new GamePanel()); //ADD CONTENT TO THE FORM
		frame.setVisible(true); //SHOW THE FORM
	}
	
	//INIT THE CLASS
	public static void main(String[] args) throws Exception {
		new Main();
	}
	
}
