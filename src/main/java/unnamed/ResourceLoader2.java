package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Reads the game's data files and builds sprites from them. A palette (.p) holds three bytes, red,
 * green and blue, a colour. Sprite data (.d) holds one palette index a pixel, row by row, and its
 * frames of width * height pixels one after the other.
 */
public final class ResourceLoader2 {

	static {
		MultiME.classLoaded("ResourceLoader2");
	}

	/**
	 * The whole file, or null when it is missing or cannot be read.
	 */
	public static byte[] loadBytes(String path) {
		try {
			InputStream in = MultiME.getResourceAsStream(ResourceLoader2.class, path, "ResourceLoader2");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Frame number frame of the sprite data, which starts offset bytes into data, in the first
	 * colors colours of the palette; the colour transparent is left see-through. transform: 0 as
	 * stored, 1, 2 and 3 turned by 90, 180 and 270 degrees clockwise, 4 mirrored left to right.
	 */
	public static Image createSpriteImage(int width, int height, int colors, byte[] data, byte[] palette, int transparent, int transform, int frame, int offset) {
		int[] rgb = new int[colors];
		for (int i = 0; i < colors; i++)
			if (i != transparent)
				rgb[i] = 0xff000000 | (palette[3 * i] & 0xff) << 16 | (palette[3 * i + 1] & 0xff) << 8 | palette[3 * i + 2] & 0xff;

		int[] pixels = new int[width * height];
		int start = offset + frame * width * height;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int color = rgb[data[start + y * width + x] & 0xff];
				if (transform == 1)
					pixels[x * height + height - 1 - y] = color;
				else if (transform == 2)
					pixels[(height - 1 - y) * width + width - 1 - x] = color;
				else if (transform == 3)
					pixels[(width - 1 - x) * height + y] = color;
				else if (transform == 4)
					pixels[y * width + width - 1 - x] = color;
				else
					pixels[y * width + x] = color;
			}

		boolean turned = transform == 1 || transform == 3;
		return Image.createRGBImage(pixels, turned ? height : width, turned ? width : height, true);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ResourceLoader2");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
