/*
 * Opens the book's PDF from the book folder in onCreate and keeps a descriptor and a renderer open
 * for the screen's lifetime. showPage draws one page into a fresh bitmap and updates the "n/count"
 * label and the enabled state of the two buttons. onClick steps pageIndex by one and calls
 * showPage again. If the renderer cannot be built, the screen only shows a regex-based page count
 * with both buttons disabled, or closes when even that finds nothing. onDestroy releases the
 * bitmap, then the renderer, then the descriptor.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

/**
 * The built-in PDF viewer: shows one page of the book's PDF document at a time, drawn to the
 * screen's width by PdfRenderer (where it cannot run, only the page count). The document is the ".pdf" file of the book's package, unzipped into the book's
 * folder by the download.
 */
public class PDFBrowseActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_pdf_browse_iv)
    ImageView pageView;

    @InjectView(R.id.act_pdf_browse_page)
    TextView pageNumView;

    @InjectView(R.id.act_pdf_browse_prev)
    Button prevView;

    @InjectView(R.id.act_pdf_browse_next)
    Button nextView;

    /**
     * Owned by this screen and read by the renderer, so it must stay open until the renderer is
     * closed in onDestroy.
     */
    private ParcelFileDescriptor fileDescriptor = null;

    private PdfRenderer renderer = null;

    /**
     * The bitmap currently on pageView. It is kept so that it can be recycled once a newer page
     * replaces it, or when the screen is destroyed.
     */
    private Bitmap pageBitmap = null;

    /**
     * Zero-based index of the page on screen. onClick derives the next page from it, and only
     * showPage changes it.
     */
    private int pageIndex = 0;

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, PDFBrowseActivity.class);
        putSerialData(intent, book);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_pdf_browse;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        Book book = getSerialData();
        return new ActionBarMenu(book == null ? "" : book.getBookTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prevView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        Book book = getSerialData();
        // If the folder holds no .pdf file, findPdf returns a book.pdf that does not exist. open
        // then throws, the catch branch runs, countPages returns 0, and the screen shows the
        // failure toast and closes.
        File pdf = findPdf(new File(PathUtil.getBookDir(book)));
        try {
            fileDescriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
        } catch (Exception | LinkageError e) {
            // Without the platform's PDF library no page can be drawn; the page count is still
            // read from the document's page objects.
            e.printStackTrace();
            int count = countPages(pdf);
            if (count <= 0) {
                ToastUtil.show(this, "PDF文件打开失败");
                finish();
                return;
            }
            pageNumView.setText("共" + count + "页");
            prevView.setEnabled(false);
            nextView.setEnabled(false);
            return;
        }
        showPage(0);
    }

    /**
     * @return the number of page objects ("/Type /Page") of an uncompressed PDF file, 0 when none
     * is found or the file cannot be read
     */
    private static int countPages(File pdf) {
        int count = 0;
        try {
            // ISO-8859-1 maps every byte to one char, so binary streams in the file read without
            // decoding errors. The lookahead skips "/Type /Pages" tree nodes but counts
            // "/Type/Page" and "/Type /Page". Page objects inside compressed object streams are
            // invisible to this text search, so such files give 0.
            Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(FileUtils.readFileToString(pdf, "ISO-8859-1"));
            while (m.find()) {
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * @return the first ".pdf" file in the folder, or a file that does not exist when there is none
     */
    private static File findPdf(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".pdf")) {
                    return f;
                }
            }
        }
        // This placeholder never exists, so the caller fails in ParcelFileDescriptor.open rather
        // than on a null file.
        return new File(dir, "book.pdf");
    }

    private void showPage(int index) {
        int count = renderer.getPageCount();
        // For example, count 5 and index 0 show "1/5", disable prev and enable next. With count 0
        // the label reads "0/0", both buttons are disabled, and pageIndex stays as it was.
        pageNumView.setText(count == 0 ? "0/0" : (index + 1) + "/" + count);
        prevView.setEnabled(index > 0);
        nextView.setEnabled(index < count - 1);
        if (count == 0) {
            return;
        }
        pageIndex = index;
        // PdfRenderer allows only one open page at a time. That is why the page is closed in
        // finally, even if rendering throws.
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            // The height keeps the page's aspect ratio at screen width. For example, width 1080
            // and a 612×792 page give 1080*792/612 = 1397 with integer division. Both Math.max
            // calls keep the result at least 1 and avoid dividing by a zero page width.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // render paints only the page content onto the bitmap, so without this white fill the
            // page background would stay transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setImageBitmap(bitmap);
            // The old bitmap is recycled only after the view holds the new one, so the view never
            // draws a recycled bitmap.
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            pageBitmap = bitmap;
        } finally {
            page.close();
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than prevView counts as "next".
        int next = v == prevView ? pageIndex - 1 : pageIndex + 1;
        // renderer is null on the fallback path. The bounds check ignores clicks past the first or
        // last page.
        if (renderer != null && next >= 0 && next < renderer.getPageCount()) {
            showPage(next);
        }
    }

    @Override
    protected void onDestroy() {
        // The image is detached before the bitmap is recycled, so the view no longer draws it.
        pageView.setImageBitmap(null);
        if (pageBitmap != null) {
            pageBitmap.recycle();
        }
        try {
            // The renderer is closed before the descriptor it reads from.
            if (renderer != null) {
                renderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
