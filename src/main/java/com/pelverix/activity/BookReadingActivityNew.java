/*
 * Shows a book one section at a time and remembers where the reader stopped. onCreate restores
 * index from ReadRecordDao, then takes one of two paths. Local books go through loadSections,
 * which reads a TXT or EPUB file into sections on a background task. Online books go through
 * updateChapters, which refreshes the chapter list and bought chapter ids, then calls loadChapter
 * to fetch one chapter's text. Both paths end in showSection, which sets index, updates the
 * buttons and progress, and saves the record. A non-null chapters list marks online mode, and the
 * purchase and note screens report back through onActivityResult.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.exception.NotCanAutoDownloadException;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.PageInfoPositionRecord;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.task.online.GetChapterContentByChapterIdTask;
import com.pelverix.task.online.GetChapterIdListForAlreadyBoughtTask;
import com.pelverix.task.online.GetChapterInfoListByUpdateTask;
import com.pelverix.util.PathUtil;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * The reader of TXT, EPUB and online books: one section at a time (a part of a TXT book, an EPUB
 * chapter, an online chapter loaded through DownloadOnLineFreeBookTask), turned with the buttons
 * below. The section read is kept as the book's ReadRecord, and the book opens there again. Text
 * selected on the page can get a note ("笔记", BookNoteAddActivity).
 */
