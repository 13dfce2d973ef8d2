/*
 * Stand-in for AndEngine (not served by any registry): an entity showing a string in a font. It holds
 * the text (getText), sized by the font's measure of it. Like the engine's text buffers, it takes at
 * most the number of characters it was made for (by default the length of its first text); a longer
 * setText throws. setText may come from any thread.
 */
package org.andengine.entity.text;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends RectangularShape {

	private final Font mFont;
	private final int mCharactersMaximum;
	private final TextOptions mTextOptions;
	private volatile CharSequence mText;

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final int pCharactersMaximum,
			final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, pCharactersMaximum, (TextOptions) null);
	}

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final TextOptions pTextOptions,
			final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, pText.length(), pTextOptions);
	}

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText,
			final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, pText.length(), (TextOptions) null);
	}

	private Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final int pCharactersMaximum,
			final TextOptions pTextOptions) {
		super(pX, pY, 0, 0);
		this.mFont = pFont;
		this.mCharactersMaximum = pCharactersMaximum;
		this.mTextOptions = pTextOptions;
		this.setText(pText);
	}

	public CharSequence getText() {
		return this.mText;
	}

	public void setText(final CharSequence pText) {
		if (pText.length() > this.mCharactersMaximum) {
			throw new IllegalArgumentException("Text \"" + pText + "\" is longer than the " + this.mCharactersMaximum + " characters this Text was made for");
		}
		this.mText = pText;
		this.setSize(this.mFont.measureText(pText), this.mFont.getLineHeight());
	}

	public Font getFont() {
		return this.mFont;
	}

	public TextOptions getTextOptions() {
		return this.mTextOptions;
	}
}
