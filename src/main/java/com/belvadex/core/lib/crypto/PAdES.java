/*
 * Signs PDF documents as PAdES and reads back the signer certificates of signatures already in a
 * PDF, building on the AdES base class that supplies the signing certificate, key and provider.
 * signPades reads placement, text, image and font settings, stores reason, location, contact and
 * the signing date in fields, and opens a PdfSigner in append mode, first converting the input
 * when it declares PDF/A conformance. It then builds the visible appearance: image and text laid
 * out in a table on layer 2, or text alone, after resolving ${...} placeholders from the
 * certificate and the stored fields. Last, it calls signDetached, with an optional timestamp
 * client and an optional signature policy. The instance fields carry per-call state that signPades
 * must set before the placeholder and layout helpers read it.
 */
package com.belvadex.core.lib.crypto;

import com.itextpdf.commons.utils.Base64;
import com.itextpdf.forms.form.element.SignatureFieldAppearance;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.IElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;
import com.itextpdf.signatures.SignaturePolicyInfo;
import com.itextpdf.signatures.SignatureUtil;
import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.PdfTextStyleProperties;
import com.belvadex.core.lib.PdfTextTypeProperties;
import com.belvadex.core.lib.PdfTrueTypeProperties;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.crypto.pdfa.PdfA;
import com.belvadex.core.lib.model.IdazkiPdfFont;
import com.belvadex.core.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase para firma de PDF
 */
public class PAdES extends AdES {

  /**
   * Background image for the current call, set by signPades through getImage; null means no
   * background is drawn.
   */
  private ImageData imageBackground;
  private ImageData imageForeground;
  /**
   * Font settings built by signPades when signature text is given; the layout helpers read its
   * font, color and size.
   */
  private IdazkiPdfFont idazkiPdfFont;
  private String reason;
  private String location;
  private String contact;
  /**
   * Signing time captured once per signPades call; it is used both as the signature date and for
   * the date placeholder, so the two agree.
   */
  private Calendar date;
  /**
   * Starts empty. A non-empty input config merges its entries in with putAll, so keys persist
   * across calls on the same instance. An empty config replaces the whole map with the one from
   * Parameter.obtainTextMapNames().
   */
  Map<String, String> textFontParametersMap = new HashMap<>();
  Map<String, String> textDateParametersMap = new HashMap<>();

  /**
   * Verifies every signature in the PDF and collects each signing certificate, with null for the
   * other CertKey arguments. The first signature that fails the integrity and authenticity check
   * aborts with an exception that names its field. A PDF without signatures yields an empty
   * result.
   */
  public ObjectSignatureInformation getSignatureInfo(byte[] data) throws Exception {

    ObjectSignatureInformation objectSignatureInformation = new ObjectSignatureInformation();

    PdfReader pdfReader = new PdfReader(new ByteArrayInputStream(data));
    PdfDocument pdfDocument = new PdfDocument(pdfReader);
    try {
      SignatureUtil signatureUtil = new SignatureUtil(pdfDocument);
      List<String> signatureNameList = signatureUtil.getSignatureNames();

      for (String name : signatureNameList) {

        PdfPKCS7 pdfPKCS7 = signatureUtil.readSignatureData(name);

        if (pdfPKCS7.verifySignatureIntegrityAndAuthenticity()) {
          X509Certificate x509Certificate = pdfPKCS7.getSigningCertificate();
          objectSignatureInformation.add(new CertKey(x509Certificate, null, null));

        } else {
          throw new Exception("La firma del PDF ha dado error en la verificacion de la integridad: " + name);
        }
      }
    } finally {
      // Cerramos para liberar recursos
      pdfDocument.close();
    }

    return objectSignatureInformation;
  }

  private ImageData getImage(String imageStr, String imageBytesStr) throws Exception {
    if (imageStr != null && imageStr.length() > 0) {
      if (!imageStr.startsWith("http://") && !imageStr.startsWith("https://")) {
        return ImageDataFactory.create(imageStr);
      } else {
        byte[] data = Utils.getHttp(imageStr);
        return ImageDataFactory.create(data);
      }
    } else if (imageBytesStr != null && imageBytesStr.length() > 0) {
      byte[] data = Base64.decode(imageBytesStr);
      return ImageDataFactory.create(data);
    } else {
      return null;
    }
  }

