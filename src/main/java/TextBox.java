/*
 * Holds a character buffer and draws it with a bitmap-font Sprite, either as one line or, when
 * built multi-line, as wrapped lines whose start indices and pixel widths are cached in parallel
 * arrays. Text comes from setText, from setTextFromResource (which reads a shared static byte
 * table that allocateBuffer creates and loadResource fills), or from the single-character edit
 * methods. Each change to the text is followed by wrapText, so the cached line data matches the
 * buffer when paint uses it. handleEvent and update together implement multi-tap keypad entry,
 * with editTimer deciding when a cycled character is committed and the cursor moves on. Character
 * 167 in the text stands for the application's version string, which is measured and drawn glyph
 * by glyph.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final public class TextBox extends Sprite {

	/**
	 * defaultCapacity is the entry count of lineBreaks and lineWidths in multi-line boxes;
	 * editTimeout is what editTimer is reset to after each keypad press, and update counts it down
	 * by elapsedTime.
	 */
	public static int defaultCapacity = 192, editTimeout = 2000;
	public Sprite font;
	/**
	 * Only the first length entries are meaningful; the buffer is reused whenever a new text fits
	 * in it.
	 */
	public char[] chars;
	public int length, lineCount;
	/**
	 * Pixel offsets added to the text origin in paint; a negative offsetY4 scrolls lines upward
	 * and lets paint skip the lines above the box.
	 */
	public int offsetX4, offsetY4;
	/**
	 * Multi-tap state: lastKey is the keyFlags value of the pending key, or -1 when nothing is
	 * pending; repeatIndex selects within that key's character list; and a maxChars of zero or
	 * less means no length limit.
	 */
	public int cursorIndex, lastKey, repeatIndex, editTimer, maxChars;
	/**
	 * In paint, 0, 1 and 2 mean left/top, centre/middle and right/bottom.
	 */
	public int hAlign, vAlign;
	/**
	 * lineBreaks[k] is the index of the first character after line k, with the last entry equal to
	 * length; lineWidths[k] is that line's pixel width without trailing spacing.
	 */
	private short[] lineBreaks, lineWidths;
	/**
	 * Used in place of lineWidths when the box was built single-line.
	 */
	private short singleLineWidth;
	
	/**
	 * spacing follows every glyph, so line widths subtract it once to drop the trailing gap.
	 */
	public static int lineHeight = Assets.lineHeight, spacing = 1;
	private static short spaceWidth = Assets.spaceWidth;
	/**
	 * Byte 0 holds the string count, followed by big-endian 16-bit offsets; each string runs from
	 * its own offset to the next entry's offset.
	 */
	private static byte[] resourceBuffer;
	
	/**
	 * Without the line arrays, wrapText and measureText keep lineCount at 1 and record only
	 * singleLineWidth; lastKey starts at -1, so no key is pending.
	 */
	public TextBox(boolean multiLine) {
		
		super();
		
		if(SWRCApp.debugLog) {
			this.flags |= 0x04;
		}
		
		this.font = SWRCApp.instance.font;
		this.lastKey = -1;
		
		this.flags |= 0x02;
		
		if(multiLine) {
			this.lineBreaks = new short[defaultCapacity];
			this.lineWidths = new short[defaultCapacity];
		}
	}
	
	/**
	 * loadResource and setTextFromResource do nothing until this has run, because they skip a null
	 * resourceBuffer.
	 */
	final static public void allocateBuffer(int size) {
		
		TextBox.resourceBuffer = new byte[size];
	}
	
	// returns the total width of the version string
	final public short measureWidth() {
		
		short width = 0;
		
		for(int i = SWRCApp.instance.appVersion.length(); --i >= 0;) {
			
			char c;
						
			if((c = SWRCApp.instance.appVersion.charAt(i)) == ' ' || c == 160) {
				width += TextBox.spaceWidth;
			} else {
				// The low byte of the character picks a frame number in frameData, and the glyph
				// width is read at widthBase + frame; unlike in wrapText, the trailing spacing is
				// kept.
				width += this.font.frameData[this.font.widthBase + (this.font.frameData[this.font.indexBase + (c & 255)] & 255) + 0] + TextBox.spacing;
			}
		}
		
		return width;
	}
	
	/**
	 * A missing resource leaves the buffer unchanged, and any exception is swallowed, printed only
	 * when debugLog is set.
	 */
	static final public void loadResource(int id) {
		
		try {
			
			if(resourceBuffer != null) {
				
				InputStream is;
				
				if((is = SWRCApp.openResource(id)) != null) {
					SWRCApp.readResource(is, resourceBuffer, resourceBuffer.length);
					is.close();
				}
			}

		} catch(Exception ex) {
			
			if(SWRCApp.debugLog) {
				System.err.println("Error loading string resource");
				ex.printStackTrace();
			}
		}
	}
	
	final public void setTextFromResource(int index) {
		
		if(resourceBuffer != null) {
			
			// check count
			if(0 < index && index < (resourceBuffer[0] & 255)) {
				
				// read indices
				int byteIndex = index << 1, len, start, end;
				
				// Start comes from bytes 2*index+1 and 2*index+2, end from the next two; for index
				// 3 that is bytes 7 and 8, then 9 and 10, so start = b7*256 + b8.
				start = (resourceBuffer[++byteIndex] & 255) << 8;
				start |= resourceBuffer[++byteIndex] & 255;
				end = (resourceBuffer[++byteIndex] & 255) << 8;
				end |= resourceBuffer[++byteIndex] & 255;
				
				// set text
				len = end - start;
				
				// The buffer is regrown to exactly len only when too small; otherwise stale
				// characters stay past length.
				if(this.chars == null || len > this.chars.length) {
					this.chars = new char[len];
				}
				
				if(this.chars != null) {
					
					byteIndex = start;
										
					for(int i = 0; i < len; i++) {
						// Each byte becomes one char in 0..255, with no multi-byte decoding.
						this.chars[i] = (char)(resourceBuffer[byteIndex++] & 255);
					}
					
					this.length = len;
					this.wrapText();
				}
				
			} else if(this.length != 0) {
				
				// don't bother wrapping text if previous state was empty
				this.length = 0;
				this.wrapText();
			}
		}
	}
	
	final public void setText(String text) {
		
		if(text != null) {
			
			int len = text.length();
			
			if(this.chars == null || len > this.chars.length) {
				this.chars = new char[len];
			}
			
			if(this.chars != null) {
				text.getChars(0, len, this.chars, 0);
				this.length = len;
				this.wrapText();
			}
			
			return;
		}
		
		// don't bother wrapping text if previous state was empty
		if(this.length != 0) {
			this.length = 0;
			this.wrapText();
		}
	}
	
	// inserts a char into position index in the text
	final public void insertChar(int index, char c) {
		
		char[] newBuffer = null;
		
		if(this.chars != null) {
			
			// The index is clamped to 0..length, so a too-large index appends.
			if(index < 0) {
				index = 0;
			}
			
			if(index > this.length) {
				index = this.length;
			}
			
			// expand buffer
			if(this.length + 1 > this.chars.length) {
				
				// Grows by exactly one slot, so typing into a full buffer reallocates on every
				// character.
				newBuffer = new char[this.length + 1];
								
				// write into new buffer
				if(index > 0) {
					System.arraycopy(this.chars, 0, newBuffer, 0, index);
				}
				
				newBuffer[index] = c;
				
				if(index < this.length) {
					System.arraycopy(this.chars, index, newBuffer, index + 1, this.length - index);
				}
				
				this.chars = newBuffer;
				
			} else {
				
				// expand in place
				for(int i = this.length - 1; i >= index; i--) {
					this.chars[i + 1] = this.chars[i];
				}
				
				this.chars[index] = c;
			}
			
			this.length++;
			
		} else {
			
			this.chars = new char[1];
			this.length = 1;
			this.chars[0] = c;
		}
		
		this.wrapText();
	}
	
	// replaces the char at position index in the text
	final public void replaceChar(int index, char c) {
		
		if(this.chars != null) {
			
			if(index < 0) {
				index = 0;
			}
			
			// Clamped to the last character; on empty text the index becomes -1 and nothing is
			// written or rewrapped.
			if(index >= this.length) {
				index = this.length - 1;
			}
			
			if(index >= 0) {
				this.chars[index] = c;
				this.wrapText();
			}
		}
	}
	
	// deletes a char in position index in the text
	final public void deleteChar(int index) {

		if(this.chars != null) {
			
			// A text of zero or one characters is emptied whatever index is given.
			if(this.length <= 1) {
				
				this.length = 0;
				
			} else {
				
				if(index < 0) {
					index = 0;
				}
				
				if(index >= this.length) {
					index = this.length - 1;
				}
				
				for(int i = index + 1; i < this.length; i++) {
					this.chars[i - 1] = this.chars[i];
				}
				
				this.length--;
			}
			
			this.wrapText();
		}
	}
	
	// sets the width that wrapText breaks lines at; below four units the text is not wrapped
	final public void setMaxWidth(int w) {
		
		this.setSize(w, this.height);
	}
	
	// sets the offset for multi-line text
	final public void setOffset(int x, int y) {
		
		this.offsetX4 = x;
		
		// With flag 0x40, y is snapped toward zero to a whole line step; with lineHeight 8, y =
		// -25 gives rem -7 and y = -18, while 25 gives 18.
		if((this.flags & 0x40) != 0) {
			
			int rem = y % (TextBox.lineHeight + 1);
			
			if(y < 0) {
				y -= rem;
			} else {
				y -= rem;
			}
		}
		
		this.offsetY4 = y;
	}
	
	/**
	 * With no font or text, or a width under fourUnits, only lineCount is reset to 1; the cached
	 * widths keep their old values.
	 */
	final public void wrapText() {
			
		int i, len, charWidth, maxWidth, breakPos, pos;
		short x, wrapWidth;
		
		charWidth = 0;
		maxWidth = 0;
		breakPos = -1;
		x = 0;
		this.lineCount = 1;
				
		if(this.font != null && this.chars != null) {
			
			if(this.width < SWRCApp.fourUnits) {
				return;
			}
			
			if((len = this.length) == 0) {
				return;
			}
			
			// Adding spacing lets a last glyph end exactly at the edge: a 40-pixel box with
			// spacing 1 breaks only once x reaches 41.
			wrapWidth = (short)((this.width >> SWRCApp.fixedShift) + spacing);
			
			i = 0;
			pos = 0;
									
			if(this.lineWidths != null) {
				this.lineWidths[i] = 0;
			} else {
				this.singleLineWidth = 0;
			}
		
			// find all possible breakpoints and break them if line is too long
			while(pos < len) {

				// A space is a breakpoint; 160 takes space width without allowing a break; '|'
				// forces a break; 167 measures the version string.
				if(this.chars[pos] != 32) {
					
					if(this.chars[pos] == 160) {
						x += TextBox.spaceWidth;
					} else if(this.chars[pos] == '|') {

						breakPos = pos;
						
						if(this.lineWidths != null) {
							
							if((this.lineWidths[i] = (short)(x - spacing)) < 0) {
								this.lineWidths[i] = 0;
							}
						} else {
							if((this.singleLineWidth = (short)(x - spacing)) < 0) {
								this.singleLineWidth = 0;
							}
						}
						
						// Setting x to wrapWidth makes the overflow test below fire at once,
						// ending the line at this '|'.
						x = wrapWidth;
						
					} else if(this.chars[pos] == 167) {
						// manually measure the version string
						x += this.measureWidth();
					} else {
						x += this.font.frameData[this.font.widthBase + (this.font.frameData[this.font.indexBase + (this.chars[pos] & 255)] & 255) + 0] + spacing;
					}
					
				} else {

					// This width becomes the line's width only if the line is later broken at this
					// space.
					breakPos = pos;
					
					if(this.lineWidths != null) {
						
						if((this.lineWidths[i] = (short)(x - spacing)) < 0) {
							this.lineWidths[i] = 0;
						}
					} else {
						
						if((this.singleLineWidth = (short)(x - spacing)) < 0) {
							this.singleLineWidth = 0;
						}
					}
					
					x += TextBox.spaceWidth;
				}
				
				// Example with 5-pixel glyphs, spacing 1, spaceWidth 3 and wrapWidth 15: in "ab
				// cd" the space raises x from 12 to 15, so lineBreaks[0] = 3 and lineWidths[0] =
				// 11, and "cd" starts line two.
				if(x >= wrapWidth) {
					
					// A word wider than the line is kept whole: pos jumps to its last character
					// without resetting x, so the break lands at the following space or '|'.
					if(breakPos == -1) {
						// no breakpoint on this line, skip to the end of the word
						for(breakPos = pos; breakPos < len && this.chars[breakPos] != ' ' && this.chars[breakPos] != '|'; breakPos++) {
						}
						breakPos--;
					} else {
						
						if(this.lineBreaks != null) {
							// Measuring resumes at breakPos + 1 after pos++ below; i advances only
							// when lineBreaks exists, so single-line boxes keep lineCount at 1.
							this.lineBreaks[i++] = (short)(breakPos + 1);
						}
						x = 0;
					}
					
					pos = breakPos;
					breakPos = -1;
				}
				
				pos++;
			}
						
			// store the width of the last line
			if(this.lineWidths != null) {
				
				if((this.lineWidths[i] = (short)(x - spacing)) < 0) {
					this.lineWidths[i] = 0;
				}
			} else {
				if((this.singleLineWidth = (short)(x - spacing)) < 0) {
					this.singleLineWidth = 0;
				}
			}
			
			if(this.lineBreaks != null) {
				this.lineBreaks[i] = (short)pos;
			}
			
			this.lineCount = i + 1;
		}
	}
	
	// measures a multiline string
	final public void measureText() {
		
		// Ignores the box width and breaks only at '|', then resizes the box to the widest line
		// and to lineCount lines separated by one-pixel gaps.
		int len, y4, offset, maxWidth, curWidth, lineIndex;
		
		y4 = 0;
		offset = 0;
		maxWidth = 0;
		curWidth = 0;
		lineIndex = 0;
		this.lineCount = 1;
		
		if(this.font != null && this.chars != null) {
			
			if((len = this.length) == 0) {
				return;
			}
			
			for(int i = 0; i < len; i++) {
				
				if(this.chars[i] != ' ' && this.chars[i] != 160) {

					if(this.chars[i] == '|') {
						
						if(maxWidth < curWidth - spacing) {
							maxWidth = curWidth - spacing;
						}
						
						if(this.lineWidths != null) {
							
							if((this.lineWidths[lineIndex] = (short)(curWidth - spacing)) < 0) {
								this.lineWidths[lineIndex] = 0;
							}
						} else {
							
							if((this.singleLineWidth = (short)(curWidth - spacing)) < 0) {
								this.singleLineWidth = 0;
							}
						}
						
						if(this.lineBreaks != null) {
							this.lineBreaks[lineIndex++] = (short)(i + 1);
						}
						
						curWidth = 0;
						
					} else if(this.chars[i] == 167) {
						// manually measure the version string
						curWidth += this.measureWidth();
					} else {
						curWidth += this.font.frameData[this.font.widthBase + (this.font.frameData[this.font.indexBase + (this.chars[i] & 255)] & 255) + 0] + spacing;
					}

				} else {
					curWidth += spaceWidth;
				}
			}
			
			// In single-line boxes lineIndex stays 0, but maxWidth still takes the widest '|'
			// segment.
			maxWidth = Math.max(maxWidth, curWidth - spacing);
			
			if(this.lineWidths != null) {
				
				if((this.lineWidths[lineIndex] = (short)(curWidth - spacing)) < 0) {
					this.lineWidths[lineIndex] = 0;
				}
			} else {
				
				if((this.singleLineWidth = (short)(curWidth - spacing)) < 0) {
					this.singleLineWidth = 0;
				}
			}
			
			if(this.lineBreaks != null) {
				this.lineBreaks[lineIndex] = (short)len;
			}
			
			this.lineCount = lineIndex + 1;
			
			// For 3 lines with lineHeight 8, the height is 3*8 + 2 = 26 pixels before the shift to
			// fixed point.
			len = this.lineCount * TextBox.lineHeight + this.lineCount - 1;
						
			this.setSize(maxWidth << SWRCApp.fixedShift, len << SWRCApp.fixedShift);
		}
	}
	
	final public boolean handleEvent(Sprite sender, int eventType, Object params, int keyFlags) {
		
		// Only type 4 events on a box with flag 0x20 edit the text; every event is then passed to
		// Sprite.handleEvent, whose result is returned.
		if(eventType == 4 && (this.flags & 0x20) != 0) {
			
			int l = 0, key = keyFlags;
			char[] keyChars = null;
									
			// Bits 1 through 512 pick keypadChars entries 0 to 9; left, right and delete also
			// clear any pending multi-tap state.
			switch(keyFlags) {
				case 1:
					keyChars = SWRCApp.instance.keypadChars[0];
					break;
				case 2:
					keyChars = SWRCApp.instance.keypadChars[1];
					break;
				case 4:
					keyChars = SWRCApp.instance.keypadChars[2];
					break;
				case 8:
					keyChars = SWRCApp.instance.keypadChars[3];
					break;
				case 16:
					keyChars = SWRCApp.instance.keypadChars[4];
					break;
				case 32:
					keyChars = SWRCApp.instance.keypadChars[5];
					break;
				case 64:
					keyChars = SWRCApp.instance.keypadChars[6];
					break;
				case 128:
					keyChars = SWRCApp.instance.keypadChars[7];
					break;
				case 256:
					keyChars = SWRCApp.instance.keypadChars[8];
					break;
				case 512:
					keyChars = SWRCApp.instance.keypadChars[9];
					break;
				case 8192: // left
					this.cursorIndex--;
					this.lastKey = -1;
					this.repeatIndex = 0;
					this.editTimer = 0;
					break;
				case 16384: // right
					this.cursorIndex++;
					this.lastKey = -1;
					this.repeatIndex = 0;
					this.editTimer = 0;
					break;
				case 131072:
				case 262144: // delete
					// A pending character sits at cursorIndex, so the cursor first moves past it
					// and the delete below removes it; with nothing pending, the character before
					// the cursor goes.
					if(this.editTimer > 0) {
						this.cursorIndex++;
						this.lastKey = -1;
						this.repeatIndex = 0;
						this.editTimer = 0;
					}
					if(this.cursorIndex > 0) {
						this.deleteChar(--this.cursorIndex);
					}
					break;
			}
			
			// At maxChars a digit key yields no characters and falls to the commit branch below,
			// so even cycling an existing character is blocked.
			if(keyChars != null && (this.maxChars <= 0 || this.length < this.maxChars)) {
				l = keyChars.length;
			}
			
			if(l > 0) {
				
				// A new key commits the previous pending character by moving past it, then inserts
				// its own first character; the same key again replaces that character with the
				// next in its list, wrapping, so three characters over four presses show entries
				// 0, 1, 2, 0.
				if(this.lastKey != key) {
					
					if(this.lastKey != -1) {
						this.cursorIndex++;
					}
					this.lastKey = key;
					this.repeatIndex = 0;
					this.insertChar(this.cursorIndex, keyChars[this.repeatIndex]);
					
				} else {
					
					this.repeatIndex++;
					
					if(this.repeatIndex >= l) {
						this.repeatIndex = 0;
					}
					
					this.replaceChar(this.cursorIndex, keyChars[this.repeatIndex]);
				}
				
				this.editTimer = editTimeout;

			} else {
				
				// Other keys commit a pending character here; left, right and delete already
				// cleared lastKey, so the cursor does not move twice.
				if(this.lastKey != -1) {
					this.cursorIndex++;
				}
				this.lastKey = -1;
				this.repeatIndex = 0;
				this.editTimer = 0;
			}
		}
		
		return super.handleEvent(sender, eventType, params, keyFlags);
	}
	
	/**
	 * When editTimer runs out, the pending character is committed by moving the cursor past it,
	 * just as pressing a different key does.
	 */
	final public void update(int elapsedTime) {
		
		if(this.editTimer > 0) {
			this.editTimer -= elapsedTime;

			if(this.editTimer <= 0) {
				this.cursorIndex++;
				this.lastKey = -1;
				this.repeatIndex = 0;
				this.editTimer = 0;
			}
		}
	}
	
	final public void paint(Graphics g) {
		
		super.paint(g);
		
		int oldX, oldY;
		int oldWidth, oldHeight;
		int left, top, len, lineStep;
		int charX, cursorX, cursorY, lineNumber, lineY;
		
		// save the clip from before the text is drawn so it can be restored afterwards
		oldX = g.getClipX();
		oldY = g.getClipY();
		oldWidth = g.getClipWidth();
		oldHeight = g.getClipHeight();
		
		lineStep = TextBox.lineHeight + 1;
		// Box position in pixels, adding only the direct parent's position.
		left = this.posX >> SWRCApp.fixedShift;
		top = this.posY >> SWRCApp.fixedShift;
		
		if(this.parent != null) {
			left += (this.parent.posX >> SWRCApp.fixedShift);
			top += (this.parent.posY >> SWRCApp.fixedShift);
		}
		
		// restrict drawing to the bounds of the text box
		g.clipRect(left, top, this.width >> SWRCApp.fixedShift, this.height >> SWRCApp.fixedShift);
		
		// Kept because each glyph below replaces the clip with its own, while culling and trimming
		// still need the box's bounds.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		len = this.length;
		
		// Example: a 30-pixel-high box with two lines and lineHeight 8 has text height 17, so
		// middle adds 6 and bottom adds 13.
		if(this.vAlign == 1) { // middle
			int textHeight = this.lineCount * lineStep - 1;
			top += (((this.height >> SWRCApp.fixedShift) - textHeight) >> 1);
		} else if(this.vAlign == 2) { // bottom
			int textHeight = this.lineCount * lineStep - 1;
			top += (this.height >> SWRCApp.fixedShift) - textHeight;
		}
		
		int textX = left + this.offsetX4;
		int textY = top + this.offsetY4;
		
		charX = 0;
		lineNumber = 0;
		
		if(this.hAlign == 1) { // center
			
			if(this.lineWidths != null) {
				charX = (this.width >> 1 >> SWRCApp.fixedShift) - (this.lineWidths[0] >> 1);
			} else {
				charX = (this.width >> 1 >> SWRCApp.fixedShift) - (this.singleLineWidth >> 1);
			}
			
		} else if(this.hAlign == 2) { // right
			
			if(this.lineWidths != null) {
				charX = (this.width >> SWRCApp.fixedShift) - this.lineWidths[0];
			} else {
				charX = (this.width >> SWRCApp.fixedShift) - this.singleLineWidth;
			}
		}
		
		// lineY is the bottom row of the current line; glyphs are placed by subtracting their
		// anchor point from it and from charPos.
		lineY = textY + TextBox.lineHeight - 1;
		cursorX = textX + charX - 1;
		cursorY = lineY;
		
		int i = 0, endLine = this.lineCount;
		
		// Lines are culled only for top-aligned multi-line text; other alignments draw every line.
		if(this.vAlign == 0 && this.lineCount > 1) { // top
			
			if(this.offsetY4 < 0) {
				
				// lineNumber counts whole lines scrolled above the box, and endLine allows one
				// extra, partly visible line.
				if((lineNumber = -this.offsetY4 / lineStep) >= this.lineCount) {
					len = 0;
				} else {
					
					// only draw the lines that fit into the box
					endLine = lineNumber + (this.height >> SWRCApp.fixedShift) / lineStep;
					endLine++;
					
					// skip the lines scrolled out above the box
					if(lineNumber > 0) {
						lineNumber--;
						i = this.lineBreaks[lineNumber];
						
						if(lineNumber > 0) {
							lineY += lineNumber * lineStep;
						}
					}
				}
			} else {
				endLine = 0 + (this.height >> SWRCApp.fixedShift) / lineStep;
				endLine++;
			}
		}
		
		for(; i < len; i++) {
			
			// check if we need to line break
			if(this.lineBreaks != null && i == this.lineBreaks[lineNumber]) {
				
				charX = 0;
				
				// Stops once past the last line that can be seen.
				if(++lineNumber >= endLine) {
					break;
				}
				
				lineY += lineStep;
				
				if(this.hAlign == 1) { // center
					
					if(this.lineWidths != null) {
						charX = (this.width >> 1 >> SWRCApp.fixedShift) - (this.lineWidths[lineNumber] >> 1);
					} else {
						charX = (this.width >> 1 >> SWRCApp.fixedShift) - (this.singleLineWidth >> 1);
					}
					
				} else if(this.hAlign == 2) { // right
					
					if(this.lineWidths != null) {
						charX = (this.width >> SWRCApp.fixedShift) - this.lineWidths[lineNumber];
					} else {
						charX = (this.width >> SWRCApp.fixedShift) - this.singleLineWidth;
					}
				}
			}
			
			int c = this.chars[i] & 255;
			int charPos = textX + charX;
			
			if(c != ' ' && c != 160) { // 160 = non-breaking space
				
				// '|' ends its line in wrapText and measureText and is not drawn.
				if(c != '|') { // line break
					
					String s = null;
					int count = 1, advance = 0;
					
					// manually draw the version string
					if(c == 167) {
						// For 167 every version character is drawn, each moving charPos by the
						// previous glyph's advance.
						count = (s = SWRCApp.instance.appVersion).length();
					}

					for(int j = 0; j < count; j++) {
						
						if(s != null) {
							c = s.charAt(j) & 255;
							charPos += advance;
						}
					
						int fitHeight = 0;
						int frame = this.font.frameData[this.font.indexBase + c] & 255;
						int xo = charPos - this.font.pointX[0][frame];
						int yo = lineY - this.font.pointY[0][frame];
						int wc = this.font.frameData[this.font.widthBase + frame];
						int hc = this.font.frameData[this.font.heightBase + frame];
						
						// charX advances before culling, so skipped glyphs still take their space.
						advance = wc + spacing;
						charX += wc + spacing;
						
						// With flag 0x40, a glyph reaching the bottom of the box is skipped whole;
						// without it, only glyphs starting below the box are skipped.
						if((this.flags & 0x40) != 0) {
							fitHeight = hc;
						}
						
						if((xo + wc < clipX) || (yo + hc < clipY) || (xo >= clipX + clipWidth)
							|| (yo + fitHeight >= clipY + clipHeight)) {
							continue;
						}
						
						// Trims the glyph rectangle to the box's clip before it becomes this
						// glyph's clip.
						if(xo < clipX) {
							wc = wc + xo - clipX;
							xo = clipX;
						}
						
						if(yo < clipY) {
							hc = hc + yo - clipY;
							yo = clipY;
						}
						
						if(xo + wc >= clipX + clipWidth) {
							wc = (clipX + clipWidth) - xo;
						}
						
						if(yo + hc >= clipY + clipHeight) {
							hc = (clipY + clipHeight) - yo;
						}
						
						// clip each char draw if necessary
						g.setClip(xo, yo, wc, hc);
						// The whole font image is drawn shifted by the frame's xOffsets entry, so
						// only this frame shows through the clip; anchor 0 is taken as top-left.
						g.drawImage(this.font.image, xo - this.font.xOffsets[frame], yo, 0);
					}
				}
				
			} else {
				charX += TextBox.spaceWidth;
			}
			
			// caret position
			if((this.flags & 0x20) != 0) {
				
				// The caret goes one pixel left of the glyph at cursorIndex.
				if(this.cursorIndex == i) {
					cursorX = charPos - 1;
					cursorY = lineY;
				}
			}
		}

		if((this.flags & 0x20) != 0) {
			
			// A cursor at or past the last drawn character puts the caret after the text.
			if(this.cursorIndex >= i) {
				cursorX = textX + charX - 1;
				cursorY = lineY;
			}
			
			// Widened so a caret one pixel left of the box edge still shows.
			g.setClip(clipX - 1, clipY - 1, clipWidth + 1, clipHeight + 2);
			
			// draw caret
			g.setColor(0xffffff);
			g.drawLine(cursorX, cursorY + 1, cursorX, cursorY - TextBox.lineHeight);
		}
		
		// Restores the caller's clip, which the per-glyph clips overwrote.
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}

} // TextBox
