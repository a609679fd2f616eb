package com.briverex.objects;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Block {
	
	private BufferedImage image;
	private int x,y;
	
	public Block(BufferedImage image){
		this.image = image;
	}
	
	public void setPosition(int x,int y){ //posizione nella striscia dei blocchi
		this.x = x;
		this.y = y;
	}
	
	public BufferedImage getImage(){
		return image;
	}
	
	public void draw(Graphics2D g){ //disegna il blocco nella sua posizione
		g.drawImage(image, x, y, null);
	}
}