  private void setImageBackground(PdfSignatureAppearance pdfSignatureAppearance) {
    if (imageBackground != null) {
      pdfSignatureAppearance.setImage(imageBackground);
      // A scale of zero makes the background image fill the whole signature rectangle rather than
      // keep its proportions.
      pdfSignatureAppearance.setImageScale(0f);
    }
  }

  /**
   * Used only when there is no signature text. The graphic goes beside a description, and
   * signPades then sets that description to an empty string.
   */
  private void setImageForeground(PdfSignatureAppearance pdfSignatureAppearance) {
    if (imageForeground != null) {
      pdfSignatureAppearance.setSignatureGraphic(imageForeground);
      pdfSignatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
    }
  }

  /**
   * Returns the signed PDF bytes. The trailing steps must come in order: configuration, signer
   * creation, appearance, signature metadata, key selection, then signDetached, which consumes the
   * signer. sigtype selects the CMS or CAdES container, and timestamped adds a TSA client.
   */
  public byte[] signPades(byte[] docToSign, Map<String, String> inputConfig, boolean timestamped,
      PdfSigner.CryptoStandard sigtype) throws Exception {

    // Datos de configuracion PDF
    float llx = Float.parseFloat(Parameter.getValue("pdf-signature-llx", inputConfig));
    // Coordinates in PDF user units: llx/lly is the lower-left corner and urx/ury the upper-right
    // one. A value that isn't numeric makes parsing throw before any PDF is opened.
    float lly = Float.parseFloat(Parameter.getValue("pdf-signature-lly", inputConfig));
    float urx = Float.parseFloat(Parameter.getValue("pdf-signature-urx", inputConfig));
    float ury = Float.parseFloat(Parameter.getValue("pdf-signature-ury", inputConfig));
    // Zero or negative values count back from the last page; see the adjustment below.
    int page = Integer.parseInt(Parameter.getValue("pdf-signature-page", inputConfig));
    String reason = Parameter.getValue("pdf-signature-reason", inputConfig);
    String location = Parameter.getValue("pdf-signature-location", inputConfig);
    String contact = Parameter.getValue("pdf-signature-contact", inputConfig);
    String imageBackgroundStr = Parameter.getValue("pdf-signature-image", inputConfig);
    String imageForegroundStr = Parameter.getValue("pdf-signature-image-foreground", inputConfig);
    String imageBackgroundBytesStr = Parameter.getValue("pdf-signature-image-bytes", inputConfig);
    String imageForegroundBytesStr = Parameter.getValue("pdf-signature-image-foreground-bytes", inputConfig);
    String text = Parameter.getValue("pdf-signature-text", inputConfig);

    // These two come from the global parameters, not from inputConfig, so a request can't override
    // the hash algorithm or the reserved signature size.
    String idazkiParamHashAlgorithm = Parameter.getValue("signature-hashalgo");
    String estimatedSignatureSize = Parameter.getValue("estimated-signature-size");

    // Kept in fields because obtainTypeEquivalence reads them when it substitutes the contact,
    // location and reason placeholders.
    this.reason = reason;
    this.location = location;
    this.contact = contact;

    byte[] output = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    Map<String, Map<String, String>> mapMaps = Parameter.obtainTextMapNames();
    if (inputConfig == null || inputConfig.isEmpty()) {
      textFontParametersMap = mapMaps.get("font");
      textDateParametersMap = mapMaps.get("date");

    } else {
      Map<String, Map<String, String>> mapInputConfigMaps = Parameter.obtainTextMapNames(inputConfig);
      textFontParametersMap.putAll(mapInputConfigMaps.get("font"));
      textDateParametersMap.putAll(mapInputConfigMaps.get("date"));
    }

    Calendar date = Calendar.getInstance();
    this.date = date;

    // Extraemos originalDocument from byte array para poder consultar caracteristicas
    PdfReader pdfReader = new PdfReader(new ByteArrayInputStream(docToSign));
    // This reader serves only to query PDF/A conformance and is closed right after; the signer
    // works on its own fresh reader.
    PdfDocument pdfDocument = new PdfDocument(pdfReader);

    PdfSigner signer = null;

    // A PDF/A input is first passed through PdfA.ensurePdfA, and the signer is then built on that
    // converted output instead of the original bytes.
    if (pdfReader.getPdfAConformanceLevel() != null) {

      // convert to a sanitized PDF/A
      ByteArrayOutputStream docToSignSanitizied = PdfA.ensurePdfA(docToSign);

      // Ha sido convertido a PDF-A, por tanto debemos reiniciar el signer usando ese nuevo PDF
      signer = new PdfSigner(
          new PdfReader(new ByteArrayInputStream(docToSignSanitizied.toByteArray())),
          byteArrayOutputStream,
          new StampingProperties().useAppendMode());
    } else {
      // Append mode writes the signature as an incremental update, so earlier revisions and any
      // existing signatures stay byte-identical.
      signer = new PdfSigner(
          new PdfReader(new ByteArrayInputStream(docToSign)),
          byteArrayOutputStream,
          new StampingProperties().useAppendMode());
    }

    // Cerramos para liberar recursos
    pdfDocument.close();

    PdfSignatureAppearance pdfSignatureAppearance = signer.getSignatureAppearance();

    // The appearance is configured only when the rectangle has a positive width and height;
    // otherwise no page, rectangle, image or text is set.
    if (llx < urx && lly < ury) {
      if (page <= 0)
        page = signer.getDocument().getNumberOfPages() + page;

      // Rectangle takes x, y, width, height: llx=100, lly=50, urx=300, ury=120 gives a 200 by 70
      // box at 100,50.
      Rectangle signatureRect = new Rectangle(llx, lly, urx - llx, ury - lly);
      pdfSignatureAppearance.setPageRect(signatureRect);
      pdfSignatureAppearance.setPageNumber(page);

      imageBackground = getImage(imageBackgroundStr, imageBackgroundBytesStr);
      setImageBackground(pdfSignatureAppearance);

      imageForeground = getImage(imageForegroundStr, imageForegroundBytesStr);

      if (text != null && text.length() > 0) {
        // "~#~" marks line breaks in configured text: "Firmado~#~Bilbao" becomes two lines.
        String normalizedText = text.replace("~#~", "\n");
        // Placeholders are resolved after the line breaks are replaced, using the reason,
        // location, contact and date fields set above.
        normalizedText = replaceTextTypes(normalizedText);

        idazkiPdfFont = new IdazkiPdfFont();

        // With an empty font map no PdfFont is created, and the font object keeps whatever
        // defaults it was constructed with.
        if (!textFontParametersMap.isEmpty()) {

          if (textFontParametersMap.containsKey("pdf-signature-text-font-encoding")) {
            String encoding = textFontParametersMap.get("pdf-signature-text-font-encoding");
            idazkiPdfFont.setEncoding(encoding);
          }

          // RECUPERAMOS EL NOMBRE DE LA FUENTE QUE SE DESEA APLICAR
          if (textFontParametersMap.containsKey("pdf-signature-text-font-name")) {
            String fontName = textFontParametersMap.get("pdf-signature-text-font-name");
            idazkiPdfFont.setName(fontName);
          }

          // RECUPERAMOS EL TAMAÑO DE LA FUENTE QUE SE DESEA APLICAR
          if (textFontParametersMap.containsKey("pdf-signature-text-font-size")) {
            float fontSize = Float.parseFloat(textFontParametersMap.get("pdf-signature-text-font-size"));
            idazkiPdfFont.setSize(fontSize);
          }

          // RECUPERAMOS EL ESTILO DE LA FUENTE QUE SE DESEA APLICAR
          if (textFontParametersMap.containsKey("pdf-signature-text-font-style")) {
            String fontStyle = textFontParametersMap.get("pdf-signature-text-font-style");
            // The style is upper-cased and matched to an enum constant; an unknown style throws
            // IllegalArgumentException.
            idazkiPdfFont.setStyle(PdfTextStyleProperties.valueOf(fontStyle.toUpperCase()));
          }

          // RECUPERAMOS EL COLOR DE LA FUENTE QUE SE DESEA APLICAR
          if (textFontParametersMap.containsKey("pdf-signature-text-font-color")) {
            // Expects "r,g,b" with integers from 0 to 255, for example "0,0,128"; fewer than three
            // parts throws an index exception.
            String[] colores = textFontParametersMap.get("pdf-signature-text-font-color")
                .split(",");
            int red = Integer.parseInt(colores[0]);
            int green = Integer.parseInt(colores[1]);
            int blue = Integer.parseInt(colores[2]);
            Color fontColor = new DeviceRgb(red, green, blue);
            idazkiPdfFont.setColor(fontColor);
          }

          // The font file is chosen from the name and style. FORCE_EMBEDDED embeds the font
          // program, which PDF/A output requires.
          PdfFont pdfFont = PdfFontFactory.createFont(
              PdfTrueTypeProperties.getPath(idazkiPdfFont.getName(), idazkiPdfFont.getStyle()),
              idazkiPdfFont.getEncoding(),
              PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
          // Lo guardamos en el objeto
          idazkiPdfFont.setFont(pdfFont);

          pdfSignatureAppearance.setLayer2Font(pdfFont);

        }

        // The text is laid out in the appearance's own box, whose lower-left corner is 0,0
        if (imageForeground != null) {
          // The helpers get sizes relative to the appearance box: the 200 by 70 example takes the
          // wider-than-tall layout.
          setLayer2TextAndImage(signer, normalizedText, 0, 0, urx - llx, ury - lly, idazkiPdfFont);
        } else {
          setLayer2Text(signer, normalizedText, urx - llx, ury - lly, idazkiPdfFont);
        }

      } else {
        // Without text, only the foreground image is shown, and the description is blanked so no
        // default signer text appears.
        setImageForeground(pdfSignatureAppearance);
        pdfSignatureAppearance.setLayer2Text("");
      }
    }

    // Each of these is written into the signature dictionary only when non-empty.
    if (reason.length() > 0) {
      signer.setReason(reason);
    }

    if (location.length() > 0) {
      signer.setLocation(location);
    }

    if (contact.length() > 0) {
      signer.setContact(contact);
    }

    // The same Calendar instance feeds the date placeholder, so the visible date matches the
    // signing time.
    signer.setSignDate(date);

    ITSAClient client = null;
    // With a null client, signDetached embeds no timestamp token.
    if (timestamped) {
      client = new BelvadexTsaClient();
    }

    CertKey signingCert = getSigningCert();
    String alias = signingCert.alias;
    PrivateKey pk = signingCert.getPrivateKey();
    KeyStore ks = signingCert.getKeyStore(alias);
    // A key whose encoding is null cannot be exported, as happens with keys held by a token or
    // keystore provider.
    boolean opaque = (pk.getEncoded() == null);
    String alias_provider = getSigningCertProvider(alias);
    printSignatureInfo(pk, ks);

    IExternalSignature pks = null;
    // For the Apple provider with an exportable key, no provider is named and the default lookup
    // signs; otherwise the alias's own provider performs the signature.
    if ("Apple".equals(alias_provider) && !opaque)
      pks = new PrivateKeySignature(pk, idazkiParamHashAlgorithm, null);
    else
      pks = new PrivateKeySignature(pk, idazkiParamHashAlgorithm, alias_provider);

    IExternalDigest digest = new BouncyCastleDigest();

    // The chain passed to the signer starts with the signing certificate, followed by the
    // certificates from getCertificationChain.
    List<Certificate> certificateChainList = new ArrayList<Certificate>();

    certificateChainList.add(getSigningCert().getCertificate());
    certificateChainList.addAll(Arrays.asList(getSigningCert().getCertificationChain()));

    // Number of bytes reserved in the PDF for the signature container; parsing fails if the
    // parameter isn't an integer.
    int signatureSize = Integer.parseInt(estimatedSignatureSize);
    // When a policy is requested, all four policy parameters must be present; any null aborts
    // before signing.
    if (Parameter.isOn("ades-add-policy")) {
      String policyId = Parameter.getValue("pades-signature-policy-oid");
      String policyHash = Parameter.getValue("pades-signature-policy-hash");
      String policyHashAlgorithmID = Parameter.getValue("pades-signature-policy-hashalgo");
      String policyQualifierURL = Parameter.getValue("pades-signature-policy-qualifier-uri");

      if (policyId == null)
        throw new Exception("pades-signature-policy-oid is null");
      if (policyHash == null)
        throw new Exception("pades-signature-policy-hash is null");
      if (policyHashAlgorithmID == null)
        throw new Exception("pades-signature-policy-hashalgo is null");
      if (policyQualifierURL == null)
        throw new Exception("pades-signature-policy-qualifier-uri is null");

      SignaturePolicyInfo signaturePolicyInfo = new SignaturePolicyInfo(policyId, policyHash,
          policyHashAlgorithmID, policyQualifierURL);

      // signDetached writes the whole signed PDF to byteArrayOutputStream, and the signer cannot
      // be used again afterwards.
      signer.signDetached(
          digest, pks, certificateChainList.toArray(new Certificate[certificateChainList.size()]), null, null,
          client, signatureSize, sigtype, signaturePolicyInfo);
    } else {
      signer.signDetached(digest, pks, certificateChainList.toArray(new Certificate[certificateChainList.size()]),
          null, null, client, signatureSize, sigtype);
    }

    output = byteArrayOutputStream.toByteArray();
    byteArrayOutputStream.close();

    return output;
  }

  /**
   * Lays the text out in a one-column table as tall as the box, with a borderless bottom-aligned
   * cell, so short text sits at the bottom edge. The result becomes the content of the signature
   * field appearance, together with the configured font, color and size.
   */
  private void setLayer2Text(PdfSigner signer, String text, float width, float height, IdazkiPdfFont idazkiPdfFont) {

    Text textElement = new Text(text);
    // To know if surpasses font height to change rendered position of the text
    textElement.setNextRenderer(new FixTextRenderer(textElement));

    // A leading multiplier of 0.9 packs lines tighter than the font size: with a 10 pt font,
    // baselines are 9 pt apart.
    Paragraph pdfParagraph = new Paragraph(textElement).setFont(idazkiPdfFont.getFont()).setMultipliedLeading(0.9f);
    Tracer.trace("Signature text --> " + getText(pdfParagraph));

    float[] pointColumnWidths = { width };
    Table nestedTable = new Table(pointColumnWidths);

    nestedTable.setHeight(height);

    Cell nested = new Cell();
    nested.setBorder(Border.NO_BORDER);
    nested.setVerticalAlignment(VerticalAlignment.BOTTOM);

    nested.add(pdfParagraph);

    nestedTable.addCell(nested);

    Div div = new Div();
    div.add(nestedTable);

    PdfSignatureAppearance pdfSignatureAppearance = signer.getSignatureAppearance();
    SignatureFieldAppearance pdfSignatureFieldAppearance = pdfSignatureAppearance.getSignatureAppearance();

    // Font, color and size are also set on the field appearance itself, which the div content
    // inherits.
    pdfSignatureFieldAppearance.setContent(div).setFont(idazkiPdfFont.getFont()).setFontColor(idazkiPdfFont.getColor()).setFontSize(idazkiPdfFont.getSize());

    pdfSignatureAppearance.setSignatureAppearance(pdfSignatureFieldAppearance);

  }

  /**
   * Chooses one of three layouts from the box's aspect ratio and draws the table straight onto the
   * layer 2 form XObject through a Canvas. signPades passes llx and lly as 0, so in its calls the
   * offsets in the padding and image limits add nothing.
   */
  private void setLayer2TextAndImage(PdfSigner signer, String text, float llx, float lly, float width, float height,
      IdazkiPdfFont idazkiPdfFont) {

    float[] pointColumnWidths = null;

    Paragraph pdfParagraph = new Paragraph(text).setFont(idazkiPdfFont.getFont()).setMultipliedLeading(0.9f);
    Tracer.trace("Signature text --> " + getText(pdfParagraph));

    // Taller than wide: a single column, with the image above the text. Example: a 100 by 200 box
    // fits the image into 95 by 95.
    if (width < height) {
      pointColumnWidths = new float[] { width };
      Table nestedTable = new Table(pointColumnWidths);
      nestedTable.setHeight(height);
      nestedTable.setHorizontalAlignment(HorizontalAlignment.CENTER);

      Cell nested1 = new Cell();
      nested1.setBorder(Border.NO_BORDER);
      // Top padding equal to the offset sum; zero for the calls made from signPades.
      nested1.setPaddingTop(llx + lly);
      nested1.setVerticalAlignment(VerticalAlignment.MIDDLE);
      nested1.add(new Image(imageForeground).scaleToFit(width - 5 - llx, (height / 2) - 5 - lly));
      nestedTable.addCell(nested1);

      Cell nested2 = new Cell();
      nested2.setBorder(Border.NO_BORDER);
      nested2.setVerticalAlignment(VerticalAlignment.MIDDLE);
      // To know if surpasses cell height to change rendered position of the text
      nested2.setNextRenderer(new FixContentCellRenderer(signer, nested2, pdfParagraph, llx, lly, width, height, idazkiPdfFont));

      nested2.add(pdfParagraph);

      nestedTable.addCell(nested2);

      // Layer 2 is the content/drawing layer, layer 0 is for border drawing.
      PdfFormXObject layer2Form = signer.getSignatureAppearance().getLayer2();
      Canvas canvasLayout2 = new Canvas(layer2Form, signer.getDocument());
      canvasLayout2.add(nestedTable);
      // Closing the canvas completes the layout into the layer 2 form before signing.
      canvasLayout2.close();

    } else if (width > height) {
      pointColumnWidths = new float[] { width / 2, width / 2 };
      Table nestedTable = new Table(pointColumnWidths);
      nestedTable.setHeight(height);

      Cell nested1 = new Cell();
      nested1.setBorder(Border.NO_BORDER);
      nested1.setVerticalAlignment(VerticalAlignment.TOP);
      nested1.setHorizontalAlignment(HorizontalAlignment.RIGHT);
      nested1.add(new Image(imageForeground).setHorizontalAlignment(HorizontalAlignment.RIGHT).scaleToFit((width / 2) - 10, height - lly));
      nestedTable.addCell(nested1);

      Cell nested2 = new Cell();
      nested2.setBorder(Border.NO_BORDER);
      nested2.setVerticalAlignment(VerticalAlignment.TOP);
      nested2.setHorizontalAlignment(HorizontalAlignment.LEFT);
      // To know if surpasses cell height to change rendered position of the text
      nested2.setNextRenderer(new FixContentCellRenderer(signer, nested2, pdfParagraph, llx, lly, width, height, idazkiPdfFont));
      nested2.add(pdfParagraph);
      nestedTable.addCell(nested2);

      PdfFormXObject layer2Form = signer.getSignatureAppearance().getLayer2();
      Canvas canvasLayout2 = new Canvas(layer2Form, signer.getDocument());
      canvasLayout2.add(nestedTable);
      canvasLayout2.close();

    } else {
      pointColumnWidths = new float[] { width / 2, width / 2 };
      Table nestedTable = new Table(pointColumnWidths);
      nestedTable.setHeight(height);

      Cell nested1 = new Cell();
      nested1.setBorder(Border.NO_BORDER);
      nested1.setVerticalAlignment(VerticalAlignment.MIDDLE);
      nested1.setHorizontalAlignment(HorizontalAlignment.CENTER);
      nested1.add(new Image(imageForeground).setHorizontalAlignment(HorizontalAlignment.CENTER).scaleToFit((width / 2) - llx, height - lly));
      nestedTable.addCell(nested1);

      Cell nested2 = new Cell();
      nested2.setBorder(Border.NO_BORDER);
      nested2.setVerticalAlignment(VerticalAlignment.TOP);
      nested2.setHorizontalAlignment(HorizontalAlignment.LEFT);
      // To know if surpasses cell height to change rendered position of the text
      nested2.setNextRenderer(new FixContentCellRenderer(signer, nested2, pdfParagraph, llx, lly, width, height, idazkiPdfFont));

      nested2.add(pdfParagraph);

      nestedTable.addCell(nested2);

      PdfFormXObject layer2Form = signer.getSignatureAppearance().getLayer2();
      Canvas canvasLayout2 = new Canvas(layer2Form, signer.getDocument());
      canvasLayout2.add(nestedTable);
      canvasLayout2.close();
    }

  }

  /**
   * Joins only the direct Text children of the paragraph, for trace output; other element types
   * are skipped.
   */
  private String getText(Paragraph paragraph) {
    StringBuilder sb = new StringBuilder();
    for (IElement element : paragraph.getChildren()) {
      if (element instanceof Text)
        sb.append(((Text) element).getText());
    }
    return sb.toString();
  }

  /**
   * Finds each ${name} token, for example ${pdf-signature-name}, and lets obtainTypeEquivalence
   * replace every occurrence of that name. The matcher keeps scanning the original string, so
   * values that were already substituted are never rescanned for further placeholders.
   */
  private String replaceTextTypes(String text) {
    String pattern = "\\$\\{([^}]+)\\}";

    // crear un objeto Pattern con el patrón
    Pattern compiledPattern = Pattern.compile(pattern);
    // crear un objeto Matcher para buscar través del string
    Matcher matcher = compiledPattern.matcher(text);
    // buscar los tipos
    while (matcher.find()) {
      String nombreTipo = matcher.group(1);
      text = obtainTypeEquivalence(nombreTipo, text, pattern);
    }

    return text;
  }

  /**
   * Maps a placeholder name to an enum constant by turning hyphens into underscores and
   * upper-casing: "pdf-signature-name" becomes PDF_SIGNATURE_NAME. A name with no matching
   * constant makes valueOf throw. quoteReplacement keeps any "$" or "\" in the values from being
   * read as group references.
   */
  private String obtainTypeEquivalence(String nombreTipo, String text, String pattern) {
    // sustituir las expresiones encontradas por diferentes cadenas
    String typeNormalized = nombreTipo.replace("-", "_").toUpperCase();
    PdfTextTypeProperties typeNum = PdfTextTypeProperties.valueOf(typeNormalized);
    String name;
    String subject;
    String issuer;
    String serial;
    String fecha;

    switch (typeNum) {

      case PDF_SIGNATURE_SUBJECT:
        // The subject placeholder gives the full distinguished name, while the name placeholder
        // below gives only the certificate's common name.
        subject = getSigningCert().getCertificate().getSubjectDN().getName();
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(subject));
        break;

      case PDF_SIGNATURE_NAME:
        name = getSigningCert().getSubjectCN();
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(name));
        break;

      case PDF_SIGNATURE_ISSUER:
        issuer = getSigningCert().getCertificate().getIssuerDN().getName();
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(issuer));
        break;

