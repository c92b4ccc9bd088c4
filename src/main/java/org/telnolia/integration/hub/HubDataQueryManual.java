/*
 * Builds a PDF guide, returned as bytes, that explains how to query one configurable data
 * definition over GET, using iText for layout. `generate` writes the fixed text sections in order
 * and delegates the parameter table to `parameters`, which runs `filterGuide` for each schema
 * filter and `parameter` for each row. The small helpers `paragraph`, `block`, `jsonExample` and
 * `cell` share the class's fonts and colours so that every box looks the same. `Branding` is a
 * page event that draws the header, footer, logo and page number on each page after the body
 * content is laid out.
 */
package org.telnolia.integration.hub;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Genera guías PDF para consultar definiciones configurables mediante GET.
 */
final class HubDataQueryManual {
    /**
     * Used for the Spanish month name in the footer date and for grouping digits in the page-size
     * numbers of the parameter table.
     */
    private static final Locale SPANISH_CHILE = Locale.forLanguageTag("es-CL");
    private static final BaseColor GOLD = new BaseColor(0xE8, 0xA8, 0x08);
    private static final BaseColor OCHRE = new BaseColor(0xA0, 0x68, 0x10);
    private static final BaseColor INK = new BaseColor(0x2B, 0x2B, 0x2B);
    private static final BaseColor MUTED = new BaseColor(0x54, 0x59, 0x5F);
    private static final BaseColor LINE = new BaseColor(0xCF, 0xCF, 0xCF);
    private static final BaseColor STRIPE = new BaseColor(0xF9, 0xF9, 0xF9);
    private static final Font TITLE = new Font(Font.FontFamily.HELVETICA, 25, Font.BOLD, INK);
    private static final Font SECTION = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD, INK);
    private static final Font LABEL = new Font(Font.FontFamily.HELVETICA, 9, Font.BOLD, OCHRE);
    private static final Font INTRO = new Font(Font.FontFamily.HELVETICA, 11, Font.NORMAL, MUTED);
    private static final Font BODY = new Font(Font.FontFamily.HELVETICA, 9.3f, Font.NORMAL, INK);
    private static final Font CODE = new Font(Font.FontFamily.COURIER, 8.4f, Font.NORMAL, INK);
    private static final Font CELL = new Font(Font.FontFamily.HELVETICA, 8.5f, Font.NORMAL, INK);
    private static final Font TABLE_HEADER = new Font(Font.FontFamily.HELVETICA, 8.5f, Font.BOLD,
            BaseColor.WHITE);

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private HubDataQueryManual() {
    }

    /**
     * The code is checked first so the URL path below is built only from a code that
     * `HubDataDefinitions` accepts. A null or blank `serverUrl` gives a placeholder host instead
     * of a broken URL. `logoPng` goes straight to `Image.getInstance`, so unreadable bytes fail
     * with an `IOException` that becomes an `IllegalStateException`.
     */
    static byte[] generate(final HubDataDefinitions.Definition definition, final HubDataSchema schema,
            final Map<String, String> fieldCaptions, final String serverUrl, final byte[] logoPng) {
        if (!HubDataDefinitions.isValidCode(definition.code))
            throw new IllegalArgumentException("La definición tiene un código de API inválido.");
        final String path = "/api/v1/data/" + definition.code;
        final String base = (serverUrl == null || serverUrl.isBlank()) ? "https://<servidor-eureka>"
                : serverUrl;
        final String endpoint = base + path;
        // The date is fixed once per document and passed to `Branding`, so every page footer shows
        // the same month and year.
        final String date = ZonedDateTime.now(ZoneId.of("America/Santiago"))
                .format(DateTimeFormatter.ofPattern("MMMM yyyy", SPANISH_CHILE));
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final Rectangle paper = new Rectangle(595.276f, 841.890f);
        // The top margin of 96 and the bottom margin of 60 leave room for the header band, logo
        // and footer that `Branding` draws outside the flowing content.
        final Document document = new Document(paper, 39.685f, 39.685f, 96f, 60f);
        try {
            final PdfWriter writer = PdfWriter.getInstance(document, output);
            // The page event must be registered before `open()` so the first page also gets its
            // header and footer.
            writer.setPageEvent(new Branding(Image.getInstance(logoPng), date));
            document.addTitle("Guía de consulta GET - " + definition.name);
            document.addAuthor("AJAH");
            document.open();
            paragraph(document, "CONSULTA DE DATOS", LABEL, 0, 8);
            paragraph(document, definition.name, TITLE, 0, 7);
            paragraph(document, "Guía para consultar esta API de Eureka con GET y procesar la respuesta JSON.",
                    INTRO, 0, 11);
            // The warning appears if either flag is off. The guide is still produced, so it can be
            // written before the definition is enabled.
            if (!definition.active || !definition.api)
                block(document, "Para consultar esta definición en el servidor, actívala y habilita la consulta API.",
                        BODY, new BaseColor(0xFF, 0xF8, 0xE2), 6);
            paragraph(document, "1. Preparar el acceso", SECTION, 8, 5);
            paragraph(document, "Usa un token API vigente del usuario integrador. Ese usuario debe poder ejecutar «Consultar APIs configurables» y tener asignado el rol de acceso a datos de esta definición en la empresa correspondiente.",
                    BODY, 0, 5);
            final HubApiHours hours = schema.apiHours;
            // A schema without API hours skips this line entirely, and no schedule is mentioned.
            if (hours != null)
                paragraph(document, "Horario de consulta en Santiago: " + hours.from() + " a " + hours.until() + ".",
                        BODY, 0, 5);
            paragraph(document, "2. Enviar la solicitud GET", SECTION, 9, 5);
            block(document, "GET " + endpoint + "\nAuthorization: Bearer <TOKEN_API>\nAccept: application/json",
                    CODE, STRIPE, 6);
            paragraph(document, "Usa esos encabezados en cada ejemplo. Sustituye <TOKEN_API> y los valores de ejemplo por los de tu consulta. Para combinar parámetros, separa los siguientes con & y codifica los caracteres especiales.",
                    BODY, 0, 6);
            // The parameter table sits between the request section and the response section, so
            // its rows follow the request headers in reading order.
            document.add(parameters(definition, schema, fieldCaptions, endpoint));
            paragraph(document, "3. Leer la respuesta", SECTION, 12, 5);
            paragraph(document, "HTTP 200 devuelve los registros en datos. Si siguiente_cursor trae un valor, envíalo como cursor en el siguiente GET con los mismos filtros. Cuando sea null, llegaste al final.",
                    BODY, 0, 6);
            paragraph(document, "HTTP 400: revisa los parámetros. HTTP 401: revisa el token. HTTP 403: revisa el acceso a la API, la empresa, el rol y el horario configurado.",
                    BODY, 0, 0);
            // If less than 125 points remain above the bottom margin, a new page starts. This
            // stops the example heading from being stranded at the foot of a page away from its
            // JSON.
            if (writer.getVerticalPosition(true) - document.bottom() < 125)
                document.newPage();
            paragraph(document, "Ejemplo ficticio de respuesta", SECTION, 10, 5);
            paragraph(document, "Los valores son simulados. El JSON tiene la misma estructura que el ejemplo ficticio de la vista previa de datos.",
                    BODY, 0, 5);
            // The JSON is pretty-printed with an indent of 2 so it reads as code in the monospaced
            // cell.
            jsonExample(document, HubDataJson.example(schema).toString(2));
        } catch (final DocumentException | IOException e) {
            throw new IllegalStateException("No se pudo generar el manual de consulta.", e);
        } finally {
            // The document is closed even after a failure so the writer is released. After an
            // exception, the partial bytes are never returned because the exception propagates
            // first.
            if (document.isOpen()) {
                document.close();
            }
        }
        return output.toByteArray();
    }

    /**
     * Rows are numbered from 0 for `limite`, 1 for `cursor` and 2 onward for filters, and that
     * index drives the alternating row shading in `parameter`.
     */
    private static PdfPTable parameters(final HubDataDefinitions.Definition definition, final HubDataSchema schema,
            final Map<String, String> captions, final String endpoint) {
        final PdfPTable table = new PdfPTable(new float[] { 1f, 4f });
        table.setWidthPercentage(100);
        // Marking the first row as a header repeats it on each page if the table splits.
        table.setHeaderRows(1);
        table.addCell(cell("Parámetro opcional", TABLE_HEADER, INK, Rectangle.BOTTOM, GOLD));
        table.addCell(cell("Uso y ejemplo GET", TABLE_HEADER, INK, Rectangle.BOTTOM, GOLD));
        final NumberFormat numbers = NumberFormat.getIntegerInstance(SPANISH_CHILE);
        // Filter names are sorted so the row order is the same on every run, whatever the map's
        // iteration order.
        final List<String> filters = schema.parameters.keySet().stream().sorted().toList();
        // The text shows the allowed range and the stored `pageSize`. With `pageSize` 500, the
        // text reads "Valor guardado: 500." with es-CL grouping applied to larger values.
        parameter(table, 0, "limite", "Registros por página, entre 1 y " + numbers.format(HubDataDefinitions.MAX_PAGE_SIZE) + ". Valor guardado: "
                + numbers.format(definition.pageSize) + ".", endpoint, "25", false);
        // The cursor row closes the table with a bottom border only when there are no filters
        // after it.
        parameter(table, 1, "cursor", "Omítelo para la primera página. Si la respuesta trae siguiente_cursor con valor 1000000, continúa así.",
                endpoint, "1000000", filters.isEmpty());
        for (int i = 0; i < filters.size(); i++) {
            final String name = filters.get(i);
            final String field = schema.parameters.get(name);
            final FilterGuide guide = filterGuide(field, captions.get(field), schema.root);
            // Only the final filter, where `i == filters.size() - 1`, gets the closing bottom
            // border.
            parameter(table, i + 2, name, guide.usage(), endpoint, guide.example(), i == filters.size() - 1);
        }
        return table;
    }

    /**
     * Pairs the description text shown in a row with the raw query value used in its example URL.
     */
    private record FilterGuide(String usage, String example) {
    }

    /**
     * Builds the row text in three parts: a label, then the response field names that carry the
     * column, then a type hint. The type hint is chosen from the column's display reference,
     * checked in the order numeric, Date, DateTime, YesNo, and text as the fallback. Each example
     * value is already percent-encoded for a URL, so the space in `ABC 123` becomes `%20`, and the
     * spaces and colons in a date-time become `%20` and `%3A`.
     */
    private static FilterGuide filterGuide(final String column, final String caption,
            final HubDataSchema.Node node) {
        // A caption is shown only when it differs from the column name, ignoring case. Caption
        // `Cliente` on column `C_BPartner_ID` gives `Cliente (C_BPartner_ID)`, while caption
        // `c_bpartner_id` gives just the column.
        final String name = (caption == null || caption.equalsIgnoreCase(column)) ? column
                : caption + " (" + column + ")";
        // Collects the response keys mapped to this column, leaving out keys listed as expanded,
        // so the reader can find the filtered value in the JSON output.
        final List<String> aliases = node.fields.entrySet().stream()
                .filter(entry -> column.equals(entry.getValue()))
                .filter(entry -> !node.expandedFields.contains(entry.getKey())).map(Map.Entry::getKey).toList();
        final StringBuilder usage = new StringBuilder("Filtra por el valor exacto de ").append(name).append('.');
        if (!aliases.isEmpty())
            usage.append(" En la respuesta: ").append(String.join(", ", aliases)).append('.');
        final HubDataSchema.Column field = node.columns.get(column);
        final int reference = field.reference;
        final String type;
        final String example;
        if (HubDataSchema.numeric(reference)) {
            // Integer keys and other numerics share the same example value. Only the hint about
            // decimals differs.
            type = field.integerKey ? "Número entero." : "Número. Usa punto si lleva decimales.";
            example = "1000000";
        } else if (reference == org.compiere.util.DisplayType.Date) {
            type = "Fecha AAAA-MM-DD.";
            example = "2026-01-15";
        } else if (reference == org.compiere.util.DisplayType.DateTime) {
            type = "Fecha AAAA-MM-DD o fecha y hora AAAA-MM-DD HH:mm:ss.";
            example = "2026-01-15%2014%3A30%3A00";
        } else if (reference == org.compiere.util.DisplayType.YesNo) {
            type = "Usa Y para sí o N para no.";
            example = "Y";
        } else {
            type = "Texto, hasta 255 caracteres.";
            example = "ABC%20123";
        }
        usage.append('\n').append(type);
        return new FilterGuide(usage.toString(), example);
    }

    private static void parameter(final PdfPTable table, final int row, final String name, final String usage,
            final String endpoint, final String value, final boolean lastRow) {
        // Even rows are white and odd rows are striped. With two fixed rows and three filters, the
        // shading runs white, stripe, white, stripe, white.
        final BaseColor color = row % 2 == 0 ? BaseColor.WHITE : STRIPE;
        final int closing = lastRow ? Rectangle.BOTTOM : Rectangle.NO_BORDER;
        table.addCell(cell(name, CELL, color, closing, LINE));
        final PdfPCell description = cell(usage, CELL, color, closing, LINE);
        // The example request is appended as a Courier chunk inside the same phrase, so the
        // description and the URL stay in one cell. The value is placed after `?`, and `name`
        // itself is not encoded.
        description.getPhrase().add(new Chunk("\nGET " + endpoint + "?" + name + "=" + value, CODE));
        table.addCell(description);
    }

    private static void paragraph(final Document document, final String text, final Font font, final float before,
            final float after) throws DocumentException {
        final Paragraph value = new Paragraph(text, font);
        // A leading of 1.28 times the font size, with no fixed part, scales the line spacing with
        // each font.
        value.setLeading(0, 1.28f);
        value.setSpacingBefore(before);
        value.setSpacingAfter(after);
        // Keeps short paragraphs, such as section headings, from splitting across a page break.
        value.setKeepTogether(true);
        document.add(value);
    }

    /**
     * Draws a one-cell, full-width box. Code boxes have no border, and other boxes, like the
     * activation warning, get a gold bar on the left only.
     */
    private static void block(final Document document, final String text, final Font font, final BaseColor background,
            final float after) throws DocumentException {
        final PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingAfter(after);
        table.setKeepTogether(true);
        final int borders = font == CODE ? Rectangle.NO_BORDER : Rectangle.LEFT;
        table.addCell(cell(text, font, background, borders, GOLD));
        document.add(table);
    }

    private static void jsonExample(final Document document, final String text) throws DocumentException {
        final PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        // Turning late splitting off lets the single large JSON cell start on the current page and
        // break across pages, instead of first being pushed to a fresh page.
        table.setSplitLate(false);
        table.addCell(cell(text, CODE, STRIPE, Rectangle.NO_BORDER, LINE));
        document.add(table);
    }

    private static PdfPCell cell(final String text, final Font font, final BaseColor background, final int border,
            final BaseColor borderColor) {
        final PdfPCell value = new PdfPCell(new Phrase(text, font));
        value.setBackgroundColor(background);
        value.setBorder(border);
        value.setBorderColor(borderColor);
        // Gold borders are drawn thicker, at 1.2, so header rows and warning bars stand out. All
        // other borders use 0.5.
        value.setBorderWidth(GOLD.equals(borderColor) ? 1.2f : 0.5f);
        value.setPadding(7);
        value.setLeading(0, 1.25f);
        return value;
    }

    /**
     * Draws the fixed page decoration directly on each page's content layer once the body of that
     * page is finished. It holds one logo image, scaled once, and reuses it on every page.
     */
    private static final class Branding extends PdfPageEventHelper {
        private final Image logo;
        private final String date;

        Branding(final Image logo, final String date) {
            this.logo = logo;
            this.date = date;
            // The logo is scaled in the constructor, so `getScaledHeight` in `onEndPage` already
            // returns the final size when placing it.
            logo.scaleAbsolute(42.52f, 48.756f);
        }

        @Override
        public void onEndPage(final PdfWriter writer, final Document document) {
            final PdfContentByte direct = writer.getDirectContent();
            final float top = document.getPageSize().getTop();
            final float left = document.left();
            final float right = document.right();
            // Saving and restoring the graphics state keeps the fill, stroke and line-width
            // changes from leaking into the content that follows on the page.
            direct.saveState();
            direct.setColorFill(GOLD);
            // A full-width gold band, 8.504 points tall, runs along the very top edge, ignoring
            // the side margins.
            direct.rectangle(0, top - 8.504f, document.getPageSize().getWidth(), 8.504f);
            direct.fill();
            direct.setColorStroke(GOLD);
            direct.setLineWidth(0.65f);
            direct.moveTo(left, top - 68.032f);
            direct.lineTo(right, top - 68.032f);
            direct.stroke();
            direct.setColorStroke(LINE);
            direct.moveTo(left, 45.354f);
            direct.lineTo(right, 45.354f);
            direct.stroke();
            direct.restoreState();
            // The logo's top edge sits 13.606 points below the page top, so its lower-left y is
            // that offset minus the scaled height.
            logo.setAbsolutePosition(507.402f, top - 13.606f - logo.getScaledHeight());
            try {
                direct.addImage(logo);
            } catch (final DocumentException e) {
                throw new IllegalStateException("No se pudo insertar el logo AJAH.", e);
            }
            ColumnText.showTextAligned(direct, Element.ALIGN_LEFT,
                    new Phrase("AJAH  /  GUÍA DE INTEGRACIÓN", new Font(Font.FontFamily.HELVETICA, 9, Font.BOLD, INK)),
                    left, top - 37f, 0);
            ColumnText.showTextAligned(direct, Element.ALIGN_LEFT,
                    new Phrase("AJAH  |  Eureka  |  Consulta de API  |  " + date,
                            new Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, MUTED)),
                    left, 32f, 0);
            // `getPageNumber` is the page currently being closed, so each page shows its own
            // number on the right edge of the footer.
            ColumnText.showTextAligned(direct, Element.ALIGN_RIGHT,
                    new Phrase(Integer.toString(writer.getPageNumber()), LABEL), right, 32f, 0);
        }
    }
}
