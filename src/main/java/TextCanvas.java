/*
 * Displays a scrollable page of text with simple bracket markup and inline images on a full-screen
 * canvas. The constructor wraps the text into lines that fit the width, rewrites the markup so
 * each line carries the styles open on it, and then starts a thread. That thread polls the key and
 * flag state set by the input callbacks, scrolls, shows the autoscroll prompt or the links list,
 * and repaints. Paint draws only the rows near the viewport and interprets colour, bold, italic,
 * underline, alignment and image tags. The scroll state is a top line index plus a pixel offset
 * into that line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextCanvas extends Canvas
implements Runnable {
	/**
	 * Left margin in pixels; the text area width is the screen width less this margin on both
	 * sides.
	 */
	private int marginLeft;
	private int top;
    private int width;
	private int height;
	/**
	 * Index of the line at the top of the viewport; the scroll offset is topLine * (lineHeight +
	 * lineGap) + pixelOffset.
	 */
	private int topLine;
	/**
	 * Pixels the top line is scrolled past, from 0 up to one line step.
	 */
	private int pixelOffset;
	private int lineGap;
	private int lineCount;
	private int maxImageHeight;
	/**
	 * Millisecond clock truncated to int; the progress bar is drawn for 1000 ms after this time.
	 */
	private int lastScrollTime;
	private int scrollPosition;
	private int textColor;
	/**
	 * Total text height: lineCount rows of lineHeight + lineGap each, including the blank rows
	 * reserved under images.
	 */
	private int contentHeight;
	/**
	 * Game action of the key being held, read by the run thread; 0 means none, so a held key keeps
	 * acting until keyReleased.
	 */
	private int keyAction;
	/**
	 * Last pointer y seen, in portrait coordinates; each drag scrolls by the distance from it.
	 */
	private int pointerStartY;
	private int pointerY;
	private boolean comments;
	private boolean hasLinks;
	private String[] lines;
	public String[] links;
	/**
	 * Handed to PageNavigator.showLinks when the links list is requested.
	 */
	private String[] markers;
	public String title;
	private Image[] images;
	private boolean autoScrolling;
	private boolean timerLocked;
	/**
	 * running stops the run thread when false; promptRequested and linksRequested are set on the
	 * event thread and handled by the run thread.
	 */
	private boolean running;
	private boolean promptRequested;
	private boolean linksRequested;
    /**
     * Indexes used below: 0 and 1 are the tag brackets, 2 marks a closing tag, 3 is the colour
     * tag, 4 to 6 are bold, italic and underline, and 7 to 9 are the alignment tags.
     */
    private final String tags[] = {"[", "]", "/", "color", "b", "i", "u", "left", "right", "center"};
    /**
     * Tags still open, each stored with its closing bracket, such as "b]"; it exists only while
     * parseMarkup runs.
     */
    private Vector openTags;

	public TextCanvas( String title, String text, String links[], String markers[], Image images[], boolean comments ) {
		super();
		setFullScreenMode( true );
		this.title = Ui.fitText( title );
		this.images = images;
		this.links = links;
		this.markers = markers;
		this.scrollPosition = 0;
		this.lastScrollTime = 0;
		this.maxImageHeight = 0;
		this.lineCount = 0;
		this.lineGap = 0;
		this.pixelOffset = 0;
		this.topLine = 0;
		this.pointerY = 0;
        this.pointerStartY = 0;
        this.textColor = Ui.palette[ 3 ];
		if ( this.images != null ) {
			for ( int i = 0; i < this.images.length; i++ ) {
				// The tallest image decides how many rows above the viewport drawText must still
				// walk, so that a partly scrolled image is drawn.
				if ( this.images[ i ].getHeight() > this.maxImageHeight ) {
					this.maxImageHeight = this.images[ i ].getHeight();
				}
			}
		}
		this.comments = comments;
		// links must not be null. The left soft key opens the links list only when links
		// exist.
		if ( this.links.length > 0 ) {
			this.hasLinks = true;
		} else {
			this.hasLinks = false;
		}
		this.marginLeft = 5;
		this.top = Ui.headerHeight;
		this.width = Ui.screenWidth - this.marginLeft * 2;
		this.height = Ui.screenHeight - ( Ui.headerHeight + Ui.footerHeight );
		this.textColor = Ui.palette[ 3 ];
		this.lineGap = Ui.palette[ 11 ];
		this.lines = null;

		System.gc();
		Vector vector = wrapLines( text, this.width );
		this.lines = new String[ vector.size() ];
		vector.copyInto( this.lines );
		vector.removeAllElements();
		// parseMarkup rewrites lines in place, so it runs after wrapping and before lineCount is
		// taken from the array.
		parseMarkup();
		this.lineCount = this.lines.length;

		System.gc();
		// Example: 40 lines with lineHeight 14 and a gap of 2 give 640 pixels.
		this.contentHeight = this.lineCount * ( Ui.lineHeight + this.lineGap );
		this.scrollPosition = getScrollPosition();
		// The progress bar is set up only when the text overflows the viewport, and lastScrollTime
		// makes it show for the first second.
		if ( this.contentHeight > this.height ) {
			ProgressBar.setup( Ui.screenWidth - 4, this.top, this.height, this.height, this.scrollPosition, this.contentHeight );
			this.lastScrollTime = (int) System.currentTimeMillis();
		}
		this.autoScrolling = false;
		this.timerLocked = false;
		this.promptRequested = false;
		this.linksRequested = false;
		this.running = true;
        // The first frame is painted synchronously before the scrolling thread starts.
        this.refresh();
		this.startThread();
		System.gc();
	}

	private void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws the background, header and progress bar, then the text rows around the viewport,
	 * clipped to the text area. Each row is parsed as it is drawn: text before a tag is drawn at
	 * the current x, x advances by its width, and the tag changes colour, font or alignment for
	 * the rest of the row. Font, colour and alignment carry over to the following rows, which is
	 * why parseMarkup repeats open tags on every line.
	 */
	private void drawText( Graphics graphics ) {
		graphics.setFont( Ui.mainFont );
		Ui.drawBackground( graphics );
		Ui.drawMenuDialog( this.title, this.contentHeight, getScrollPosition(), this.height, this.hasLinks, this.comments, graphics );
		// The progress bar appears only within one second of the last scroll, and only for text
		// that overflows.
		if ( (int) System.currentTimeMillis() - this.lastScrollTime < 1000 && this.contentHeight > this.height ) {
			ProgressBar.draw( graphics );
		}
		graphics.setClip( this.marginLeft, this.top, this.width, this.height );
		Graphics target = graphics;
		Font font = Ui.mainFont;
		int anchor = Graphics.TOP | Graphics.LEFT;
        int color = this.textColor;
        int lineStep = Ui.lineHeight + this.lineGap;
		int centerX = Ui.screenWidth / 2;
		// Example: height 210 and a step of 16 give 14 visible rows.
		int visibleLines = this.height / lineStep + 1;
		int linesAbove;
		// Rows above the top are walked so that an image whose tag row has scrolled off is still
		// drawn; a 45-pixel image with a step of 16 gives 3 extra rows.
		if ( this.maxImageHeight != 0 ) {
			linesAbove = this.maxImageHeight / lineStep + 1;
		} else {
			linesAbove = 1;
		}
		int linesBelow;
		// Rows below the top line are capped by the lines remaining, plus one for the partial row
		// at the bottom.
		if ( this.lineCount - this.topLine < visibleLines + 1 ) {
			linesBelow = this.lineCount - this.topLine + 1;
		} else {
			linesBelow = visibleLines + 2;
		}
		int x = this.marginLeft;
		// y starts above the viewport by the extra rows and by the pixel offset of the top line.
		int y = this.top - linesAbove * lineStep - this.pixelOffset;
		target.setFont( font );
		target.setColor( color );
		for ( int row = -linesAbove; row < linesBelow; row++ ) {
			boolean beforeStart;
			if ( row + this.topLine < 0 ) {
				beforeStart = true;
			} else {
				beforeStart = false;
			}
			boolean afterEnd;
			if ( row + this.topLine >= this.lines.length ) {
				afterEnd = true;
			} else {
				afterEnd = false;
			}
			// Rows outside the line array still advance y, so later rows keep their positions.
			if ( beforeStart | afterEnd ) {
				y += lineStep;
			} else {
				String line = this.lines[ row + this.topLine ];
				// anchor keeps the alignment set by an earlier tag, measured on the tag-free width.
				switch ( anchor ) {
					case Graphics.TOP | Graphics.HCENTER:
						// Example: a width of 230 and a 100-pixel line give x = 65.
						x = this.width / 2 - font.stringWidth( stripTags( line ) ) / 2;
						break;
					case Graphics.TOP | Graphics.RIGHT:
						x = this.width - font.stringWidth( stripTags( line ) );
						break;
					default:
						break;
				}
				int imageIndex = 0;
				// An image row is an img tag alone on the row. Its number is read from after the
				// first space up to the closing bracket and indexes images. The image is drawn
				// centred one row below, over the blank rows that wrapLines reserved.
				if ( line.toLowerCase().trim().startsWith( this.tags[ 0 ] + "img" ) && line.toLowerCase().trim().endsWith( this.tags[ 1 ] ) ) {
					imageIndex = Integer.parseInt( line.substring( line.indexOf( ' ' ) + 1, line.length() - 1 ).trim() );
					if ( y + this.images[ imageIndex ].getHeight() + lineStep >= 0 ) {
						target.drawImage( this.images[ imageIndex ], centerX, y + lineStep, Graphics.TOP | Graphics.HCENTER );
					}
					y += lineStep;
				} else {
					if ( line.indexOf( this.tags[ 0 ] ) != -1 ) {
						int tagStart = 0;
						String plain = null;
						boolean closing = false;
						// Each pass draws the text before the next tag, cuts the line through the
						// tag's first closing bracket, and applies the tag; the loop ends when no
						// opening bracket is left.
						while ( ( tagStart = line.toLowerCase().indexOf( this.tags[ 0 ] ) ) != -1 ) {
							if ( tagStart != 0 ) {
								plain = line.substring( 0, tagStart );
								target.drawString( plain, x, y, Graphics.TOP | Graphics.LEFT );
								x += font.stringWidth( plain );
							}
							String tag = line.substring( tagStart + 1, line.indexOf( this.tags[ 1 ] ) ).toLowerCase().trim();
							if ( tag.charAt( 0 ) == '/' ) {
								closing = true;
								tag = tag.substring( 1, tag.length() );
							}
							line = line.substring( line.indexOf( this.tags[ 1 ] ) + 1, line.length() );
							if ( tag.startsWith( this.tags[ 3 ] ) ) {
								int newColor;
								if ( closing ) {
									newColor = this.textColor;
								} else {
									// A colour tag carries a hex value after '=', so
									// "color=ff0000" sets 0xFF0000; a closing colour tag restores
									// the default text colour.
									newColor = Integer.parseInt( tag.substring( tag.toLowerCase().indexOf( '=' ) + 1, tag.length() ), 16 );
								}
								target.setColor( newColor );
							} else if ( !tag.equals( this.tags[ 4 ] ) && !tag.equals( this.tags[ 5 ] ) && !tag.equals( this.tags[ 6 ] ) ) {
								if ( tag.equals( this.tags[ 7 ] ) || tag.equals( this.tags[ 8 ] ) || tag.equals( this.tags[ 9 ] ) ) {
									if ( closing ) {
										anchor = Graphics.TOP | Graphics.LEFT;
										x = this.marginLeft;
									} else if ( tag.equals( this.tags[ 7 ] ) ) {
										anchor = Graphics.TOP | Graphics.LEFT;
									} else if ( tag.equals( this.tags[ 8 ] ) ) {
										anchor = Graphics.TOP | Graphics.RIGHT;
										x = this.width - font.stringWidth( stripTags( line ) );
									} else if ( tag.equals( this.tags[ 9 ] ) ) {
										anchor = Graphics.TOP | Graphics.HCENTER;
										x = this.width / 2 - font.stringWidth( stripTags( line ) ) / 2;
									}
								}
							} else {
								// Bold, italic and underline change the font through applyFontTag
								// and stay in effect on later rows until closed.
								font = applyFontTag( tag, closing, font );
								target.setFont( font );
							}
							if ( closing ) {
								closing = false;
							}
						}
					}
					// The remaining text of the row is drawn only once the row is less than one
					// step above the text area.
					if ( y > this.top - lineStep ) {
						target.setFont( font );
						target.drawString( line, x, y, Graphics.TOP | Graphics.LEFT );
					}
					y += lineStep;
					if ( x != 0 ) {
						x = this.marginLeft;
					}
					// Stops once y passes the bottom of the text area, since no later row can be
					// visible.
					if ( y > this.top + this.height ) {
						return;
					}
				}
			}
		}
	}

	/**
	 * In portrait the text is drawn directly onto the device graphics with a full-screen clip.
	 */
	public final void paint( Graphics graphics ) {
		if ( Ui.landscape ) {
			graphics.setClip( 0, 0, Ui.screenHeight, Ui.screenWidth );
			Ui.offscreenGraphics.setClip( 0, 0, Ui.screenWidth, Ui.screenHeight );
			drawText( Ui.offscreenGraphics );
			// Landscape renders into the portrait-sized offscreen image and draws it rotated. The
			// device clip therefore uses swapped dimensions.
			graphics.drawRegion( Ui.offscreenImage, 0, 0, Ui.offscreenImage.getWidth(), Ui.offscreenImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT );
		} else {
			graphics.setClip( 0, 0, Ui.screenWidth, Ui.screenHeight );
			drawText( graphics );
		}
	}

	/**
	 * The run thread does the scrolling for the recorded game action; only the digit jumps scroll
	 * at once. Scrolling by contentHeight goes past either end, and scrollUp and scrollDown clamp
	 * it.
	 */
	public final void keyPressed( int key ) {
		this.keyAction = getGameAction( key );
		// Digit keys: '3' jumps to the top, '9' jumps to the end, and '0' locks the progress bar on
		// screen.
		switch ( key ) {
			case KEY_NUM3:
				scrollUp( this.contentHeight );
				break;
			case KEY_NUM0:
				this.timerLocked = !this.timerLocked;
				break;
			case KEY_NUM9:
				scrollDown( this.contentHeight );
				break;
		}
		// The right soft key leaves the page and stops the run thread; keyAction is cleared so no
		// held action is left pending.
		if ( key == KeyCodes.getRightSoftKey() ) {
			this.keyAction = 0;
			PageNavigator.goBack( false );
			this.running = false;
			return;
		}
		if ( key == KeyCodes.getLeftSoftKey() ) {
			// With links, the request is left to the run thread, which shows the list and waits
			// for it to close; otherwise, when comments are enabled, the thread is stopped and the
			// comment form is shown.
			if ( this.hasLinks ) {
				this.linksRequested = true;
			} else if ( this.comments ) {
				this.running = false;
				PageNavigator.showCommentForm();
			}
		}
	}

	/**
	 * Releasing any key ends the repeated action that the run thread performs while keyAction is
	 * set.
	 */
	public final void keyReleased( int key ) {
		this.keyAction = 0;
	}

	/**
	 * In landscape the drag's screen x maps to a portrait y of screenHeight - x. Moving the finger
	 * up scrolls down by the distance moved, so going from y 100 to 80 scrolls down 20 pixels.
	 * While auto-scrolling, a drag changes the speed instead, up slowing it by one and down
	 * raising it by one, and resets the pointer tracking.
	 */
	protected final void pointerDragged( int x, int y ) {
		if ( !Ui.landscape ) {
			this.pointerY = y;
		} else {
			this.pointerY = Ui.screenHeight - x;
		}
		// palette[ 14 ] holds the auto-scroll speed, kept within 1..5
		if ( this.pointerY < this.pointerStartY ) {
			if ( this.autoScrolling ) {
				Ui.palette[ 14 ] = Ui.palette[ 14 ] <= 1 ? Ui.palette[ 14 ] : Ui.palette[ 14 ] - 1;
				pointerReleased( 0, 0 );
			} else {
				scrollDown( this.pointerStartY - this.pointerY );
			}
			// Any drag that scrolls shows the progress bar again for a second.
			this.lastScrollTime = (int) System.currentTimeMillis();
		} else if ( this.pointerY > this.pointerStartY ) {
			if ( this.autoScrolling ) {
				Ui.palette[ 14 ] = Ui.palette[ 14 ] > 4 ? Ui.palette[ 14 ] : Ui.palette[ 14 ] + 1;
				pointerReleased( 0, 0 );
			} else {
				scrollUp( this.pointerY - this.pointerStartY );
			}
			this.lastScrollTime = (int) System.currentTimeMillis();
		}
		// The next drag event is measured from here, so the scrolling follows the finger step by
		// step.
		this.pointerStartY = this.pointerY;
	}

	/**
	 * The press point is stored in the same rotated coordinates as drags. Hit zone 1 does what the
	 * left soft key does, zone 2 goes back and stops the thread, and zone 3 asks the run thread
	 * for the autoscroll prompt; any other zone only starts a drag from this y.
	 */
	protected final void pointerPressed( int x, int y ) {
		this.pointerStartY = Ui.landscape ? Ui.screenHeight - x : y;
		int zone = Ui.hitZone( Ui.landscape ? y : x, this.pointerStartY );
		switch ( zone ) {
			case 1:
				if ( this.hasLinks ) {
					this.linksRequested = true;
				} else if ( this.comments ) {
					this.running = false;
					PageNavigator.showCommentForm();
				}
				pointerReleased( 0, 0 );
				return;
			case 2:
				PageNavigator.goBack( false );
				this.running = false;
				return;
			case 3:
				this.promptRequested = true;
				pointerReleased( 0, 0 );
			default:
				return;
		}
	}

	/**
	 * Resets drag tracking to zero; it is also called directly after tap and speed actions.
	 */
	protected final void pointerReleased( int x, int y ) {
		this.pointerStartY = 0;
		this.pointerY = 0;
	}

	/**
	 * Content offset of the viewport's bottom edge, equal to contentHeight when scrolled to the
	 * end. Example: topLine 3, step 20, height 200 and pixelOffset 5 give 265.
	 */
	private int getScrollPosition() {
		return this.topLine * ( Ui.lineHeight + this.lineGap ) + this.height + this.pixelOffset;
	}

	/**
	 * Moves the top edge down by amount pixels. If the new bottom edge stays inside the content,
	 * the offset is split into a line and a remainder: topLine 2, pixelOffset 5, step 20 and
	 * amount 37 give offset 82, so topLine 4 and pixelOffset 2. Otherwise it clamps to the end
	 * when the content overflows and does nothing when it fits. It is synchronized because both
	 * the event thread and the run thread call it.
	 */
	private synchronized void scrollDown( int amount ) {
		int step = Ui.lineHeight + this.lineGap;
		int offset;
		if ( ( offset = this.topLine * step + this.pixelOffset + amount ) + this.height < this.contentHeight ) {
			this.topLine = ( offset / step );
			this.pixelOffset = offset - this.topLine * step;
		} else if ( this.contentHeight > this.height ) {
			// End clamp: with 50 lines, step 20 and height 210, topLine becomes 39 and pixelOffset
			// 10, which puts the bottom edge at 1000, exactly contentHeight.
			this.topLine = this.lineCount - this.height / step - 1;
			this.pixelOffset = ( this.lineCount - this.topLine ) * step - this.height;
		}
	}

	/**
	 * Moves the top edge up by amount pixels and splits the new offset as scrollDown does; an
	 * offset of zero or less snaps to the very top.
	 */
	private synchronized void scrollUp( int amount ) {
		int step = Ui.lineHeight + this.lineGap;
		int offset;
		if ( ( offset = this.topLine * step + this.pixelOffset - amount ) > 0 ) {
			this.topLine = ( offset / step );
			this.pixelOffset = offset - this.topLine * step;
		} else {
			this.pixelOffset = 0;
			this.topLine = 0;
		}
	}

	/**
	 * Splits on spaces and CR, and each word keeps its trailing separator. Tag text is left
	 * out of the measured width but stays in the line. A final empty line is always appended, so
	 * the result is never empty.
	 */
	private Vector wrapLines( String source, int maxWidth ) {
		Vector vector = new Vector();
		int length = source.length();
		int tagStart = 0;
		int lineBreak = 0;
		int wordEnd = 0;
		int pos = 0;
		int lineWidth = 0;
		int wordWidth = 0;
		int pad = 0;
		int charsWidth = 0;
		int padLines = 0;
		short newLine = 0;
		int imageIndex = 0;
		boolean closing = false;
		String line = new String();
		String rest = null;
		String word = null;
		Font font = Ui.mainFont;

		// Each pass takes one word from pos through the next space, the next CR or the end of the
		// text, measures it, and either appends it to the current line or flushes the line.
		do {
			wordEnd = source.indexOf( ' ', pos );
			lineBreak = source.indexOf( '\r', pos );
			tagStart = source.indexOf( this.tags[ 0 ], pos );
			if ( wordEnd == -1 ) {
				wordEnd = length - 1;
			}
			// A CR before the next space ends the word there and marks the end of a paragraph.
			if ( lineBreak != -1 && lineBreak < wordEnd ) {
				newLine = 1;
				wordEnd = lineBreak;
			}
			word = source.substring( pos, wordEnd + 1 );
			// A word with tags is measured in pieces: the text before the first tag in the current
			// font, then, after each style tag, the text up to the next tag or the word end in the
			// updated font. Media tags are stepped over, and the font carries over to later words.
			if ( tagStart != -1 && tagStart < wordEnd ) {
				wordWidth = font.stringWidth( source.substring( pos, tagStart ) );
				do {
					String tag = source.substring( tagStart + 1, source.indexOf( this.tags[ 1 ], tagStart ) ).toLowerCase().trim();
					if ( isMediaTag( tag ) ) {
						tagStart = source.indexOf( this.tags[ 0 ], tagStart + 1 );
					} else {
						if ( tag.startsWith( this.tags[ 2 ] ) ) {
							closing = true;
							tag = tag.substring( 1, tag.length() );
						}
						font = applyFontTag( tag, closing, font );
						if ( closing ) {
							closing = false;
						}
						// Assigning tagStart inside this expression finds the next tag for the
						// loop test; rest starts at the closing bracket, which is dropped before
						// measuring.
						rest = source.substring( source.indexOf( this.tags[ 1 ], tagStart ), ( tagStart = source.indexOf( this.tags[ 0 ], tagStart + 1 ) ) > 0 && tagStart < wordEnd ? tagStart : wordEnd );
						if ( rest.length() != 0 ) {
							wordWidth += font.stringWidth( rest.substring( 1, rest.length() ) );
						}
					}
				} while ( tagStart <= wordEnd && tagStart != -1 );
			} else {
				wordWidth = font.stringWidth( word );
			}
			if ( lineWidth + wordWidth <= maxWidth ) {
				line = line + word;
				lineWidth += wordWidth;
				pos = wordEnd + 1;
				// At a paragraph end the line is stored without its trailing CR.
				if ( newLine != 0 ) {
					String finished = line.substring( 0, line.length() - 1 );
					vector.addElement( finished );
					// reserve empty lines below an image tag so the image fits
					if ( finished.toLowerCase().trim().startsWith( this.tags[ 0 ] + "img" ) && finished.toLowerCase().trim().endsWith( this.tags[ 1 ] ) ) {
						imageIndex = Integer.parseInt( finished.substring( finished.indexOf( ' ' ) + 1, finished.length() - 1 ).trim() );
						// Example: a 45-pixel image with a step of 16 reserves 3 blank lines.
						padLines = this.images[ imageIndex ].getHeight() / ( Ui.lineHeight + this.lineGap ) + 1;
						for ( pad = 0; pad < padLines; pad++ ) {
							vector.addElement( "" );
						}
					}
					line = new String();
					word = new String();
					lineWidth = 0;
					newLine = 0;
				}
			} else {
				// The word that did not fit is not consumed: pos stays put, so the next pass tries
				// it again on an empty line.
				if ( line.length() != 0 ) {
					vector.addElement( line );
				}
				if ( newLine != 0 ) {
					newLine = 0;
				}
				// For a word that is too wide, characters from pos are taken until the width goes
				// over maxWidth or a line break is reached. They become a line of their own, and
				// the rest of the word is handled on the next pass.
				if ( wordWidth > maxWidth ) {
					// a word wider than the line is cut at the last character that fits
					String chunk = new String();
					rest = new String();
					while ( ( charsWidth += font.charWidth( source.charAt( pos ) ) ) <= maxWidth && source.charAt( pos ) != '\r' && source.charAt( pos ) != '\n' ) {
						chunk = chunk + source.charAt( pos );
						pos++;
					}
					vector.addElement( chunk );
				}
				line = new String();
				word = new String();
				lineWidth = 0;
				charsWidth = 0;
			}
		} while ( pos < length );
		// Whatever is left when the text ends becomes the last line, with image padding as above.
		if ( line.length() != 0 ) {
			if ( line.charAt( line.length() - 1 ) == '\r' ) {
				line = line.substring( 0, line.length() - 1 );
			}
			vector.addElement( line );
			if ( line.toLowerCase().trim().startsWith( this.tags[ 0 ] + "img" ) && line.toLowerCase().trim().endsWith( this.tags[ 1 ] ) ) {
				imageIndex = Integer.parseInt( line.substring( line.indexOf( ' ' ) + 1, line.length() - 1 ).trim() );
				padLines = this.images[ imageIndex ].getHeight() / ( Ui.lineHeight + this.lineGap ) + 1;
				for ( pad = 0; pad < padLines; pad++ ) {
					vector.addElement( "" );
				}
			}
		}
		vector.addElement( "" );
		System.gc();
		return vector;
	}

	/**
	 * Finds the open tag starting with tagName, removes it and returns it with its bracket. For
	 * example, "color" returns "color=ff0000]", so a closing tag gets back the opening value. The
	 * last match wins because found is overwritten on each match.
	 */
	private String popOpenTag( String tagName ) {
		int i = 0;
		int found = -1;
		while ( i < this.openTags.size() ) {
			if ( ( (String) this.openTags.elementAt( i ) ).startsWith( tagName ) ) {
				found = i;
			}
			i++;
		}
		if ( found != -1 ) {
			String tag = (String) this.openTags.elementAt( found );
			this.openTags.removeElementAt( found );
			return tag; // element found and removed
		}
		return tagName + this.tags[ 1 ]; // no matching open tag, fall back to the tag name with a closing bracket
	}

	/**
	 * Image, url and mus tags are content rather than style, so wrapping and markup repair step
	 * over them.
	 */
	private static boolean isMediaTag( String tagString ) {
		if ( !tagString.startsWith( "img" ) && !tagString.equals( "url" ) && !tagString.equals( "mus" ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Wraps the line in every tag that stays open across it, so each line carries its own styles
	 * and ends with them closed. The count subtracts the tags opened on this line, which were
	 * pushed last. Example: with "b]" open, "text" becomes "[b]text[/b]".
	 */
	private void reopenTags( int tagIndex, int lastSearchLine ) {
		if ( !this.openTags.isEmpty() ) {
			int count = this.openTags.size() - lastSearchLine;
			for ( int i = 0; i < count; i++ ) {
				this.lines[ tagIndex ] = this.tags[ 0 ] + (String) this.openTags.elementAt( i ) + this.lines[ tagIndex ];
				this.lines[ tagIndex ] = this.lines[ tagIndex ] + this.tags[ 0 ] + this.tags[ 2 ] + (String) this.openTags.elementAt( i );
			}
		}
	}

	/**
	 * For tags closed on this line, inserts a closing marker at each recorded closing position and
	 * then prepends the opening tag, so a style opened on an earlier line is restored at the start
	 * of this one. shift adds the length of the markers already inserted, because the positions
	 * were recorded on the unchanged line: positions 5 and 12, with "[/b]" inserted first, make
	 * the second position 16.
	 */
	private void insertTagMarkers( Vector tagsToCheck,
			Vector closingTagPositions, int tagIndex, int lastSearchLine ) {
		if ( !tagsToCheck.isEmpty() && !closingTagPositions.isEmpty() ) {
			int count = tagsToCheck.size() - lastSearchLine;
			int pos = 0;
			int shift = 0;
			for ( int i = 0; i < count; i++ ) {
				shift += ( i != 0 ) ? ( this.tags[ 0 ] + this.tags[ 2 ] + (String) tagsToCheck.elementAt( i - 1 ) ).length() : 0;
				pos = Integer.parseInt( (String) closingTagPositions.elementAt( i ) ) + shift;
				// A position of zero puts the marker at the end of the line instead.
				this.lines[ tagIndex ] = ( ( pos != 0 ) ? this.lines[ tagIndex ].substring( 0, pos ) : this.lines[ tagIndex ] ) + this.tags[ 0 ] + this.tags[ 2 ] + (String) tagsToCheck.elementAt( i ) + ( ( pos != 0 ) ? this.lines[ tagIndex ].substring( pos, this.lines[ tagIndex ].length() ) : new String() );
			}
			for ( int i = 0; i < count; i++ ) {
				this.lines[ tagIndex ] = this.tags[ 0 ] + (String) tagsToCheck.elementAt( i ) + this.lines[ tagIndex ];
			}
		}
	}

	/**
	 * Walks the wrapped lines in order, using openTags as a stack of unclosed style tags. On each
	 * line, opening tags are pushed, and closing tags pop their match and record their position.
	 * The line is then patched by insertTagMarkers for the closings and by reopenTags for the tags
	 * still open. This lets drawText start at any line with the right styles; openedCount counts
	 * per line and is passed to both helpers.
	 */
	private void parseMarkup() {
		this.openTags = new Vector();
		Vector positions = new Vector();
		Vector closedTags = new Vector();
		int tagStart = 0;
		int openedCount = 0;
		int hasClosing = 0;
		String closedTag = new String();
		for ( int lineIdx = 0; lineIdx < this.lines.length; lineIdx++ ) {
			if ( this.lines[ lineIdx ].indexOf( this.tags[ 0 ] ) != -1 ) {
				tagStart = this.lines[ lineIdx ].indexOf( this.tags[ 0 ] );
				do {
					String tag = this.lines[ lineIdx ].substring( tagStart + 1, this.lines[ lineIdx ].indexOf( this.tags[ 1 ], tagStart ) ).toLowerCase().trim();
					if ( isMediaTag( tag ) ) {
						tagStart = this.lines[ lineIdx ].indexOf( this.tags[ 0 ], tagStart + 1 );
					} else {
						if ( tag.startsWith( this.tags[ 2 ] ) ) {
							hasClosing = 1;
							String name = tag.substring( 1, tag.length() );
							positions.addElement( Integer.toString( tagStart ) );
							closedTag = popOpenTag( name );
							closedTags.addElement( closedTag );
						} else {
							openedCount++;
							this.openTags.addElement( tag + this.tags[ 1 ] );
						}
						tagStart = this.lines[ lineIdx ].indexOf( this.tags[ 0 ], tagStart + 1 );
					}
				} while ( tagStart != -1 );
			}
			if ( hasClosing != 0 ) {
				insertTagMarkers( closedTags, positions, lineIdx, openedCount );
				hasClosing = 0;
				positions.removeAllElements();
				closedTags.removeAllElements();
			}
			reopenTags( lineIdx, openedCount );
			if ( openedCount != 0 ) {
				openedCount = 0;
			}
		}
		this.openTags.removeAllElements();
		positions.removeAllElements();
		closedTags.removeAllElements();
		// The stack is needed only while parsing and is released afterwards.
		this.openTags = null;
		System.gc();
	}

	/**
	 * Each tag toggles only its own style bit and keeps the other two, so bold on italic text gives
	 * bold italic. The result is always the small system font, whatever the incoming font.
	 */
	private Font applyFontTag( String tag, boolean closing, Font font ) {
		if ( tag.equals( this.tags[ 4 ] ) ) {
			int kept = ( font.isUnderlined() ? Font.STYLE_UNDERLINED : 0 ) | ( font.isItalic() ? Font.STYLE_ITALIC : 0 );
			int style;
			if ( closing ) {
				style = kept;
			} else {
				style = kept | Font.STYLE_BOLD;
			}
			font = Font.getFont( Font.FACE_SYSTEM, style, Font.SIZE_SMALL );
		} else if ( tag.equals( this.tags[ 5 ] ) ) {
			int kept = ( font.isUnderlined() ? Font.STYLE_UNDERLINED : 0 ) | ( font.isBold() ? Font.STYLE_BOLD : 0 );
			int style;
			if ( closing ) {
				style = kept;
			} else {
				style = kept | Font.STYLE_ITALIC;
			}
			font = Font.getFont( Font.FACE_SYSTEM, style, Font.SIZE_SMALL );
		} else if ( tag.equals( this.tags[ 6 ] ) ) {
			int kept = ( font.isBold() ? Font.STYLE_BOLD : 0 ) | ( font.isItalic() ? Font.STYLE_ITALIC : 0 );
			int style;
			if ( closing ) {
				style = kept;
			} else {
				style = kept | Font.STYLE_UNDERLINED;
			}
			font = Font.getFont( Font.FACE_SYSTEM, style, Font.SIZE_SMALL );
		}
		// Any other tag name returns the incoming font unchanged.
		return font;
	}

	/**
	 * Removes every run from an opening bracket to the first closing bracket and leaves the text
	 * that is drawn, such as "Hi" from "[b]Hi[/b]"; aligned rows are measured with it.
	 */
	private String stripTags( String text ) {
		int tagStart = 0;
		String head;
		while ( ( tagStart = text.indexOf( this.tags[ 0 ] ) ) != -1 ) {
			head = ( tagStart == 0 ) ? "" : text.substring( 0, tagStart );
			text = head.concat( text.substring( text.indexOf( this.tags[ 1 ] ) + 1, text.length() ) );
		}
		return text;
	}

	public final void startThread() {
		// running is set before the thread starts, so the loop's first check does not end it.
		this.running = true;
		new Thread( this ).start();
	}

	/**
	 * Polls about once a millisecond until running is cleared, then returns; any exception also
	 * ends the thread. Each pass applies the held key, advances auto-scroll, handles the prompt
	 * and links requests, and repaints.
	 */
	public final void run() {
		try {
			while ( true ) {
				if ( !this.running ) {
					return;
				}
				// In portrait, UP/DOWN step by palette[13] and LEFT/RIGHT page by the viewport height; landscape swaps
				// these roles for the rotated screen. While auto-scrolling, the step keys change
				// the speed once instead of scrolling, and clearing keyAction limits that to one
				// step per press.
				switch ( this.keyAction ) {
					case UP:
						if ( !Ui.landscape ) {
							if ( this.autoScrolling ) {
								Ui.palette[ 14 ] = Ui.palette[ 14 ] <= 1 ? Ui.palette[ 14 ] : Ui.palette[ 14 ] - 1;
								this.keyAction = 0;
							} else {
								scrollUp( Ui.palette[ 13 ] );
							}
						} else {
							scrollUp( this.height );
							// The pause slows paging while the key is held.
							Thread.sleep( 90 );
						}
						this.lastScrollTime = (int) System.currentTimeMillis();
						break;
					case LEFT:
						if ( !Ui.landscape ) {
							scrollUp( this.height );
							Thread.sleep( 90 );
						} else if ( this.autoScrolling ) {
							Ui.palette[ 14 ] = Ui.palette[ 14 ] > 4 ? Ui.palette[ 14 ] : Ui.palette[ 14 ] + 1;
							this.keyAction = 0;
						} else {
							scrollDown( Ui.palette[ 13 ] );
						}
						this.lastScrollTime = (int) System.currentTimeMillis();
						break;
					case RIGHT:
						if ( Ui.landscape ) {
							if ( this.autoScrolling ) {
								Ui.palette[ 14 ] = Ui.palette[ 14 ] <= 1 ? Ui.palette[ 14 ] : Ui.palette[ 14 ] - 1;
								this.keyAction = 0;
							} else {
								scrollUp( Ui.palette[ 13 ] );
							}
						} else {
							scrollDown( this.height );
							Thread.sleep( 90 );
						}
						this.lastScrollTime = (int) System.currentTimeMillis();
						break;
					case DOWN:
						if ( Ui.landscape ) {
							scrollDown( this.height );
							Thread.sleep( 90 );
						} else if ( this.autoScrolling ) {
							Ui.palette[ 14 ] = Ui.palette[ 14 ] > 4 ? Ui.palette[ 14 ] : Ui.palette[ 14 ] + 1;
							this.keyAction = 0;
						} else {
							scrollDown( Ui.palette[ 13 ] );
						}
						this.lastScrollTime = (int) System.currentTimeMillis();
						break;
					case FIRE:
						this.autoScrolling = !this.autoScrolling;
						this.keyAction = 0;
						break;
				}
				// Auto-scroll moves palette[14] pixels per pass and stops at the end, where the
				// bottom edge equals contentHeight; it pauses while the links list is open.
				if ( this.autoScrolling ) {
					if ( getScrollPosition() != this.contentHeight ) {
						if ( !PageNavigator.isLinksShown() ) {
							scrollDown( Ui.palette[ 14 ] );
						}
					} else {
						this.autoScrolling = false;
					}
					// With the timer locked, the progress bar stays visible during auto-scroll.
					if ( this.timerLocked ) {
						this.lastScrollTime = (int) System.currentTimeMillis();
					}
				}
				if ( this.promptRequested ) {
					boolean enable = this.autoScrolling;
					// The question depends on whether auto-scroll is on. This thread blocks until
					// the prompt returns a choice other than 0; choice 1 flips the setting and any
					// other choice keeps it.
					PromptCanvas prompt = new PromptCanvas( enable ? "Отключить автоскролл?" : "Включить автоскролл?", true );
					NDGE.display.setCurrent( prompt );
					while ( prompt.getChoice() == 0 ) {
						Thread.sleep( 1 );
					}
					if ( prompt.getChoice() == 1 ) {
						enable = !enable;
					}
					NDGE.display.setCurrent( this );
					System.gc();
					this.autoScrolling = enable;
					this.promptRequested = false;
				}
				if ( this.linksRequested ) {
					// Blocks until the links list closes, then clears the request.
					PageNavigator.showLinks( this.markers );
					while ( PageNavigator.isLinksShown() ) {
						Thread.sleep( 10 );
					}
					this.linksRequested = false;
				}
				// Skips the repaint once the page has been left.
				if ( this.running ) {
					refresh();
				}
				Thread.sleep( 1 );
			}
		} catch ( Exception exception ) {
			return;
		}
	}
}
