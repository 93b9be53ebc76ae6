package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class AppMidletTest {
	/** MicroEmulator's default device without a window, so that Font can measure text. */
	@BeforeClass
	public static void useHeadlessDevice() {
		EmulatorContext context = new EmulatorContext() {
			private final FontManager fontManager = new J2SEFontManager();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return null;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
		AppMidlet.fonts = new Font[] { null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndBetweenWordsToFitTheWidth() {
		String text = "Roll the marble over the tiles to the finish\nand again";
		int width = AppMidlet.textWidth(1, "Roll the marble");

		String[] lines = AppMidlet.wrapText(1, text, width);

		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], AppMidlet.textWidth(1, lines[i]) <= width);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals("Roll the marble", lines[0]);
		assertEquals("and again", lines[lines.length - 1]);
		assertEquals(text.replace('\n', ' '), joined.toString());
	}

	@Test
	public void textDataHoldsEveryTextTheProgramShows() {
		assertTrue(TextResources.loadStrings(AppMidlet.class.getResourceAsStream("/res/strings.dat")));
		assertTrue(TextResources.loadPairs(AppMidlet.class.getResourceAsStream("/res/pairs.dat")));

		// strings[0..10]: commands, labels and messages; pairs 0 and 1: intro and result.
		assertEquals(11, TextResources.strings.length);
		assertEquals(2, TextResources.pairs.length);
	}
}
