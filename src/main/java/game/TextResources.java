/*
 * Reads DataInputStream data made of a count followed by that many modified-UTF strings, or two
 * strings per entry for pairs, into static arrays. Each method returns false if any read fails,
 * and entries read before the failure stay in place.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TextResources {
	public static String[] strings;

	public static String[][] pairs;

	public static boolean loadStrings(InputStream inputStream) {
		try {
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			int dim = dataInputStream.readInt();
			
			// A later call reuses the existing array, so a larger count runs past its end and the
			// method returns false.
			if (strings == null) {
				strings = new String[dim];
			}
	
			int i;
			
			for (i = 0; i < dim; i++) {
				strings[i] = dataInputStream.readUTF();
				
				// turn literal "\n" sequences into line breaks
				int b = strings[i].indexOf("\\n");
				
				if (b != -1) {
					String s = "";
					int a = 0;
					
					// For text a, backslash, n, b, the loop copies a and a line break, skips the
					// two marker characters, and the tail then adds b.
					do {
						s += strings[i].substring(a, b) + "\n";
						a = b + 2;
					} while ((b = strings[i].indexOf("\\n", a)) != -1);
					
					s += strings[i].substring(a);
					
					strings[i] = s;
				}
			}
			
			return true;
		} catch (Exception exception) {
			// unreadable or truncated data
		}
		return false;
	}

	public static boolean loadPairs(InputStream inputStream) {
		try {
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			int dim = dataInputStream.readInt();
	
			int i;
			
			// pairs is replaced on every call, and each entry reads its first and then its second
			// string in stream order.
			pairs = new String[dim][2];
		
			for (i = 0; i < dim; i++) {
				pairs[i][0] = dataInputStream.readUTF();
				pairs[i][1] = dataInputStream.readUTF();
			}
			
			return true;
		} catch (Exception exception) {
			// unreadable or truncated data
		}
		return false;
	}
}
