/*
 * Gives loan-request tests a phone and the steps of the request screens. Before each test the
 * default time zone becomes Asia/Shanghai and external storage is mounted. A SQLite-backed gallery
 * provider and a list-backed contacts provider are registered, and the shared loan in
 * MiaApplication is cleared. After each test the gallery database is closed and the old zone put
 * back. The helpers take the form from the main page through photo picking, the fields and the
 * date to Next, which leads to the share page.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.SelectPhotosActivity;
import com.obnovan.MiaAndroid.activities.ShareLoanRequestToFriendsActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.resources.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The phone a borrower holds: a Chinese time zone, mounted storage, a photo gallery (MediaStore)
 * and a contact book (ContactsContract) filled the way a phone has them; and the steps of the
 * loan request screens that several tests take.
 */
public abstract class LoanRequestBase extends ServerTestBase {
    /**
     * The login used by openLoanRequestForm when it creates the verified borrower.
     */
    static final String MOBILE = "13900000001", PASSWORD = "secret1";
    /**
     * Holds the zone in force before setUpPhone so restorePhone can put it back for later tests.
     */
    private TimeZone zone;
    /**
     * Counts photos across all tests and adds one second per photo to the modified time. Photos
     * taken within the same second therefore still get distinct, rising times.
     */
    private static int shots;
    /**
     * The provider instance Robolectric built, kept so its database can be closed after the test.
     */
    private Gallery gallery;

    @Before
    public void setUpPhone() {
        zone = TimeZone.getDefault();
        // Day arithmetic in pickRepaymentDate and in the app then follows China time whatever the
        // host's zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY, so the app's media queries and inserts reach
        // Gallery.
        gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // rows is static, so without this clear contacts from an earlier test would still be
        // listed.
        PhoneBook.rows.clear();
        // The shared loan is static state, so a value left by an earlier test would otherwise
        // carry over.
        MiaApplication.loanRequestOnShare = null;
    }

    @After
    public void restorePhone() {
        gallery.db.close();
        TimeZone.setDefault(zone);
    }

