/*
 * Tracks one snake on a 20 by 15 grid as a list of visited cells, newest last, of which only the
 * last length entries form the body. GamePanel calls update once per timer tick. Each move drops
 * the oldest cell, appends the new head, tests for self-collision or leaving the grid, then calls
 * the panel's checkEat, which may call addTail. A death sleeps 500 ms and calls the panel's init.
 */
package com.briverex.entities;

import com.briverex.main.GamePanel;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Snake {

	public static final int TYPE_HEAD = 10, TYPE_BODY = 11,
			TYPE_TAIL = 12;

	private int x, y;
	private double direction;
	private int type;
	private BufferedImage[] sprites;
	private int length;
	private GamePanel panel;

	/**
	 * Oldest cell is first and the head is last; setPosition appends without removing, so it
	 * lengthens the list.
	 */
	public ArrayList<Point> stack;

	public Snake(int x, int y, double direction, int type,
			BufferedImage[] sprites, int length, GamePanel panel) {
		this.x = x;
		this.y = y;
		this.direction = direction;
		this.type = type;
		this.sprites = sprites;

		stack = new ArrayList<Point>();
		stack.add(new Point(this.x, this.y));

		this.length = length;
		this.panel = panel;
	}

	/**
	 * Direction 1 moves up (y minus one), 2 right, 3 down, 4 left; any other value moves nothing
	 * but still runs checkEat.
	 */
	public void update() throws Exception {
		if (direction == 1) {
			y--;
			stack.remove(0);
			stack.add(new Point(x, y));

			checkDeath();
		} else if (direction == 2) {
			x++;
			stack.remove(0);
			stack.add(new Point(x, y));

			checkDeath();
		} else if (direction == 3) {
			y++;
			stack.remove(0);
			stack.add(new Point(x, y));

			checkDeath();
		} else if (direction == 4) {
			x--;
			stack.remove(0);
			stack.add(new Point(x, y));

			checkDeath();
		}

		panel.checkEat();
	}

	private void checkDeath() throws Exception {
		// Scans the body window ending at the head; with length 2 and size 3 it visits index 2 and
		// 1, and the head at index 2 is skipped.
		for (int i = stack.size() - 1; i >= stack.size() - length; i--) {
			if (x == stack.get(i).x && y == stack.get(i).y
					&& i != stack.size() - 1) {
				Thread.sleep(500);

				panel.init();
			}
		}

		if (x > 19 || x < 0 || y < 0 || y > 14) { // Vedo se il serpente ha
													// toccato il bordo
			Thread.sleep(500);

			panel.init();
		}
	}

	/**
	 * List size and length both grow by one, so the window's start index stays put and now takes
	 * in the cell just older than the old tail.
	 */
	public void addTail() {
		length++;

		// Inserimeno nel primo posto con nuove coordinate (grazie alla variabile
		// 'direction' e quindi si ottengono le nuove coordinate:

		if (direction == 1)
			stack.add(0, new Point(stack.get(stack.size() - 1).x, stack
					.get(stack.size() - 1).y + 1));
		if (direction == 2)
			stack.add(0, new Point(stack.get(stack.size() - 1).x + 1, stack
					.get(stack.size() - 1).y));
		if (direction == 3)
			stack.add(0, new Point(stack.get(stack.size() - 1).x, stack
					.get(stack.size() - 1).y - 1));
		if (direction == 4)
			stack.add(0, new Point(stack.get(stack.size() - 1).x - 1, stack
					.get(stack.size() - 1).y));
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		stack.add(new Point(x, y));
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSprite(BufferedImage[] sprites) {
		this.sprites = sprites;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public double getDirection() {
		return direction;
	}

	public int getType() {
		return type;
	}

	/**
	 * Sprite index is direction minus one; any other direction gives null.
	 */
	public BufferedImage getSprite() {
		if (direction == 1) {
			return sprites[0];
		} else if (direction == 2) {
			return sprites[1];
		} else if (direction == 3) {
			return sprites[2];
		} else if (direction == 4) {
			return sprites[3];
		}

		return null;
	}

	public ArrayList<Point> getStack() {
		return stack;
	}

	public int getLength() {
		return length;
	}
}