      case PDF_SIGNATURE_SERIAL:
        // The serial number is written in decimal.
        serial = getSigningCert().getCertificate().getSerialNumber().toString();
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(serial));
        break;

      case PDF_SIGNATURE_CONTACT:
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(contact));
        break;

      case PDF_SIGNATURE_LOCATION:
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(location));
        break;

      case PDF_SIGNATURE_REASON:
        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(reason));
        break;

      case PDF_SIGNATURE_DATE:
        // Default pattern: year.month.day hours:minutes:seconds followed by the ISO offset, such
        // as "+01:00", in the JVM's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss XXX");
        fecha = sdf.format(date.getTime());

        if (!textDateParametersMap.isEmpty()) {

          // RECUPERAMOS EL FORMATO DE LA FECHA
          if (textDateParametersMap.containsKey("pdf-signature-text-date-format")) {

            String format = textDateParametersMap.get("pdf-signature-text-date-format");

            // A non-empty custom format replaces the default pattern entirely, including its
            // offset.
            if (format != null && format.length() > 0) {
              sdf = new SimpleDateFormat(format);
              fecha = sdf.format(date.getTime());
            }

          }

          // RECUPERAMOS EL TIMEZONE DE LA FECHA
          if (textDateParametersMap.containsKey("pdf-signature-text-date-timezone")) {

            String timezone = textDateParametersMap.get("pdf-signature-text-date-timezone");

            if (timezone != null && timezone.length() > 0) {
              // The zone applies to whichever formatter is current. ZoneId.of throws for an
              // unknown id. The offset appended is the zone's offset at the current instant; a
              // zero offset prints as "Z", which has no sign, so nothing is appended.
              sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of(timezone)));
              fecha = sdf.format(date.getTime());
              String timeOffset = ZoneId.of(timezone).getRules().getOffset(Instant.now()).toString();

              if (timeOffset.startsWith("+") || timeOffset.startsWith("-")) {
                fecha += " " + timeOffset;
              }

            }
          }
        }

        text = text.replaceAll("\\$\\{" + nombreTipo + "\\}", Matcher.quoteReplacement(fecha));

        break;

      // Enum constants without a case leave the text unchanged.
      default:
        break;
    }

    return text;
  }

  /**
   * Traces the key's class, algorithm and format, whether its encoding is null (the same test as
   * the opaque flag), and the keystore provider.
   */
  private void printSignatureInfo(PrivateKey pk, KeyStore ks) {
    Tracer.trace("sign key: class=" + pk.getClass().getName() +
        " alg=" + pk.getAlgorithm() +
        " format=" + pk.getFormat() +
        " encodedNull=" + (pk.getEncoded() == null) +
        " ksProvider=" + ks.getProvider().getName());
  }

}
