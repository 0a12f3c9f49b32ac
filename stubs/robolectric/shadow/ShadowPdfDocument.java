/*
 * Keeps each open document's pages as bitmaps in a static map keyed by an increasing handle.
 * nativeWriteTo then emits a PDF 1.4 file in which each page has a page object, a content stream
 * that scales the image to the page, and a Flate-compressed RGB image. nativeClose drops the
 * pages.
 */
package shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the platform's native PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks: each page is drawn into a bitmap (one pixel per point) and written as an image.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Map<Long, List<Bitmap>> documents = new HashMap<>();
    private static long lastHandle;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (documents) {
            documents.put(++lastHandle, new ArrayList<>());
            return lastHandle;
        }
    }

    /** The page canvas draws into a new white bitmap, the document's last page (margins: none). */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top,
                                          int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        synchronized (documents) {
            documents.get(document).add(page);
        }
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
    }

    /**
     * An empty body. Unlike the platform writer, finishing a page records nothing here, because
     * the page bitmap was already added when the page started.
     */
    @Implementation
    protected void nativeFinishPage(long document) {
    }

    /**
     * The chunk buffer is ignored. The whole file is built and written to out in one pass at this
     * call.
     */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages;
        synchronized (documents) {
            pages = documents.get(document);
        }
        Pdf pdf = new Pdf(out);
        int n = pages.size();
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        pdf.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), id = 3 + 3 * i;
            pdf.object(id, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (id + 1) + " 0 R /Resources << /XObject << /P " + (id + 2) + " 0 R >> >> >>");
            pdf.stream(id + 1, "", ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII));
            int[] argb = new int[w * h];
            page.getPixels(argb, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                for (int c : argb) {
                    z.write(c >> 16);
                    z.write(c >> 8);
                    z.write(c);
                }
            }
            pdf.stream(id + 2, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
        }
        pdf.end(1, 3 + 3 * n);
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (documents) {
            documents.remove(document);
        }
    }

    /** PDF objects written in order, with the cross-reference table at the end. */
    private static final class Pdf {
        private final OutputStream out;
        private final List<Integer> offsets = new ArrayList<>();
        private int written;

        Pdf(OutputStream out) throws IOException {
            this.out = out;
            write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        }

        private void write(byte[] b) throws IOException {
            out.write(b);
            written += b.length;
        }

        private void text(String s) throws IOException {
            write(s.getBytes(StandardCharsets.US_ASCII));
        }

        void object(int id, String body) throws IOException {
            offsets.add(written);
            text(id + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(int id, String dict, byte[] data) throws IOException {
            offsets.add(written);
            text(id + " 0 obj\n<< " + dict + " /Length " + data.length + " >>\nstream\n");
            write(data);
            text("\nendstream\nendobj\n");
        }

        void end(int root, int size) throws IOException {
            int xref = written;
            StringBuilder sb = new StringBuilder("xref\n0 " + size + "\n0000000000 65535 f \n");
            for (int offset : offsets) sb.append(String.format("%010d 00000 n \n", offset));
            sb.append("trailer\n<< /Size ").append(size).append(" /Root ").append(root)
                    .append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            text(sb.toString());
            out.flush();
        }
    }
}
