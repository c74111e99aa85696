/*
 * Custom iText cell renderer that draws a paragraph into its own form XObject instead of the
 * normal cell flow, shrinking the font until the text fits. draw picks the XObject rectangle from
 * the constructor geometry by comparing width with height and applies the IdazkiPdfFont style,
 * font and colour. It then sizes the text by binary search against a trial layout and stamps the
 * XObject at the bottom-left of the cell's occupied area.
 */
package com.belvadex.core.lib.crypto;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;
import com.itextpdf.layout.renderer.CellRenderer;
import com.itextpdf.layout.renderer.DrawContext;
import com.itextpdf.layout.renderer.IRenderer;
import com.itextpdf.signatures.PdfSigner;
import com.belvadex.core.lib.PdfTextStyleProperties;
import com.belvadex.core.lib.model.IdazkiPdfFont;

/**
 * This Class contains the Custom Renderer for i-text lib to be used.
 * 
 */

class FixContentCellRenderer extends CellRenderer {
	private IdazkiPdfFont idazkiPdfFont;
	private PdfSigner signer;
	private Paragraph content;
	private float llx;
	private float lly;
	private float width;
	private float height;

	/**
	 * Creates a Cell renderer with fixed grow of the Text. <br>
	 */
	public FixContentCellRenderer(PdfSigner signer, Cell modelElement, Paragraph content, float llx, float lly,
			float width, float height, IdazkiPdfFont idazkiPdfFont) {
		super(modelElement);
		this.idazkiPdfFont = idazkiPdfFont;
		this.content = content;
		this.signer = signer;
		this.llx = llx;
		this.lly = lly;
		this.width = width;
		this.height = height;

	}

	/**
	 * Returning a copy with the same arguments keeps the custom drawing on every renderer iText
	 * creates for this cell.
	 */
	@Override
	public IRenderer getNextRenderer() {
		return new FixContentCellRenderer(signer, (Cell) modelElement, content, llx, lly, width, height, idazkiPdfFont);
	}

	/**
	 * super.draw is never called, so only the XObject is painted here.
	 */
	@Override
	public void draw(DrawContext drawContext) {

		if (width < height) {
			// Tall case: the rectangle is width - llx - 2 by height / 2 - lly + 2, so width 100,
			// height 200, llx 10 and lly 20 give 88 by 82.
			Rectangle rectangle = new Rectangle(width - llx - 2f, height / 2 - lly + 2f);
			// Crear un nuevo canvas para el contenido
			PdfFormXObject xObject = new PdfFormXObject(rectangle);
			Canvas canvas = new Canvas(new PdfCanvas(xObject, drawContext.getDocument()), rectangle);

			setFontStyle(idazkiPdfFont.getStyle());
			content.setFont(idazkiPdfFont.getFont());
			content.setFontColor(idazkiPdfFont.getColor());
			setFontSize(rectangle, canvas);

			// Add the cell's content
			canvas.add(content);
			canvas.close();
			drawContext.getCanvas().addXObjectAt(xObject, occupiedArea.getBBox().getLeft(),
					occupiedArea.getBBox().getBottom());
		} else if (width > height) {

			// The wide case uses the occupied box instead, with origin (llx + box width, lly). A
			// 150 by 40 box with llx 10 and lly 5 gives origin (160, 5) and size 140 by 42.
			float rwidth = occupiedArea.getBBox().getWidth();
			float rheight = occupiedArea.getBBox().getHeight();

			Rectangle rectangle = new Rectangle(llx + rwidth, lly, rwidth - 10, rheight + 2f);
			// Crear un nuevo canvas para el contenido
			PdfFormXObject xObject = new PdfFormXObject(rectangle);
			Canvas canvas = new Canvas(new PdfCanvas(xObject, drawContext.getDocument()), rectangle);

			setFontStyle(idazkiPdfFont.getStyle());
			content.setFont(idazkiPdfFont.getFont());
			content.setFontColor(idazkiPdfFont.getColor());
			setFontSize(rectangle, canvas);

			// Add the cell's content
			canvas.add(content);
			canvas.close();
			drawContext.getCanvas().addXObjectAt(xObject, occupiedArea.getBBox().getLeft(),
					occupiedArea.getBBox().getBottom());
		} else {

			float rheight = occupiedArea.getBBox().getHeight();

			// Square case: the rectangle is width / 2 - llx + 10 wide and box height - 2 tall, so
			// width 100, llx 10 and a 50-high box give 50 by 48.
			Rectangle rectangle = new Rectangle(width / 2 - llx + 10f, rheight - 2f);
			// Crear un nuevo canvas para el contenido
			PdfFormXObject xObject = new PdfFormXObject(rectangle);
			Canvas canvas = new Canvas(new PdfCanvas(xObject, drawContext.getDocument()), rectangle);

			setFontStyle(idazkiPdfFont.getStyle());
			content.setFont(idazkiPdfFont.getFont());
			content.setFontColor(idazkiPdfFont.getColor());
			setFontSize(rectangle, canvas);

			// Add the cell's content
			canvas.add(content);
			canvas.close();
			drawContext.getCanvas().addXObjectAt(xObject, occupiedArea.getBBox().getLeft(),
					occupiedArea.getBBox().getBottom());
		}
	}

	private void setFontSize(Rectangle rectangle, Canvas canvas) {
		// Searches between 1 and 14 points until the bounds are within 0.1, which takes 8 halvings
		// of the 13-point gap. If no size fits, the lower bound of 1 is kept.
		float fontSizeL = 1f, fontSizeR = 14f;

		// Binary search for the largest font size whose layout fits fully in the rectangle
		while (Math.abs(fontSizeL - fontSizeR) > 0.1) {

			float curFontSize = (fontSizeL + fontSizeR) / 2;

			content.setFontSize(curFontSize);

			// Each trial lays out a fresh renderer tree under the canvas renderer, on the
			// signature page, so the check measures the font size just set.
			IRenderer renderer = content.createRendererSubTree().setParent(canvas.getRenderer());
			LayoutContext context = new LayoutContext(
					new LayoutArea(signer.getSignatureAppearance().getPageNumber(), rectangle));

			if (renderer.layout(context).getStatus() == LayoutResult.FULL) {
				fontSizeL = curFontSize;
			} else {
				fontSizeR = curFontSize;
			}
		}
		// The last size tried may not fit; keep the largest one that did
		content.setFontSize(fontSizeL);
	}

	private void setFontStyle(PdfTextStyleProperties style) {
		// Only BOLD and ITALIC change the paragraph; any other style leaves it as it is.
		switch (idazkiPdfFont.getStyle()) {
		case BOLD:
			content.setBold();
			break;
		case ITALIC:
			content.setItalic();
			break;
		default:
			break;
		}

	}

}