public class BookReadingActivityNew extends SupperActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult tells apart: a saved note, or a finished chapter
     * purchase.
     */
    private static final int REQUEST_NOTE = 1;

    private static final int REQUEST_BUY = 2;

    /** Characters per section of a TXT book. */
    private static final int TXT_SECTION_LENGTH = 5000;

    /**
     * Item id of the "笔记" entry added to the text-selection menu; unknown ids are left to the
     * system.
     */
    private static final int MENU_NOTE = 1;

    /** Set at start by MainActivity (ReadStyleLoadTask); null keeps the layout's look. */
    private static ReaderStyle readerStyle = null;

    @InjectView(R.id.act_book_reading_root)
    View rootView;

    @InjectView(R.id.act_book_reading_sv)
    ScrollView scrollView;

    @InjectView(R.id.act_book_reading_tv)
    TextView textView;

    @InjectView(R.id.act_book_reading_prev)
    Button prevView;

    @InjectView(R.id.act_book_reading_next)
    Button nextView;

    @InjectView(R.id.act_book_reading_progress)
    TextView progressView;

    @Inject
    ReadRecordDao readRecordDao;

    /**
     * Read from the starting intent in onCreate. Every later step calls getBookID or getBookType
     * on it, so the intent must carry a book.
     */
    Book book = null;

    /** The sections of a local book, null until loaded. */
    List<CharSequence> sections = null;

    /** The chapters of an online book, null until loaded. */
    volatile List<OnLineChapterInfo> chapters = null;

    /**
     * Zero-based position of the section or chapter on screen. onCreate seeds it from the saved
     * record, and after that only showSection changes it.
     */
    int index = 0;

    /** The online chapter sent to the purchase, fetched by its id once bought. */
    int buyIndex = 0;

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookReadingActivityNew.class);
        // Stored with putSerialData so that onCreate and onActionBarCreate can read it back with
        // getSerialData.
        putSerialData(intent, book);
        return intent;
    }

    /**
     * Static, so it applies to every reader screen created after the call.
     */
    public static void setReaderStyle(ReaderStyle style) {
        readerStyle = style;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_reading;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        // The action bar may be built before book is assigned, so the book is read here directly,
        // with an empty title when it is missing.
        Book b = getSerialData();
        return new ActionBarMenu(b == null ? "" : b.getBookTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = getSerialData();
        applyReaderStyle();
        prevView.setOnClickListener(this);
        nextView.setOnClickListener(this);
        textView.setCustomSelectionActionModeCallback(new NoteActionModeCallback());
        ReadRecord record = readRecordDao.getRecord(book.getBookID());
        // A missing record starts at 0, and a negative saved chapter such as -1 is clamped to 0. A
        // too-large value is clamped later, once the length is known.
        index = record == null ? 0 : Math.max(0, record.getChapter());
        if (book.getBookType() == Book.BookType.ONLINE) {
            updateChapters();
        } else {
            loadSections();
        }
    }

    private void applyReaderStyle() {
        if (readerStyle == null) {
            return;
        }
        // A color of 0 is taken as unset and leaves the layout's text color.
        if (readerStyle.getTextColor() != 0) {
            textView.setTextColor(readerStyle.getTextColor());
        }
        String bg = readerStyle.getBgLocalPath();
        // createFromPath gives null when the file cannot be decoded, which leaves the layout's
        // background unchanged.
        Drawable drawable = bg == null ? null : Drawable.createFromPath(bg);
        if (drawable != null) {
            rootView.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than prevView counts as "next". The count is 0 until a list has loaded,
        // so clicks made earlier are ignored.
        int next = v == prevView ? index - 1 : index + 1;
        int count = chapters != null ? chapters.size() : sections != null ? sections.size() : 0;
        // Steps past either end are dropped. For example, index 4 of 5 sections: next gives 5,
        // which is not below 5, so nothing happens.
        if (next < 0 || next >= count) {
            return;
        }
        if (chapters != null) {
            loadChapter(next);
        } else {
            showSection(next, sections.get(next));
        }
    }

    /**
     * Reads a local book into its sections: the text of a TXT book cut into parts, or the
     * chapters of an EPUB book in its reading order.
     */
    private void loadSections() {
        new BaseRoboAsyncTask<List<CharSequence>>(this) {
            @Override
            protected List<CharSequence> computeResult() throws Exception {
                if (book.getBookType() == Book.BookType.TXT) {
                    return readTxt(new File(PathUtil.getTxtBookPath(book)));
                } else if (book.getBookType() == Book.BookType.EPUB) {
                    return readEpub(new File(PathUtil.getBookDir(book)));
                }
                // Any other book type fails the task, so onSuccess never runs and sections stays
                // null.
                throw new Exception(book.getBookType() + "未知书籍类型");
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onSuccess(List<CharSequence> result) throws Exception {
                sections = result;
                // An empty book, such as an empty TXT file, gets one empty section, so count is at
                // least 1 and sections.get works.
                if (sections.isEmpty()) {
                    sections.add("");
                }
                // The saved index may be past the end. A record at 12 with 10 sections shows
                // section 9.
                int i = Math.min(index, sections.size() - 1);
                showSection(i, sections.get(i));
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    private static List<CharSequence> readTxt(File file) throws Exception {
        String text = FileUtils.readFileToString(file, "UTF-8");
        List<CharSequence> result = new ArrayList<CharSequence>();
        // Cuts the text into TXT_SECTION_LENGTH-character pieces, the last one shorter. 12,000
        // characters give 0–5000, 5000–10000 and 10000–12000, three sections; an empty file gives
        // none.
        for (int start = 0; start < text.length(); start += TXT_SECTION_LENGTH) {
            result.add(text.substring(start, Math.min(text.length(), start + TXT_SECTION_LENGTH)));
        }
        return result;
    }

    /**
     * The chapters of an unzipped EPUB: container.xml names the package file, whose spine lists
     * the chapter files of its manifest in reading order.
     */
    private static List<CharSequence> readEpub(File dir) throws Exception {
        String opfPath = null;
        XmlPullParser parser = openXml(new File(dir, "META-INF/container.xml"));
        // Stops at the first rootfile, whose full-path is relative to the unzipped folder.
        while (opfPath == null && parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                opfPath = parser.getAttributeValue(null, "full-path");
            }
        }
        File opf = new File(dir, opfPath);
        Map<String, String> hrefs = new HashMap<String, String>();
        List<String> spine = new ArrayList<String>();
        parser = openXml(opf);
        // One pass collects the manifest (item id to href) and the spine (itemref idrefs in
        // document order), whichever comes first in the file.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("item".equals(parser.getName())) {
                hrefs.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
            } else if ("itemref".equals(parser.getName())) {
                spine.add(parser.getAttributeValue(null, "idref"));
            }
        }
        List<CharSequence> result = new ArrayList<CharSequence>();
        for (String idref : spine) {
            // Manifest hrefs are relative to the package file's folder, not the book folder.
            String html = FileUtils.readFileToString(new File(opf.getParentFile(), hrefs.get(idref)), "UTF-8");
            // The head is cut out first so its title and style text don't show as page text. (?s)
            // lets the match span line breaks, and the lazy .*? stops at the first </head>.
            result.add(Html.fromHtml(html.replaceAll("(?s)<head>.*?</head>", "")));
        }
        return result;
    }

    private static XmlPullParser openXml(File file) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // The whole file is read into a string and parsed from memory.
        parser.setInput(new StringReader(FileUtils.readFileToString(file, "UTF-8")));
        return parser;
    }

    /**
     * Opens an online book: the chapters added on the server are merged into the stored list and,
     * for a signed-in user, the chapter ids bought (on any device) into the local ones; then the
     * chapter is loaded.
     */
    private void updateChapters() {
        new GetChapterInfoListByUpdateTask(this, book) {
            @Override
            protected void onFinally() throws RuntimeException {
                // onFinally runs whether the update succeeded or failed, so the chapter always
                // loads. Without a signed-in user, the bought-chapter sync is skipped.
                if (SupperApplication.getCurrentUserId() == null) {
                    loadChapter(index);
                    return;
                }
                new GetChapterIdListForAlreadyBoughtTask(getContext(), book.getBookID()) {
                    @Override
                    protected void onSuccess(Object ids) throws Exception {
                        // The keys of the returned map are chapter ids. Those already stored
                        // locally are removed, so only new ids are passed to saveBoughtChapterIds.
                        List<String> bought = new ArrayList<String>(((Map<String, String>) ids).keySet());
                        bought.removeAll(DownloadOnLineFreeBookTask.loadBoughtChapterIds(book.getBookID()));
                        DownloadOnLineFreeBookTask.saveBoughtChapterIds(bought, book.getBookID());
                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        // Also in onFinally, so a failed sync still loads the chapter.
                        loadChapter(index);
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Loads (and, for a priced chapter, buys when allowed) an online chapter and shows it. A
     * chapter that cannot be bought without asking opens the chapter purchase.
     */
    private void loadChapter(final int i) {
        new DownloadOnLineFreeBookTask(this, book, "", "") {
            @Override
            protected Object computeResult() throws Exception {
                // The chapter list is fetched once, on the background thread; later calls reuse
                // it.
                if (chapters == null) {
                    chapters = loadChapterList(book.getBookID());
                }
                // i is clamped to the last chapter. A saved index of 30 with 25 chapters loads
                // chapter 24.
                return loadChapterContent(chapters.get(Math.min(i, chapters.size() - 1)), book);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onSuccess(Object data) throws Exception {
                // The same clamp is repeated here, so the index shown and saved matches the
                // chapter that was fetched.
                int shown = Math.min(i, chapters.size() - 1);
                showSection(shown, chapters.get(shown).getName() + "\n\n" + ((OnLineChapterContent) data).getContent());
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                // This exception means the chapter cannot be bought without asking. The null check
                // covers a failure while the list itself was loading, which goes to the default
                // handling instead.
                if (ex instanceof NotCanAutoDownloadException && chapters != null) {
                    ToastUtil.show(getContext(), "本章为收费章节，请先购买");
                    buyIndex = Math.min(i, chapters.size() - 1);
                    startActivityForResult(BatchBuyActivity.createIntentWithChapter(getContext(), book,
                            chapters.get(buyIndex).getId()), REQUEST_BUY);
                } else {
                    super.onException(ex);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    private void showSection(int i, CharSequence text) {
        index = i;
        // Uses sections whenever chapters is null, so callers in local mode must have sections
        // loaded.
        int count = chapters != null ? chapters.size() : sections.size();
        textView.setText(text);
        scrollView.scrollTo(0, 0);
        // For example, i = 0 of 3 shows "1/3" and disables prev; i = 2 disables next.
        progressView.setText((i + 1) + "/" + count);
        prevView.setEnabled(i > 0);
        nextView.setEnabled(i < count - 1);
        // The record is saved on every section shown, so reopening the book returns to the last
        // section shown.
        saveReadRecord(i, count);
    }

    private void saveReadRecord(int i, int count) {
        ReadRecord record = ReadRecord.create(book.getBookID());
        record.setUserId(SupperApplication.getCurrentUserId());
        record.setChapter(i);
        record.setPageIndex(-1);
        // For example, i = 1 of 4 gives 2 × 100 / 4 = 50.0. The float division keeps fractions
        // such as 33.3 for 1 of 3.
        record.setTotalPercent((i + 1) * 100f / count);
        readRecordDao.saveRecord(record);
    }

    private void addNote() {
        // The selection start can lie after its end, so min and max order them. A negative start
        // means no selection, and equal ends mean an empty one; both add nothing.
        int start = Math.min(textView.getSelectionStart(), textView.getSelectionEnd());
        int end = Math.max(textView.getSelectionStart(), textView.getSelectionEnd());
        if (start < 0 || start == end) {
            return;
        }
        PageInfoPositionRecord record = new PageInfoPositionRecord();
        record.setBookId(book.getBookID());
        record.setOriginalText(textView.getText().subSequence(start, end).toString());
        startActivityForResult(BookNoteAddActivity.newIntent(this, record), REQUEST_NOTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped, so backing out of a purchase leaves the current section
        // on screen.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_NOTE) {
            ToastUtil.show(this, "笔记已保存");
        } else if (requestCode == REQUEST_BUY) {
            // Fetches by the stored buyIndex, which loadChapter set only while chapters was
            // non-null.
            new GetChapterContentByChapterIdTask(this, chapters.get(buyIndex).getId(), book.getBookID()) {
                @Override
                protected void onSuccess(Object data) throws Exception {
                    showSection(buyIndex, chapters.get(buyIndex).getName() + "\n\n" + ((OnLineChapterContent) data).getContent());
                }
            }.execute();
        }
    }

    /**
     * Adds "笔记" to the menu of a text selection.
     */
    private class NoteActionModeCallback implements ActionMode.Callback {
        /**
         * Returning true starts the selection menu with the extra item; onPrepareActionMode's
         * false means no later changes. Unhandled items return false, so the system's own actions
         * such as copy still work.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, MENU_NOTE, Menu.NONE, "笔记");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() != MENU_NOTE) {
                return false;
            }
            addNote();
            // Closes the selection menu once the note screen has been asked for.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
