/*
 * Stand-in for AndEngine (not served by any registry): places atlas sources by binary space
 * partitioning (the "black pawn" lightmap packing): largest first, each into the first free node that
 * fits, splitting the node's rest into two. Keeps a border inside the atlas edge, a spacing between
 * sources and a padding around each. A source that fits nowhere fails the build.
 */
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public class BlackPawnTextureAtlasBuilder<S extends ITextureAtlasSource, T extends ITexture> implements ITextureAtlasBuilder<S, T> {

	private final int mTextureAtlasBorderSpacing;
	private final int mTextureAtlasSourceSpacing;
	private final int mTextureAtlasSourcePadding;

	public BlackPawnTextureAtlasBuilder(final int pTextureAtlasBorderSpacing, final int pTextureAtlasSourceSpacing,
			final int pTextureAtlasSourcePadding) {
		this.mTextureAtlasBorderSpacing = pTextureAtlasBorderSpacing;
		this.mTextureAtlasSourceSpacing = pTextureAtlasSourceSpacing;
		this.mTextureAtlasSourcePadding = pTextureAtlasSourcePadding;
	}

	@Override
	public void build(final T pTextureAtlas, final List<S> pTextureAtlasSources) throws TextureAtlasBuilderException {
		final List<S> sources = new ArrayList<S>(pTextureAtlasSources);
		Collections.sort(sources, new Comparator<S>() {
			@Override
			public int compare(final S pA, final S pB) {
				return Math.max(pB.getTextureWidth(), pB.getTextureHeight()) - Math.max(pA.getTextureWidth(), pA.getTextureHeight());
			}
		});

		final int border = this.mTextureAtlasBorderSpacing;
		final int spacing = this.mTextureAtlasSourceSpacing;
		final int padding = this.mTextureAtlasSourcePadding;
		final Node root = new Node(border, border, pTextureAtlas.getWidth() - 2 * border + spacing,
				pTextureAtlas.getHeight() - 2 * border + spacing);
		for (final S source : sources) {
			final Node node = root.insert(source.getTextureWidth() + 2 * padding + spacing, source.getTextureHeight() + 2 * padding + spacing);
			if (node == null) {
				throw new TextureAtlasBuilderException("Could not place " + source + " in the " + pTextureAtlas.getWidth() + "x"
						+ pTextureAtlas.getHeight() + " atlas");
			}
			source.setTextureX(node.mX + padding);
			source.setTextureY(node.mY + padding);
		}
	}

	private static class Node {
		final int mX;
		final int mY;
		final int mWidth;
		final int mHeight;
		Node mFirst;
		Node mSecond;
		boolean mTaken = false;

		Node(final int pX, final int pY, final int pWidth, final int pHeight) {
			this.mX = pX;
			this.mY = pY;
			this.mWidth = pWidth;
			this.mHeight = pHeight;
		}

		Node insert(final int pWidth, final int pHeight) {
			if (this.mFirst != null) {
				final Node node = this.mFirst.insert(pWidth, pHeight);
				return (node != null) ? node : this.mSecond.insert(pWidth, pHeight);
			}
			if (this.mTaken || pWidth > this.mWidth || pHeight > this.mHeight) {
				return null;
			}
			if (pWidth == this.mWidth && pHeight == this.mHeight) {
				this.mTaken = true;
				return this;
			}
			// Split along the side with more room left, so the piece that takes the source is as
			// large as the source on that side.
			if (this.mWidth - pWidth > this.mHeight - pHeight) {
				this.mFirst = new Node(this.mX, this.mY, pWidth, this.mHeight);
				this.mSecond = new Node(this.mX + pWidth, this.mY, this.mWidth - pWidth, this.mHeight);
			} else {
				this.mFirst = new Node(this.mX, this.mY, this.mWidth, pHeight);
				this.mSecond = new Node(this.mX, this.mY + pHeight, this.mWidth, this.mHeight - pHeight);
			}
			return this.mFirst.insert(pWidth, pHeight);
		}
	}
}
