/*
 * Declares one abstract render operation over vertex and colour arrays.
 */
package model3d;

import game.objects.Player;

public abstract class Renderer {
	public abstract void render(int[] vtx, int[] col, int vc, int ic, Player a);
}
