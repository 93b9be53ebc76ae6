/*
 * Fixed-point vector helpers in which 1024 stands for 1.0: a cross product, normalization, and an
 * integer square root read from tables loaded at class initialization from /res/sqrt.dat.
 */
package model3d;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class VectorMath {
	/**
	 * Square-root tables of 32 entries each, filled in declaration order.
	 */
	public static short[] sqrtSeg0, sqrtSeg1, sqrtSeg2, sqrtSeg3, sqrtSeg4, sqrtSeg5, sqrtSeg6, sqrtSeg7;
	public static int  [] sqrtSegLarge;
	
	private static void crossProduct(short[] a, short[] b, short[] result) {
	    // A product of two 1024-scaled values is scaled by 1024 squared, so shifting by 10 returns
	    // it to 1024 scale.
	    result[0] = (short) ((a[1] * b[2] - a[2] * b[1]) >> 10);
	    result[1] = (short) ((-(a[0] * b[2] - a[2] * b[0])) >> 10);
	    result[2] = (short) ((a[0] * b[1] - a[1] * b[0]) >> 10);
	}

	private static void normalize(short[] v) {
	    // Length squared is summed in 1024 scale and looked up; dividing each component shifted up
	    // by 10 by that length keeps the result in 1024 scale.
	    int length = sqrt(((v[0] * v[0]) >> 10) + ((v[1] * v[1]) >> 10) + ((v[2] * v[2]) >> 10));
	    // Parallel or very short edges give no length, and the vector is left as it is.
	    if (length == 0) return;
	    v[0] = (short) ((v[0] << 10) / length);
	    v[1] = (short) ((v[1] << 10) / length);
	    v[2] = (short) ((v[2] << 10) / length);
	}

	public final static void crossNormalized(short[] a, short[] b, short[] result) {
	    crossProduct(a, b, result);
	    normalize(result);
	}

	/*
	 * integer square root looked up in segmented tables,
	 * each segment covering a larger range of values with a coarser step
	 */

	public final static int sqrt(int val) 
	{
		// Each segment has 32 entries, starts where the last ends and steps four times wider: val
		// 1000 reads sqrtSeg3[(1000-672)>>6] = sqrtSeg3[5], shared by every val from 992 to 1055.
		// Values of 2796192 and above read the last large entry.
		if(val < 0) return 1024; // error
		else if (val < 32) return sqrtSeg0[val];
		else if (val < 160) return sqrtSeg1[(val - 32) >> 2];
		else if (val < 672) return sqrtSeg2[(val - 160) >> 4];
		else if (val < 2720) return sqrtSeg3[(val - 672) >> 6];
		else if (val < 10912) return sqrtSeg4[(val - 2720) >> 8];
		else if (val < 43680) return sqrtSeg5[(val - 10912) >> 10];
		else if (val < 174752) return sqrtSeg6[(val - 43680) >> 12];
		else if (val < 699040) return sqrtSeg7[(val - 174752) >> 14];
		else if (val < 2796192) return sqrtSegLarge[(val - 699040) >> 16];
		else return sqrtSegLarge[31];
	}

	private static void readShorts(short[] dest, DataInputStream is) throws IOException
	{
		for(int i=0; i<dest.length; i++) {
			dest[i] = is.readShort();
		}
	}

	private static void readInts(int[] dest, DataInputStream is) throws IOException
	{
		for(int i=0; i<dest.length; i++) {
			dest[i] = is.readInt();
		}
	}

	/**
	 * Reads big-endian values in the order the arrays are declared; the stream is closed even if a
	 * read fails.
	 */
	private static void loadTables(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		try {
			readShorts(sqrtSeg0, data);
			readShorts(sqrtSeg1, data);
			readShorts(sqrtSeg2, data);
			readShorts(sqrtSeg3, data);
			readShorts(sqrtSeg4, data);
			readShorts(sqrtSeg5, data);
			readShorts(sqrtSeg6, data);
			readShorts(sqrtSeg7, data);
			readInts(sqrtSegLarge, data);
		} finally {
			data.close();
		}
	}
	
	static
	{
		// Arrays exist before loading, so if the resource is missing or short the failure is
		// dropped and unread entries stay zero; with all zeros sqrt returns 0 for non-negative
		// input and normalize leaves vectors unchanged.
		try {
			sqrtSeg0 = new short[32];
			sqrtSeg1 = new short[32];
			sqrtSeg2 = new short[32];
			sqrtSeg3 = new short[32];
			sqrtSeg4 = new short[32];
			sqrtSeg5 = new short[32];
			sqrtSeg6 = new short[32];
			sqrtSeg7 = new short[32];
			sqrtSegLarge = new int[32];
			loadTables(VectorMath.class.getResourceAsStream("/res/sqrt.dat"));
		} 
		catch(Exception ex) {}
	}
}
