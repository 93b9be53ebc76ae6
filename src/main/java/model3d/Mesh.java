/*
 * Collects triangles and quads, computes their axis-aligned bounds, and packs them into int blocks
 * of at most 255 primitives for drawing. packData builds the blocks, triangle blocks first and
 * quad blocks after. packVisible must run after it on the same primitives: each call rewrites only
 * the z coordinates in those blocks, moving the vertices of primitives that Stage.isVisible
 * rejects out of range, and returns how many were hidden.
 */
package model3d;

import java.util.Vector;

public final class Mesh {
	public boolean          dirty;
	private Vector          triangles, quads;

	private int[]           delta;
	
	public int[]            boundsMin, boundsMax;
	/**
	 * z written for every vertex of a hidden primitive.
	 */
	private static int      invalidCoord = 100000;
	/**
	 * One int array per block, built by packData and edited in place by packVisible.
	 */
	public int[][]          packedData;

	public Mesh() {
		triangles = new Vector();
		quads     = new Vector();
		boundsMin = new int[3];
		boundsMax = new int[3];
		delta   = new int[3];
		dirty   = false;
	}
	
	public final boolean isEmpty() {
		return (quads.size() == 0 && triangles.size() == 0);
	}
	
	public final int count() {
		return quads.size() + triangles.size();
	}

	/**
	 * Per-axis minimum and maximum over every vertex; starting from the int extremes lets the
	 * first vertex set both. Returns false and leaves the bounds unchanged when the mesh is empty.
	 */
	public final boolean computeBounds() {
		if(isEmpty()) return false;

		boundsMin[0] = Integer.MAX_VALUE;
		boundsMin[1] = Integer.MAX_VALUE;
		boundsMin[2] = Integer.MAX_VALUE;

		boundsMax[0] = Integer.MIN_VALUE;
		boundsMax[1] = Integer.MIN_VALUE;
		boundsMax[2] = Integer.MIN_VALUE;

		for(int i = 0; i < triangles.size(); i++) {
			TriSmoother tri = (TriSmoother) triangles.elementAt(i);

			for(int c = 0; c < 3; c++) {
				if(tri.first[c]  < boundsMin[c]) boundsMin[c] = tri.first[c];
				if(tri.second[c] < boundsMin[c]) boundsMin[c] = tri.second[c];
				if(tri.third[c]  < boundsMin[c]) boundsMin[c] = tri.third[c];
					
				if(tri.first[c]  > boundsMax[c]) boundsMax[c] = tri.first[c];
				if(tri.second[c] > boundsMax[c]) boundsMax[c] = tri.second[c];
				if(tri.third[c]  > boundsMax[c]) boundsMax[c] = tri.third[c];
			}
		}

		for(int i = 0; i < quads.size(); i++) {
			QuadSmoother quad = (QuadSmoother) quads.elementAt(i);

			for(int c = 0; c < 3; c++) {
				if(quad.first[c]  < boundsMin[c]) boundsMin[c] = quad.first[c];
				if(quad.second[c] < boundsMin[c]) boundsMin[c] = quad.second[c];
				if(quad.third[c]  < boundsMin[c]) boundsMin[c] = quad.third[c];
				if(quad.fourth[c] < boundsMin[c]) boundsMin[c] = quad.fourth[c];

				if(quad.first[c]  > boundsMax[c]) boundsMax[c] = quad.first[c];
				if(quad.second[c] > boundsMax[c]) boundsMax[c] = quad.second[c];
				if(quad.third[c]  > boundsMax[c]) boundsMax[c] = quad.third[c];
				if(quad.fourth[c] > boundsMax[c]) boundsMax[c] = quad.fourth[c];
			} 
		}

		return true;
	}

