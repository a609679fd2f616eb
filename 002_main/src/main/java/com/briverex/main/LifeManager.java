package com.briverex.main;

import java.util.Random;

public class LifeManager {
	
	/**
	* Mappa di gioco (la grigliata di base)
	*/
	public int[][] map;
	
	
	/**
	 * Serve generare valori random
	 */
	public Random random = new Random();
	
	public GamePanel panel; 
	
	/**
	 * Riceve la mappa iniziale e il pannello di gioco.
	 */
	public LifeManager(int[][] map, GamePanel panel) {
		this.map = map;
		this.panel = panel;
	}
	
	public int[][] getMap() {
		return this.map;
	}
	
	public void setMap(int[][] map) {
		this.map = map;
	}
	
	
	/**
	 * Questa funzione "simula" la vita
	 */
	public void nextGeneration() {
		// Writes into a fresh array so every cell is judged on the previous generation; updating
		// in place would let new values affect neighbours.
		int[][] map = new int[60][60];
		int aliveCells = 0;
		for(int i = 0; i < 60; i++) {
			for(int j = 0; j < 60; j++) {
				aliveCells = 0;
				for(int k = -1; k <= 1; k++) {
					for(int h = -1; h <= 1; h++) {
						// Neighbours outside the 60x60 grid count as dead; the edges do not wrap.
						if(k+i >= 0 && k+i < 60 && h+j >= 0 && h+j < 60) {
							aliveCells += this.map[k+i][h+j];
						}
					}
				}
				// The 3x3 sum included the cell itself.
				aliveCells -= this.map[i][j];
				// Live cells with fewer than 2 or more than 3 neighbours die, dead cells with
				// exactly 3 become alive, and every other cell keeps its value.
				if(aliveCells < 2 && this.map[i][j] == 1) {
					map[i][j] = 0;
				} else if(aliveCells > 3 && this.map[i][j] == 1) {
					map[i][j] = 0;
				} else if(aliveCells == 3 && this.map[i][j] == 0) {
					map[i][j] = 1;
				} else {
					map[i][j] = this.map[i][j];
				}
			}
		}
		this.map = map;
	}
}
