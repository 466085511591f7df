/*
 * Renders text from a fixed bitmap glyph set and holds assorted small helpers. encodeWrappedText
 * converts a string into the encoded array, wrapping at spaces and honouring tab stops from
 * breakPoints. drawEncodedLine, drawEncodedClipped and drawEncodedRange walk such an array and
 * hand glyph codes to TextRenderer.drawGlyph, each line clipped to its own band, while drawText
 * draws a plain string directly. getEncodedWidth and getEncodedHeight read the header back for
 * layout. The remaining members latch key state, blend colours, pack ints little-endian, format
 * fixed-point numbers and evaluate a normalised cubic curve.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/*
 * Bitmap font text helpers. Encoded text is an int array: slot 0 holds the
 * width plus 2 (low 16 bits) and the number of extra lines (bits 16-23),
 * slot 1 the font mode, and from slot 2 on the glyph entries. A glyph entry
 * is (code << 8 | advance); 524288 marks a space, 524544 a line break and
 * 525056 the end. Bit 0x40000 marks blinking text.
 */
final class TextLayout {

	private static int[][] keyMap;
	/**
	 * Live key bits and the copies taken by snapshotKeys; keyMask lists bits to drop from keyState
	 * at the next snapshot.
	 */
	static int keyState;
	static int keyMask;
	static int keyPending;
	static int lastKeyState;
	static int lastKeyPending;

	public static int[] slots;
	public static int frameCount;

	/**
	 * Cubic coefficients for applyCurve; curveDivisor scales its result and is set by initCurve.
	 */
	private static long curveA;
	private static long curveB;
	private static int curveDivisor;
	/**
	 * Bit tested against GameScreen.frameCount to decide whether blinking glyphs show on the
	 * current frame.
	 */
	private static int flagMask;

	/**
	 * Tab stops in pixels from the line start; a tab jumps to the first entry greater than the
	 * current x. While null, every tab acts as a line break.
	 */
	public static int[] breakPoints;
	/**
	 * Glyph sources per font mode: index 0 for mode 1, index 1 for mode 0, index 2 for mode 2;
	 * drawing does nothing while the slot for its mode is null.
	 */
	public static TextRenderer[] sprites;
	/**
	 * Glyph widths minus one, indexed by glyph code 0 to 79 (letters, digits, punctuation, then
	 * U+00BF to U+00DF); the encoder adds one pixel of spacing.
	 */
	public static int[] smallWidths;
	public static int[] largeWidths;

	static {
		MultiME.classLoaded("dy");
		keyMap = new int[][] { { -3 }, { -4 }, { -1 }, { -2 }, { -5 }, { -6 }, { -7 }, { 48 }, { 49 }, { 50 }, { 51 },
				{ 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 } };
		boolean[] keyFlags = { true, true, true, true, false, false, false, false, false, false, false, false, false,
				false, false, false, false };
		keyState = 0;
		keyMask = 0;
		keyPending = 0;
		lastKeyState = 0;
		lastKeyPending = 0;
		slots = new int[8];
		int[] counters = { 0, 0, 0 };
		curveDivisor = 8;
		flagMask = 4;
		breakPoints = null;
		sprites = new TextRenderer[3];
		smallWidths = new int[] { 7, 7, 7, 7, 7, 7, 7, 7, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3,
				7, 7, 7, 7, 7, 7, 7, 7, 1, 1, 1, 3, 3, 6, 1, 1, 2, 2, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2, 2, 3,
				3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7 };
		largeWidths = new int[] { 12, 12, 12, 12, 12, 12, 12, 12, 2, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
				12, 12, 12, 12, 12, 12, 5, 12, 12, 12, 12, 12, 12, 12, 12, 2, 2, 2, 5, 5, 10, 2, 2, 3, 3, 2, 12, 12, 12,
				12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 4, 4, 6, 6, 12, 12, 12, 12, 12, 12, 12, 10, 12, 12, 12, 12, 12,
				12, 12, 12 };
	}