	/**
	 * Rebuilds packedData; with no primitives it stays null. Block counts round up: 600 triangles
	 * give 600/255 = 2 plus 1 for the remainder, so 3 blocks of 255, 255 and 90.
	 */
	public final void packData() {
		int triCount  = triangles.size();
		int quadCount = quads.size();

		packedData = null;

		// blocks of at most 255 primitives each
		int quadBlocks = quadCount/255;
		int triBlocks  = triCount/255;
		if(quadCount%255 != 0)
			quadBlocks++;
		if(triCount%255 != 0)
			triBlocks++;

		if((quadBlocks + triBlocks) > 0) {
			int[][] tempData  = new int[quadBlocks + triBlocks][];

			// triangles
			int i = 0, normOff = 0, colorOff = 0, level = -1;
			int full = 0, put = 0;

			for(int d = 0; d < triangles.size(); d++) {
				TriSmoother tri = (TriSmoother) triangles.elementAt(d);

				if(put >= full) {
					// d triangles are packed already, so the last block holds what is left.
					full = Math.min(255, triCount - d);

					if(full == 0)
						break;

					level++;
					// Triangle block: 2 header ints, 9 coordinates per triangle, then 3 normal
					// values each, then one colour each. That is 13*full + 2 ints, so 90 triangles
					// take 1172.
					tempData[level] = new int[full*13 + 2];
					// block header with the primitive count in bits 16-23
					tempData[level][0] = 0xFE000001;
					tempData[level][1] = 0x03000A01;
					tempData[level][1] |= full<<16;
					i = 2;
					// Normal and colour sections follow the coordinates: for 90 triangles normals
					// start at 812 and colours at 1082.
					normOff = 2 + 9*full;
					colorOff  = 2 + 9*full + 3*full;
					put = 0;
				}

				// add to data array

				tempData[level][i++] = tri.first[0];
				tempData[level][i++] = tri.first[1];
				tempData[level][i++] = tri.first[2];
				tempData[level][i++] = tri.second[0];
				tempData[level][i++] = tri.second[1];
				tempData[level][i++] = tri.second[2];
				tempData[level][i++] = tri.third[0];
				tempData[level][i++] = tri.third[1];
				tempData[level][i++] = tri.third[2];

				tempData[level][normOff++] = tri.normal[0];
				tempData[level][normOff++] = tri.normal[1];
				tempData[level][normOff++] = tri.normal[2];
				
				tempData[level][colorOff++] = tri.color;

				put++;
			}

			// quads, appended after the triangle blocks
			full = 0;
			put = 0;

			for(int d = 0; d < quads.size(); d++) {
				QuadSmoother quad = (QuadSmoother) quads.elementAt(d);

				if(put >= full) {
					full = Math.min(255, quadCount - d);

					if(full == 0)
						break;

					level++;
					// Quad block: 12 coordinates, 3 normal values and 1 colour per quad, plus 2
					// header ints. Example: 10 quads take 162.
					tempData[level] = new int[full*16 + 2];
					tempData[level][0] = 0xFE000001;
					tempData[level][1] = 0x04000A01;
					tempData[level][1] |= full<<16;
					i = 2;
					// For 10 quads normals start at 122 and colours at 152.
					normOff = 2 + 12*full;
					colorOff  = 2 + 12*full + 3*full;
					put = 0;
				}

				// add to data array

				tempData[level][i++] = quad.first[0];
				tempData[level][i++] = quad.first[1];
				tempData[level][i++] = quad.first[2];
				tempData[level][i++] = quad.second[0];
				tempData[level][i++] = quad.second[1];
				tempData[level][i++] = quad.second[2];
				tempData[level][i++] = quad.third[0];
				tempData[level][i++] = quad.third[1];
				tempData[level][i++] = quad.third[2];
				tempData[level][i++] = quad.fourth[0];
				tempData[level][i++] = quad.fourth[1];
				tempData[level][i++] = quad.fourth[2];

				tempData[level][normOff++] = quad.normal[0];
				tempData[level][normOff++] = quad.normal[1];
				tempData[level][normOff++] = quad.normal[2];
				
				tempData[level][colorOff++] = quad.color;
				put++;
			}

			packedData = tempData;
		}
	}

	/**
	 * Sets each primitive's visible flag from the vector between its center and campos and writes
	 * the result into packedData, which packData must have built for these primitives.
	 */
	public final int packVisible(int[] campos) {
		int triCount  = triangles.size();
		int quadCount = quads.size();
		int dropped = 0;

		int quadBlocks = quadCount/255;
		int triBlocks  = triCount/255;
		if(quadCount%255 != 0)
			quadBlocks++;
		if(triCount%255 != 0)
			triBlocks++;

		if((quadBlocks + triBlocks) > 0) {
			// triangles
			int i = 0, level = -1;
			int full = 0, put = 0;

			for(int d = 0; d < triangles.size(); d++) {
				TriSmoother tri = (TriSmoother) triangles.elementAt(d);		
			
				delta[0] = tri.center[0] - campos[0];
				delta[1] = tri.center[1] - campos[1];
				delta[2] = tri.center[2] - campos[2];

				tri.visible = Stage.isVisible(delta, tri.normal);

				if(put >= full) {
					full = Math.min(255, triCount - put);

					if(full == 0)
						break;

					level++;
					// Index 4 is the first vertex's z, after 2 header ints and x, y; each further
					// z is 3 on, so a triangle moves i by 9 and a quad by 12, as in packData.
					i = 4;
					put = 0;
				}
			
				// only the z coordinates are rewritten; hidden faces are pushed out of range

				if(tri.visible) {
					// Visible faces get their real z back every call, undoing the marker left if
					// an earlier call hid them.
					packedData[level][i] = tri.first[2];
					i += 3;
					packedData[level][i] = tri.second[2];
					i += 3;
					packedData[level][i] = tri.third[2];
					i += 3;
				}
				else {
					packedData[level][i] = invalidCoord;
					i += 3;
					packedData[level][i] = invalidCoord;
					i += 3;
					packedData[level][i] = invalidCoord;
					i += 3;

					dropped++;
				}

				put++;
			}

			// quads
			full = 0;
			put = 0;
		
			for(int d = 0; d < quads.size(); d++) {
				QuadSmoother quad = (QuadSmoother) quads.elementAt(d);
			
				delta[0] = quad.center[0] - campos[0];
				delta[1] = quad.center[1] - campos[1];
				delta[2] = quad.center[2] - campos[2];

				quad.visible = Stage.isVisible(delta, quad.normal);

				if(put >= full) {
					full = Math.min(255, quadCount - put);

					if(full == 0)
						return dropped;

					level++;
					i = 4;
					put = 0;
				}
			
				if(quad.visible) {
					packedData[level][i] = quad.first[2];
					i += 3;
					packedData[level][i] = quad.second[2];
					i += 3;
					packedData[level][i] = quad.third[2];
					i += 3;
					packedData[level][i] = quad.fourth[2];
					i += 3;
				}
				else {
					packedData[level][i] = invalidCoord;
					i += 3;
					packedData[level][i] = invalidCoord;
					i += 3;
					packedData[level][i] = invalidCoord;
					i += 3;
					packedData[level][i] = invalidCoord;
					i += 3;

					dropped++;
				}

				put++;
			}

			return dropped;
		}

		return dropped;
	}

	/**
	 * Only packData adds a new primitive to packedData, so it must run again after adding.
	 */
	public final void addQuad(QuadSmoother quad) {
		quad.update();
		quads.addElement(quad);
	}

	public final void addTriangle(TriSmoother tri) {
		tri.update();
		triangles.addElement(tri);
	}
}
