/*
 * STAND-IN for the platform's PDF writer (android.graphics.pdf.PdfDocument), which does not work
 * under Robolectric (see README). Registered in src/test/resources/robolectric.properties: pages get
 * a real Canvas, the text drawn on them is recorded, and writeTo writes that text, a page a block.
 */
package store.tastyplay.rentledger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<MutableList<String>>()
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val lines = mutableListOf<String>().also(pages::add)
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text; super.drawText(text, x, y, paint) }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java).apply { isAccessible = true }.newInstance(canvas, info)
    }
    @Implementation fun finishPage(page: PdfDocument.Page) {}
    @Implementation fun writeTo(out: OutputStream) { out.write(pages.joinToString("\u000c\n") { it.joinToString("\n") }.toByteArray()) }
    @Implementation fun close() {}
}