    /** The phone's gallery: MediaStore's image rows (external and internal) in SQLite. */
    public static class Gallery extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database for each provider instance, so every test
            // starts with an empty gallery.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images(_id integer primary key autoincrement, volume text, _data text,"
                    + " _size integer, mime_type text, date_modified integer)");
            db.execSQL("create table thumbnails(_id integer primary key, _data text, image_id integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // For a URI such as external/images/media/5 the segments are [external, images, media,
            // 5]. Index 2 tells media from thumbnails, and index 3, when present, is the row id.
            List<String> s = uri.getPathSegments(); // volume, images, media|thumbnails[, id]
            if (s.get(2).equals("thumbnails")) {
                // Thumbnail queries skip the volume filter. Since insert writes only to images,
                // they find no rows.
                return db.query("thumbnails", projection, selection, args, null, null, order);
            }
            // The volume comes from the URI, so external and internal rows stay apart. For
            // external/images/media/5 the filter reads volume='external' and _id=5.
            String where = "volume='" + s.get(0) + "'" + (s.size() > 3 ? " and _id=" + s.get(3) : "");
            // The caller's selection is put in brackets before being ANDed, so an OR inside it
            // cannot widen the volume filter.
            return db.query("images", projection, selection == null ? where : where + " and (" + selection + ")",
                    args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores the volume named by the URI, which query later filters on.
            values.put("volume", uri.getPathSegments().get(0));
            // Returns the insert URI with the new row id added, e.g. .../media/3 for the third
            // row.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Reuses query and returns the first matching row's mime_type, or null when nothing
            // matches.
            try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only the file path stored at insert time. An id with no row throws
            // FileNotFoundException.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing can be deleted or updated here; both calls report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's contact book: one phone row (contact id, name, number) per entry of rows. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry is {name, number}. It is static so addContacts can fill it without a provider
         * instance.
         */
        static final List<String[]> rows = new ArrayList<String[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI and selection gets all rows, and the cursor has exactly the columns the
            // caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // The contact id is the 1-based position and the number column gets the
                    // number; every other column gets the name. The second entry, for example,
                    // gets id 2.
                    row[c] = projection[c].equals(ContactsContract.Data.CONTACT_ID) ? (Object) (i + 1L)
                            : projection[c].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? rows.get(i)[1]
                            : rows.get(i)[0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's radio, with one SIM: keeps every text message the app sends, and reports them sent. */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        private static final List<String> texts = new ArrayList<String>();
        private static final List<PendingIntent> reports = new ArrayList<PendingIntent>();

        @Implementation
        protected int getSubscriptionId() {
            // Reports subscription 1 as the single SIM.
            return 1;
        }

        @Implementation
        @Override
        protected void sendTextMessage(String to, String center, String text, PendingIntent sent, PendingIntent delivered) {
            // Each message is kept as "number text" for tests to compare against.
            texts.add(to + " " + text);
            // The sent report is held until reportAllSent fires it, so the test decides when the
            // app learns a message went out.
            reports.add(sent);
            // The superclass still records the message the way Robolectric's own SMS shadow does.
            super.sendTextMessage(to, center, text, sent, delivered);
        }

        static List<String> texts() {
            // Returns a copy, so callers cannot change the kept list.
            return new ArrayList<String>(texts);
        }

        /** Each message went out: its sent report reaches the app with RESULT_OK. */
        static void reportAllSent() throws Exception {
            for (PendingIntent report : reports) {
                report.send(Activity.RESULT_OK);
            }
            // Lets the app's handling of those reports run on the main looper.
            settle();
        }

        /**
         * The lists are static, so Robolectric calls this between tests to empty them.
         */
        @Resetter
        public static void clear() {
            texts.clear();
            reports.clear();
        }
    }

    /** Puts contacts (name, number pairs) into the phone's contact book. */
    static void addContacts(String... nameNumber) {
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < nameNumber.length; i += 2) {
            PhoneBook.rows.add(new String[]{nameNumber[i], nameNumber[i + 1]});
        }
    }

    /** Takes a photo: a real JPEG file in the app's pictures folder, listed in the gallery. */
    static Uri addPhoto(String name, int width, int height, int color) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Draws a white circle of a quarter of the height, centred on the solid colour. For
        // 800×600 that is a radius of 150 at (400, 300).
        new Canvas(bitmap).drawCircle(width / 2f, height / 2f, height / 4f, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Seconds since the epoch plus the shot counter, so three photos taken in second t get t,
        // t+1 and t+2.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000 + shots++);
        // Inserting through the content resolver reaches Gallery, which records the external
        // volume from the URI.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Lets queued work, layout passes included, run on the main looper. */
    static void settle() {
        // Moves the main looper's clock 100 ms ahead, running everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void touch(View view, float x, float y) {
        // A down and an up at the same point, 10 ms apart, reach the view's touch handling, which
        // performClick would bypass.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A verified borrower logs in and taps 我要借款 on the main page. */
    LoanRequestActivity openLoanRequestForm() {
        // Creates the borrower with MOBILE and PASSWORD and logs in; logIn returns the main page,
        // whose request field is tapped.
        state.createVerifiedUser(MOBILE, PASSWORD, "张三", "110101199001011234");
        Activity main = logIn(MOBILE, PASSWORD);
        main.findViewById(R.id.et_request_loan).performClick();
        return follow(main);
    }

    /** Picks the repayment day daysAhead days from today in the form's date dialog. */
    static void pickRepaymentDate(LoanRequestActivity form, int daysAhead) {
        // The date field is tapped through touch events rather than performClick.
        touch(form.findViewById(R.id.tv_repayment_date), 5, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        // Calendar rolls over months and years, so 80 days ahead may land in a later month or
        // year.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        ((DatePicker) dialog.findViewById(R.id.dp_select_date)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming applies the picked date, and settle lets the form show it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void fillForm(LoanRequestActivity form, String words, String amount, String rate, int daysAhead) {
        type(form, R.id.et_words_for_friends, words);
        type(form, R.id.et_loan_amount, amount);
        type(form, R.id.et_yearly_interest, rate);
        pickRepaymentDate(form, daysAhead);
    }

    /** Taps the camera at the end of the form's photo strip: the gallery picker opens. */
    static SelectPhotosActivity openPicker(LoanRequestActivity form, int galleryPhotos) {
        settle();
        HorizontalListView strip = form.findViewById(R.id.hlv_selected_photos);
        // The last item of the strip is the camera tile, placed after any chosen photos.
        int last = strip.getAdapter().getCount() - 1;
        strip.performItemClick(strip.getChildAt(last), last, last);
        SelectPhotosActivity picker = follow(form);
        GridView grid = picker.findViewById(R.id.gv_photo_grid);
        // Waits until the picker's grid has loaded as many photos as the gallery holds.
        AppDriver.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == galleryPhotos);
        settle();
        return picker;
    }

    /** Ticks the photo at a grid position (its check box). */
    static void tick(SelectPhotosActivity picker, int position) {
        GridView grid = picker.findViewById(R.id.gv_photo_grid);
        // Scrolls so the cell is laid out; child indexes count from the first visible position,
        // e.g. position 5 with 3 first visible is child 2.
        grid.setSelection(position);
        settle();
        ViewGroup cell = (ViewGroup) grid.getChildAt(position - grid.getFirstVisiblePosition());
        for (int i = 0; i < cell.getChildCount(); i++) {
            // Clicks each CheckBox inside the cell, not the cell itself.
            if (cell.getChildAt(i) instanceof CheckBox) {
                cell.getChildAt(i).performClick();
            }
        }
    }

    /** Taps the picker's done button and hands its result back to the form, as the system does. */
    static void finishPicking(LoanRequestActivity form, SelectPhotosActivity picker) {
        picker.findViewById(R.id.btn_photo_select_done).performClick();
        // The picker must have set RESULT_OK before its result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the picker's result to the form as an activity result, matched by the intent
        // that started the picker.
        shadowOf(form).receiveResult(picker.getIntent(), Activity.RESULT_OK, AppDriver.parcelled(shadowOf(picker).getResultIntent()));
        settle();
    }

    static void pickPhotos(LoanRequestActivity form, int galleryPhotos, int... positions) {
        SelectPhotosActivity picker = openPicker(form, galleryPhotos);
        for (int position : positions) {
            tick(picker, position);
        }
        finishPicking(form, picker);
    }

    /** The photo strip's real photos (the camera placeholder left out). */
    static int stripPhotos(LoanRequestActivity form) {
        HorizontalListView strip = form.findViewById(R.id.hlv_selected_photos);
        int photos = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Only real photos show their remove button, so counting visible buttons skips the
            // camera tile. Only children already laid out are counted.
            photos += strip.getChildAt(i).findViewById(R.id.iv_remove_photo).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return photos;
    }

    /** Taps Next and follows to the share page once the server has answered. */
    static ShareLoanRequestToFriendsActivity next(LoanRequestActivity form) {
        form.findViewById(R.id.btn_next_step).performClick();
        // Next starts the share page only after the server answers. peek leaves the intent in
        // place so follow can take it.
        AppDriver.waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        ShareLoanRequestToFriendsActivity share = follow(form);
        assertNotNull(share);
        return share;
    }

    /** Log in, fill the form with the given gallery photos ticked, and reach the share page. */
    ShareLoanRequestToFriendsActivity createLoanRequest(String words, int photos) throws Exception {
        for (int i = 0; i < photos; i++) {
            // Alternates blue and red, so neighbouring photos differ.
            addPhoto("photo" + i, 800, 600, i % 2 == 0 ? Color.BLUE : Color.RED);
        }
        LoanRequestActivity form = openLoanRequestForm();
        int[] positions = new int[photos];
        for (int i = 0; i < photos; i++) {
            // Ticks positions 0 to photos-1, so every gallery photo is picked.
            positions[i] = i;
        }
        pickPhotos(form, photos, positions);
        // Fixed values: 1000 at a rate of 10, repaid 80 days from today.
        fillForm(form, words, "1000", "10", 80);
        return next(form);
    }

    /** The step indicator: done steps ticked, the current one marked; labels blue up to it, grey after. */
    static void assertStep(Activity page, int step) {
        int[] labels = {R.id.tv_process_step_one, R.id.tv_process_step_two, R.id.tv_process_step_three};
        int[] icons = {R.id.iv_process_step_one, R.id.iv_process_step_two, R.id.iv_process_step_three};
        int[] going = {R.drawable.loan_request_step_going_1, R.drawable.loan_request_step_going_2,
                R.drawable.loan_request_step_going_3};
        // later[0] is 0 because step one comes after the current step only when step is 0 or less.
        int[] later = {0, R.drawable.loan_request_step_2, R.drawable.loan_request_step_3};
        for (int i = 0; i < 3; i++) {
            assertEquals(page.getColor(i < step ? R.color.obnovan_deep_blue : R.color.obnovan_golden_grey),
                    ((TextView) page.findViewById(labels[i])).getCurrentTextColor());
            // For step 2: icon one is done, icon two is going_2 and icon three is step_3; labels
            // one and two are blue, three grey.
            assertEquals(i < step - 1 ? R.drawable.loan_request_step_done : i == step - 1 ? going[i] : later[i],
                    shadowOf(((ImageView) page.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
        }
    }

    /** The intent of the activity the given one started last (taken off the list). */
    static Intent started(Activity activity) {
        // Takes the intent off the shadow's list, so a second call does not return it again.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the activity that the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started, so a caller that checks the screen's type fails
        // at that point.
        return intent == null ? null : AppDriver.open(intent);
    }
}