	/**
	 * Requests a garbage collection before sleeping; any exception from the sleep, such as an
	 * interrupt, is swallowed and just ends it early.
	 */
	public static void sleep(int millis) {
		System.gc();
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps each accepted code to a power of two; positive and negative forms of a code share a
	 * value, and unknown codes give 0.
	 */
	static int sizeForCode(int code) {
		switch (code) {
		case -1:
		case 1:
		case 50:
			return 2;
		case -2:
		case 2:
		case 52:
			return 4;
		case -5:
		case 5:
		case 54:
			return 32;
		case -6:
		case 6:
		case 56:
			return 64;
		case -20:
		case -23:
		case 20:
		case 23:
		case 53:
			return 256;
		case -21:
		case 21:
			return 512;
		case -22:
		case 22:
			return 1024;
		default:
			return 0;
		}
	}

	static int getLastKeyState() {
		return lastKeyState;
	}

	static int getLastKeyPending() {
		return lastKeyPending;
	}

	/**
	 * Synchronized so the copy and reset happen as one step against other synchronized updates.
	 * Afterwards the last fields hold this snapshot, keyPending is empty, and bits listed in
	 * keyMask are removed from keyState.
	 */
	static synchronized void snapshotKeys() {
		lastKeyState = keyState;
		lastKeyPending = keyPending;
		keyState &= ~keyMask;
		keyMask = 0;
		keyPending = 0;
	}

	/**
	 * Modes 0 and 1 give small proportional fonts, plain and bold; 2 and 3 give medium ones; any
	 * other mode returns null.
	 */
	public static Font getFont(int mode) {
		switch (mode) {
		case 0:
			return Font.getFont(64, 0, 8);
		case 1:
			return Font.getFont(64, 1, 8);
		case 2:
			return Font.getFont(64, 0, 0);
		case 3:
			return Font.getFont(64, 1, 0);
		default:
			return null;
		}
	}

	/**
	 * Encodes without wrapping: maxWidth 0 disables every line break, explicit newlines included.
	 */
	public static int[] encodeText(String s, int mode) {
		return encodeWrappedText(s, mode, 0);
	}

	/**
	 * Returns null for a negative maxWidth, for a positive maxWidth narrower than one line height,
	 * or when any exception occurs, which is printed first. The header's line count includes both
	 * wrapped breaks and newlines.
	 */
	public static int[] encodeWrappedText(String text, int mode, int maxWidth) {
		try {
			String upper = null;

			int[] widths = null;
			int lineHeight = 0;
			// Modes 0 and 2 share the small widths and 9-pixel lines, mode 1 uses the large set;
			// other modes leave widths null, so any glyph character throws and the method returns
			// null.
			switch (mode) {
			case 0:
			case 2:
				widths = smallWidths;
				lineHeight = 9;
				break;
			case 1:
				widths = largeWidths;
				lineHeight = 14;
				break;
			}
			if (maxWidth < 0) {
				return null;
			}
			int[] slots;
			if (maxWidth > 0) {
				if (maxWidth < lineHeight) {
					return null;
				}
				int len = text.length();
				// Room for the two header slots, one entry per character, the terminator and an
				// estimate of inserted breaks: 40 characters, line height 9 and maxWidth 60 give 3
				// + 40 + 6 = 49 slots.
				slots = new int[3 + len + (lineHeight * len / maxWidth)];
			} else {
				slots = new int[3 + text.length()];
			}
			// Matching runs on the uppercased copy, so lowercase letters use the capital glyphs.
			upper = text.toUpperCase();
			int lineX = 0;
			int maxX = 0;
			int lines = 0;
			int charW = 0;
			int j = 0;
			int j0 = 2;
			int color = 0;
			for (int i = 0; i < upper.length(); i++) {
				char ch = 0;
				// '\b' toggles blinking for the following glyphs
				if ((ch = upper.charAt(i)) == '\b') {
					color = color == 0 ? 1 : 0;
				} else {
					// Characters with no glyph fall through as spaces.
					int code = 524288;
					if ((ch >= 'A') && (ch <= 'Z')) {
						code = ch - 'A';
					} else if ((ch >= '0') && (ch <= '9')) {
						code = 26 + ch - '0';
					} else if (ch == ',') {
						code = 36;
					} else if (ch == '.') {
						code = 37;
					} else if (ch == ':') {
						code = 38;
					} else if (ch == '"') {
						code = 39;
					} else if (ch == '/') {
						code = 40;
					} else if (ch == '?') {
						code = 41;
					} else if (ch == '!') {
						code = 42;
					} else if (ch == '\'') {
						code = 43;
					} else if (ch == '(') {
						code = 44;
					} else if (ch == ')') {
						code = 45;
					} else if (ch == '\u00a1') {
						code = 46;
					} else if ((ch >= '\u00bf') && (ch <= '\u00df')) {
						// ß is read from the original text, mapping to code 79, instead of
						// whatever uppercasing left at this index.
						if (text.charAt(i) == '\u00df') {
							ch = text.charAt(i);
						}
						code = 47 + ch - '\u00bf';
					} else if (ch == '\n') {
						code = 524544;
					} else if (ch == '\t') {
						code = 524800;
					}
					if ((code & 0x80000) == 0) {
						// Glyph entry: code in bits 8-15, advance (width + 1) in the low byte; 'B'
						// in the small font is 1 << 8 | 8 = 264, advancing 8 pixels.
						j = (code & 0xFF) << 8 | widths[code] + 1;
						charW = widths[code] + 1;
					} else {
						if (code == 524288) {
							charW = 4;
						} else if (code == 524800) {
							// a tab advances to the next break point, or breaks the line if none is left
							boolean rep = false;
							if (breakPoints != null) {
								for (int k = 0; k < breakPoints.length; k++) {
									if (lineX < breakPoints[k]) {
										// Example: stops {40, 80} with x at 50 give a 30-pixel
										// space ending at 80.
										charW = breakPoints[k] - lineX;
										code = 524288;
										rep = true;
										break;
									}
								}
							}
							if (!rep) {
								charW = 0;
								code = 524544;
							}
						} else {
							// Newlines take no width.
							charW = 0;
						}
						j = code;
					}
					lineX += charW;
					if (maxWidth > 0) {
						if ((lineX > maxWidth) || (code == 524544)) {
							// wrap at the last space on this line if there is one
							boolean replaced = false;
							if (code != 524544) {
								int sub = lineX -= charW;
								for (int k = j0 - 1; k >= 2; k--) {
									sub -= (slots[k] & 0xFF);
									// sub starts at the x before the overflowing character and
									// loses each earlier entry's advance until a space is found,
									// leaving the width of the text before that space; the space
									// becomes a break and lineX keeps only what follows it. The
									// mask matches spaces whatever their width or blink bit, and
									// the scan gives up at the line start once sub reaches 0.
									if ((slots[k] & 0x8FF00) == 524288) {
										slots[k] = 524544;
										replaced = true;
										if (sub > maxX) {
											maxX = sub;
										}
										lineX -= sub;
										break;
									}
									if (sub <= 0) {
										break;
									}
								}
							}
							// No space found, or an explicit newline: break right before the
							// current character, which then starts the new line.
							if (!replaced) {
								slots[(j0++)] = 524544;
								if (lineX > maxX) {
									maxX = lineX;
								}
								lineX = 0;
							}
							lineX += charW;
							lines++;
						}
					} else if (lineX > maxX) {
						maxX = lineX;
					}
					// Markers carry their pixel advance in the low byte, cut to 8 bits; newline
					// entries were already written by the wrap code, so they are not stored again
					// here.
					if ((j & 0x80000) != 0) {
						if (j != 524544) {
							if (color != 0) {
								slots[(j0++)] = (j | charW & 0xFF | 0x40000);
							} else {
								slots[(j0++)] = (j | charW & 0xFF);
							}
						}
					} else if (color != 0) {
						slots[(j0++)] = (j | 0x40000);
					} else {
						slots[(j0++)] = j;
					}
				}
			}
			if (lineX > maxX) {
				maxX = lineX;
			}
			// Terminator after the last entry; the header is filled in last, once maxX and lines
			// are final.
			slots[j0] = 525056;
			slots[0] = (maxX + 2 & 0xFFFF | (lines & 0xFF) << 16);
			slots[1] = (mode & 0xFF);
			return slots;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws a plain string straight from its characters without encoding; newlines, tabs, blink
	 * toggles and unknown characters only advance 4 pixels. Returns x after the last character, or
	 * -1 for a mode outside 0 to 2.
	 */
	public static int drawText(Graphics g, String text, int mode, int x, int y) {
		int len = text.length();
		String upper = null;

		int clipX = 0;
		int clipW = 0;
		int[] widths = null;
		TextRenderer spr = null;
		switch (mode) {
		case 0:
			widths = smallWidths;
			spr = sprites[1];
			clipW = 9;
			break;
		case 1:
			widths = largeWidths;
			spr = sprites[0];
			clipW = 13;
			break;
		case 2:
			widths = smallWidths;
			spr = sprites[2];
			clipW = 9;
			break;
		default:
			return -1;
		}
		int clipY = y - 0;
		int clipH = clipW + 0;
		if ((spr != null) && (widths != null)) {
			// Clip to one full-width band of glyph height at y, so only this single line can show.
			g.setClip(0, clipY, GameScreen.screenWidth, clipH);
			upper = text.toUpperCase();
			for (int i = 0; i < len; i++) {
				char ch = 0;
				ch = upper.charAt(i);
				int code = -1;
				if ((ch >= 'A') && (ch <= 'Z')) {
					code = ch - 'A';
				} else if ((ch >= '0') && (ch <= '9')) {
					code = 26 + ch - '0';
				} else if (ch == ',') {
					code = 36;
				} else if (ch == '.') {
					code = 37;
				} else if (ch == ':') {
					code = 38;
				} else if (ch == '"') {
					code = 39;
				} else if (ch == '/') {
					code = 40;
				} else if (ch == '?') {
					code = 41;
				} else if (ch == '!') {
					code = 42;
				} else if (ch == '\'') {
					code = 43;
				} else if (ch == '(') {
					code = 44;
				} else if (ch == ')') {
					code = 45;
				} else if (ch == '\u00a1') {
					code = 46;
				} else if ((ch >= '\u00bf') && (ch <= '\u00df')) {
					if (text.charAt(i) == '\u00df') {
						ch = text.charAt(i);
					}
					code = 47 + ch - '\u00bf';
				}
				if (code != -1) {
					// drawGlyph is static, so spr only gates whether anything is drawn.
					TextRenderer.drawGlyph(g, x, clipY, 0, clipW, code);
					x += widths[code] + 1;
				} else {
					x += 4;
				}
			}
		}
		return x;
	}

	/**
	 * Walks an encoded array from slot 2 and returns the x after the last entry; -1 for an unknown
	 * mode in slot 1. The clip is set only at line breaks, so the first line draws under whatever
	 * clip the caller left.
	 */
	public static int drawEncodedLine(Graphics g, int[] line, int x, int y) {
		int baseX = x;
		int c = 0;
		TextRenderer spr = null;
		int j0 = 0;
		int clipW = 0;
		int clipH = 0;
		switch (line[1]) {
		case 0:
			spr = sprites[1];
			// j0 goes to drawGlyph with the glyph code and differs per mode: 0 for mode 0, 2 for
			// mode 1, 1 for mode 2.
			j0 = 0;
			clipW = 9;
			break;
		case 1:
			spr = sprites[0];
			j0 = 2;
			clipW = 13;
			break;
		case 2:
			spr = sprites[2];
			j0 = 1;
			clipW = 9;
			break;
		default:
			return -1;
		}
		int clipY = y - 0;
		clipH = clipW + 0;
		if (spr != null) {
			for (int i = 2; i < line.length; i++) {
				// Glyph entries have bit 0x80000 clear; their code sits in bits 8-15 and their
				// advance in the low byte.
				if (((c = line[i]) & 0x80000) == 0) {
					// Blinking glyphs show only while frameCount & flagMask is nonzero: with flagMask
					// 4, frames 4 to 7 of every 8.
					if (((GameScreen.frameCount & flagMask) != 0) || ((c & 0x40000) == 0)) {
						TextRenderer.drawGlyph(g, x, clipY, j0, clipW, c >> 8 & 0xFF);
					}
					x += (c & 0xFF);
				} else if ((c & 0x8FF00) == 524288) {
					x += (c & 0xFF);
				} else if (c == 524544) {
					// Each break moves down one band plus a 1-pixel gap and returns x to the
					// starting column: small text at y 20 continues at 30.
					clipY += 1 + clipH;
					x = baseX;
					g.setClip(0, clipY, GameScreen.screenWidth, clipH);
				} else if (c == 525056) {
					return x;
				}
			}
		}
		return x;
	}

	/**
	 * Same walk as drawEncodedLine, but the first line is clipped to a band inset by clipEndX on
	 * both sides: screen width 176 and clipEndX 10 give x 10, width 156. Lines after a break use
	 * the full screen width.
	 */
	public static int drawEncodedClipped(Graphics g, int[] line, int x, int y, int clipEndX) {
		int baseX = x;
		int c = 0;
		int j0 = 0;
		TextRenderer spr = null;

		int clipW = 0;
		int clipH = 0;
		switch (line[1]) {
		case 0:
			spr = sprites[1];
			clipW = 9;
			j0 = 0;
			break;
		case 1:
			spr = sprites[0];
			clipW = 13;
			j0 = 2;
			break;
		case 2:
			spr = sprites[2];
			clipW = 9;
			j0 = 1;
			break;
		default:
			return -1;
		}
		clipH = clipW + 0;
		int clipY = y - 0;
		g.setClip(clipEndX, clipY, GameScreen.screenWidth - (clipEndX << 1), clipH);
		if (spr != null) {
			for (int i = 2; i < line.length; i++) {
				if (((c = line[i]) & 0x80000) == 0) {
					if (((GameScreen.frameCount & flagMask) != 0) || ((c & 0x40000) == 0)) {
						TextRenderer.drawGlyph(g, x, clipY, j0, clipW, c >> 8 & 0xFF);
					}
					x += (c & 0xFF);
				} else if ((c & 0x8FF00) == 524288) {
					x += (c & 0xFF);
				} else if (c == 524544) {
					clipY += 1 + clipH;
					x = baseX;
					g.setClip(0, clipY, GameScreen.screenWidth, clipH);
				} else if (c == 525056) {
					return x;
				}
			}
		}
		return x;
	}

	/**
	 * Same walk limited to a vertical window: each line's band is intersected with minY to maxY,
	 * and glyphs of lines wholly outside are skipped while x still advances.
	 */
	public static int drawEncodedRange(Graphics g, int[] line, int x, int y, int minY, int maxY) {
		int baseX = x;
		int c = 0;
		TextRenderer spr = null;
		int j0 = 0;
		int clipW = 0;
		int clipH = 0;
		switch (line[1]) {
		case 0:
			spr = sprites[1];
			j0 = 0;
			clipW = 9;
			break;
		case 1:
			spr = sprites[0];
			j0 = 2;
			clipW = 13;
			break;
		case 2:
			spr = sprites[2];
			j0 = 1;
			clipW = 9;
			break;
		default:
			return -1;
		}
		int clipY = y - 0;
		clipH = clipW + 0;

		// only lines between minY and maxY are drawn, clipped to that band
		int clipX2 = 0;
		int clipY2 = clipY;
		int clipW2 = clipH;
		boolean onScreen = (clipY + clipH >= minY) && (clipY <= maxY);
		if (onScreen) {
			// Example: a band at 95 of height 9 with minY 100 starts at 100 with height 4. When
			// the band crosses maxY the height becomes maxY - clipY, measured from the untrimmed
			// top.
			if ((clipY < minY) && (clipY + clipH >= minY)) {
				clipY2 = minY;
				clipW2 = clipH - (minY - clipY);
			}
			if (clipY + clipH > maxY) {
				clipW2 = maxY - clipY;
			}
		}
		// An off-screen line leaves the previous clip in place; none of its glyphs are drawn.
		if (onScreen) {
			g.setClip(clipX2, clipY2, GameScreen.screenWidth, clipW2);
		}
		if (spr != null) {
			for (int j1 = 2; j1 < line.length; j1++) {
				if (((c = line[j1]) & 0x80000) == 0) {
					if (onScreen && (((GameScreen.frameCount & flagMask) != 0) || ((c & 0x40000) == 0))) {
						TextRenderer.drawGlyph(g, x, clipY, j0, clipW, c >> 8 & 0xFF);
					}
					x += (c & 0xFF);
				} else if ((c & 0x8FF00) == 524288) {
					x += (c & 0xFF);
				} else if (c == 524544) {
					clipY += 1 + clipH;
					x = baseX;
					clipX2 = 0;
					clipY2 = clipY;
					clipW2 = clipH;
					onScreen = (clipY + clipH >= minY) && (clipY <= maxY);
					if (onScreen) {
						if ((clipY < minY) && (clipY + clipH >= minY)) {
							clipY2 = minY;
							clipW2 = clipH - (minY - clipY);
						}
						if (clipY + clipH > maxY) {
							clipW2 = maxY - clipY;
						}
					}
					if (onScreen) {
						g.setClip(clipX2, clipY2, GameScreen.screenWidth, clipW2);
					}
				} else if (c == 525056) {
					return x;
				}
			}
		}
		return x;
	}

	/**
	 * Width from the header, which includes the 2 pixels added by the encoder; null gives 0.
	 */
	public static int getEncodedWidth(int[] line) {
		if (line != null) {
			return line[0] & 0xFFFF;
		}
		return 0;
	}

	/**
	 * Lines are the extra count plus one; each is 13 pixels tall in mode 1 and 9 in modes 0 and 2,
	 * with a 1-pixel gap between, so three small lines give 27 + 2 = 29. Unknown modes and null
	 * give 0.
	 */
	public static int getEncodedHeight(int[] line) {
		if (line != null) {
			int lines = (line[0] >> 16 & 0xFF) + 1;
			switch (line[1] & 0xFF) {
			case 1:
				return lines * 13 + (lines - 1);
			case 0:
			case 2:
				return lines * 9 + (lines - 1);
			}
		}
		return 0;
	}

	/**
	 * Yields the same value as getEncodedHeight, since the middle term is multiplied by zero.
	 */
	public static int getEncodedHeightPadded(int[] line) {
		if (line != null) {
			int lines = (line[0] >> 16 & 0xFF) + 1;
			switch (line[1] & 0xFF) {
			case 1:
				return lines * 13 + (lines - 1) * 0 + (lines - 1);
			case 0:
			case 2:
				return lines * 9 + (lines - 1) * 0 + (lines - 1);
			}
		}
		return 0;
	}

	/**
	 * Moves each RGB channel of src toward dst by alpha/256: src 0x000000, dst 0xFF0000 and alpha
	 * 128 give red 255 * 128 >> 8 = 127, so 0x7F0000. The top byte of the result is always 0.
	 */
	public static int blendColor(int src, int dst, int alpha) {
		if (alpha <= 0) {
			return src;
		}
		if (alpha >= 256) {
			return dst;
		}
		int au = (src & 0xFF0000) >> 16;
		int av = (src & 0xFF00) >> 8;
		int aw = src & 0xFF;
		int qu = ((dst & 0xFF0000) >> 16) - au;
		int qv = ((dst & 0xFF00) >> 8) - av;
		int qw = (dst & 0xFF) - aw;
		return ((au + (qu * alpha >> 8) & 0xFF) << 16) | ((av + (qv * alpha >> 8) & 0xFF) << 8)
				| (aw + (qw * alpha >> 8) & 0xFF);
	}

	/**
	 * Little-endian: b[0] is the lowest byte, and b must hold at least 4 bytes.
	 */
	public static int bytesToInt(byte[] b) {
		return ((b[3] & 0xFF) << 24) | ((b[2] & 0xFF) << 16) | ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
	}

	/**
	 * Inverse of bytesToInt, lowest byte first.
	 */
	public static byte[] intToBytes(int v) {
		byte[] b = new byte[4];
		b[0] = (byte) (v & 0xFF);
		b[1] = (byte) (v >> 8 & 0xFF);
		b[2] = (byte) (v >> 16 & 0xFF);
		b[3] = (byte) (v >> 24 & 0xFF);
		return b;
	}

	/**
	 * Inserts a decimal point decimals digits from the right, so 12345 with 2 gives "123.45";
	 * strings of 3 characters or fewer return LanguageStrings entry 1 instead. A decimals value
	 * larger than the string length makes substring throw.
	 */
	public static String formatFixed(int value, int decimals) {
		String s = "" + value;
		int end = s.length();
		if (s.length() > 3) {
			return s.substring(0, end - decimals) + "." + s.substring(end - decimals, end);
		}
		return LanguageStrings.getString(1);
	}

	/**
	 * Sets the divisor to 256 so applyCurve can run, then replaces it with the curve's raw value
	 * at 256: -10752 + 16384 = 5632, / 256 = 22. Afterwards applyCurve(256) = 5632 / 22 = 256, so
	 * the curve passes through 256.
	 */
	public static void initCurve() {
		curveDivisor = 256;
		curveA = -42;
		curveB = 64;
		curveDivisor = applyCurve(256);
	}

	/**
	 * Evaluates (curveA * v^3 >> 16) + (curveB * v^2 >> 8) in long arithmetic and divides by
	 * curveDivisor; after initCurve, 128 maps to 2752 / 22 = 125. A divisor of 0 or less, as after
	 * staticSuperCleaningRoutine, returns 65536.
	 */
	public static int applyCurve(int v) {
		long x2 = (long) v * v;
		long x3 = v * x2;
		long result = (curveA * x3 >> 16) + (curveB * x2 >> 8);
		if (curveDivisor > 0) {
			return (int) (result / curveDivisor);
		}
		return 65536;
	}
	
	/**
	 * Repeats the static initializer to restore defaults; frameCount, curveA and curveB are left
	 * as they are.
	 */
	public static void staticClinitSuperClone() {
	    multime.MultiME.classLoaded("dy");
	    keyMap = (new int[][] { { -3}, {
	        -4}, { -1}, { -2}, { -5}, { -6}, { -7}, { 48}, {
	            49}, {
	                50}, {
	                    51}, {
	                        52}, {
	                            53}, {
	                                54}, {
	                                    55}, {
	                                        56}, {
	                                            57}});
	    boolean[] keyFlags = { true, true, true, true, false, false, false, false, false, false, false, false, false,
	            false, false, false, false };
	    keyState = 0;
	    keyMask = 0;
	    keyPending = 0;
	    lastKeyState = 0;
	    lastKeyPending = 0;
	    slots = new int[8];
	    int[] counters = { 0, 0, 0 };
	    curveDivisor = 8;
	    flagMask = 4;
	    breakPoints = null;
	    sprites = new TextRenderer[3];
	    smallWidths = (new int[] { 7, 7, 7, 7, 7, 7, 7, 7, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3,
	            7, 7, 7, 7, 7, 7, 7, 7, 1, 1, 1, 3, 3, 6, 1, 1, 2, 2, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2, 2, 3,
	            3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7 });
	    largeWidths = (new int[] { 12, 12, 12, 12, 12, 12, 12, 12, 2, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
	            12, 12, 12, 12, 12, 12, 5, 12, 12, 12, 12, 12, 12, 12, 12, 2, 2, 2, 5, 5, 10, 2, 2, 3, 3, 2, 12, 12, 12,
	            12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 4, 4, 6, 6, 12, 12, 12, 12, 12, 12, 12, 10, 12, 12, 12, 12, 12,
	            12, 12, 12 });
	}
	
	/**
	 * Releases the arrays and zeroes the counters; with sprites null the draw methods throw until
	 * staticClinitSuperClone runs again.
	 */
	public static void staticSuperCleaningRoutine() {
	    keyState = 0;
	    keyMask = 0;
	    keyPending = 0;
	    lastKeyState = 0;
	    lastKeyPending = 0;
	    slots = null;
	    frameCount = 0;
	    curveA = 0;
	    curveB = 0;
	    curveDivisor = 0;
	    flagMask = 0;
	    breakPoints = null;
	    sprites = null;
	}

}
