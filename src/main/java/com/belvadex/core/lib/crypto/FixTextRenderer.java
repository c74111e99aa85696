package com.belvadex.core.lib.crypto;

import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.renderer.IRenderer;
import com.itextpdf.layout.renderer.TextRenderer;

class FixTextRenderer extends TextRenderer {

	public FixTextRenderer(Text textElement) {
		super(textElement);
	}

	@Override
	public IRenderer getNextRenderer() {
		return new FixTextRenderer((Text) getModelElement());
	}

	// Override the trimFirst method to prevent trimming of leading whitespace
	@Override
	public void trimFirst() {
		// Do nothing
	}
}
