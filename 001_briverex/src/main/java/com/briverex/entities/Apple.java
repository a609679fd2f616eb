package com.briverex.entities;

import java.awt.image.BufferedImage;

/**
 * The apple is one grid cell; the panel moves it when the snake eats it.
 */
public class Apple {

	private int x, y;
	private BufferedImage sprite;

	public Apple(int x, int y, BufferedImage sprite) {
		this.x = x;
		this.y = y;
		this.sprite = sprite;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public BufferedImage getSprite() {
		return sprite;
	}
}
