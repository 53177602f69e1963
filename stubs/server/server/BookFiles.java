/*
 * Part of the stand-in bookstore server (see StandInServer): makes the book files it serves, in the
 * app's formats (com.pelverix.util.old): a TXT book is a ".yltxt" file, its UTF-8 text encrypted with
 * the book's key by YLEncryption.decrypt (in CTR mode both ways are one); an EPUB book is an EPUB
 * zip; a PDF book is a zip package holding the PDF document.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.model.Book;
import com.pelverix.util.old.YLEncryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BookFiles {

    private BookFiles() {
    }

    /** The file of a book from its seed sections ("text": chapters, or pages of a PDF), for its key. */
    static byte[] make(Book book, JsonObject seed, String key) {
        List<String> sections = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("text")) {
            sections.add(e.getAsString());
        }
        try {
            switch (book.getBookType()) {
                case TXT:
                    return YLEncryption.decrypt(String.join("\n\n", sections).getBytes(StandardCharsets.UTF_8), key);
                case EPUB:
                    return epub(book, sections);
                case PDF:
                    return zip(new String[]{book.getBookID() + ".pdf"}, new byte[][]{pdf(sections)});
                default:
                    throw new IllegalArgumentException("no file for book " + book.getBookID());
            }
        } catch (Exception e) {
            throw new IllegalStateException("book file " + book.getBookID(), e);
        }
    }

    /** An EPUB 2 book: one XHTML file per chapter; a chapter's first line is its title. */
    private static byte[] epub(Book book, List<String> chapters) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        names.add("mimetype");
        data.add("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        names.add("META-INF/container.xml");
        data.add(utf8("<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        for (int i = 0; i < chapters.size(); i++) {
            String[] lines = chapters.get(i).split("\n");
            String id = "c" + (i + 1);
            manifest.append("<item id=\"").append(id).append("\" href=\"").append(id).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"").append(id).append("\"/>");
            nav.append("<navPoint id=\"n").append(id).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>")
                    .append(xml(lines[0])).append("</text></navLabel><content src=\"").append(id).append(".xhtml\"/></navPoint>");
            StringBuilder body = new StringBuilder("<h2>" + xml(lines[0]) + "</h2>");
            for (int l = 1; l < lines.length; l++) {
                body.append("<p>").append(xml(lines[l])).append("</p>");
            }
            names.add("OEBPS/" + id + ".xhtml");
            data.add(utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + xml(lines[0]) + "</title></head><body>" + body + "</body></html>"));
        }
        names.add("OEBPS/content.opf");
        data.add(utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(book.getBookTitle()) + "</dc:title><dc:creator>"
                + xml(book.getBookAuthor()) + "</dc:creator><dc:language>zh</dc:language><dc:identifier id=\"bid\">" + book.getBookID()
                + "</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>"));
        names.add("OEBPS/toc.ncx");
        data.add(utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                + xml(book.getBookTitle()) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>"));
        return zip(names.toArray(new String[0]), data.toArray(new byte[0][]));
    }

    /** A PDF document of one page per section (the text set in a plain Latin font, so ASCII only shows). */
    private static byte[] pdf(List<String> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        int n = pages.size();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        for (int i = 0; i < n; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            // Each page's content stream draws only the words "Page " and the page number at 18 pt
            // near the top left. The section text passed in is never written into the PDF, so a
            // PDF book's pages differ only in that number, and their count follows the seed's
            // "text" array.
            String stream = "BT /F1 18 Tf 72 720 Td (Page " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            pdf.append(String.format("%010d 00000 n \n", off));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A zip of the entries; a first entry named "mimetype" is stored uncompressed, as EPUB wants. */
    private static byte[] zip(String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < names.length; i++) {
                ZipEntry entry = new ZipEntry(names[i]);
                if (i == 0 && names[i].equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(data[i]);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data[i].length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data[i]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
