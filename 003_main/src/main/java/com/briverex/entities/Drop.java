package com.briverex.entities;

public class Drop {
	
	//POSITION AND SPEED VARIABLES
	private double x;
	private double y;
	private double moveSpeed;
	
	//CLASS CONSTRUCTOR
	public Drop(double x, double y, double moveSpeed) {
		this.x = x;
		this.y = y;
		this.moveSpeed = moveSpeed;
	}
	
	//CALLED EVERY FRAME: FALLS BY ITS SPEED AND DRIFTS RIGHT BY A TENTH OF IT (SLANTED RAIN)
	public void update() {
		y += moveSpeed;
		x += moveSpeed / 10;
	}
	
	//SETTERS AND GETTERS
	public void setPosition(double x, double y) { this.x = x; this.y = y; }
	public void setMoveSpeed(double moveSpeed) { this.moveSpeed = moveSpeed; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getMoveSpeed() { return moveSpeed; }
	
}
