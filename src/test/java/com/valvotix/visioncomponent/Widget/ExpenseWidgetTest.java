/*
 * Runs the expense widget end to end under Robolectric. A widget is created for
 * ExpenseAppWidgetProvider, and category taps are replayed through the grid's pending-intent
 * template. Keypad keys are clicked on the widget's inflated view, and saved entries are read back
 * from "localdata" through loadExpenses. Image attachment goes through ImageChooserActivity, with
 * GalleryProvider answering a content URI with a real file's path. Every helper idles the main
 * looper after a click or send, so the provider has updated the widget before the next getViewFor
 * reads it.
 */
package com.valvotix.visioncomponent.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.valvotix.ImageChooserActivity;
import com.valvotix.location.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpenseWidgetTest {
    private Application context;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void addWidget() {
        context = RuntimeEnvironment.getApplication();
        // attachedImagePath is static and outlives a single test. Clearing it keeps an image
        // attached in one test out of the entries saved by the others.
        ExpenseAppWidgetProvider.attachedImagePath = null;
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Creating the widget runs the provider's update, which fills in the layout that
        // getViewFor returns.
        widgetId = widgets.createWidget(ExpenseAppWidgetProvider.class, R.layout.expense_app_widget_provider);
    }

    @Test
    public void widgetShowsTheCategoryGrid() {
        View widget = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.gvExpWidget).getVisibility());
        RemoteViewsService.RemoteViewsFactory factory = factory(ExpenseWidgetRemoteViewsService.class);
        // Five categories come from the resource arrays, and position 1 is "Food and Drinks".
        assertEquals(5, factory.getCount());
        assertEquals("Food and Drinks", text(factory.getViewAt(1).apply(context, null), R.id.tvExpenseCategoryDescr));
    }

    @Test
    public void categoryToSavedExpense() throws Exception {
        tapCategory(1);
        View keypad = widgets.getViewFor(widgetId);
        assertEquals("Food and Drinks", text(keypad, R.id.tvEnterExpenseLabel));
        // The initials keep the first letter of each word with its case: "Food and Drinks" gives
        // "FaD".
        assertEquals("FaD", text(keypad, R.id.initials));

        click(R.id.btnEnterExpenseFour);
        click(R.id.btnEnterExpenseTwo);
        click(R.id.btnEnterExpenseDot);
        click(R.id.btnEnterExpenseFive);
        // Keys append in order: 4, 2, a dot and 5 give "42.5".
        assertEquals("42.5", text(widgets.getViewFor(widgetId), R.id.edtEnterExpense));
        // Done stores the entry with category code FOD, the description and the typed amount.
        click(R.id.tvEnterExpenseDone);

        List<ExpenseEntry> saved = new ExpenseAppWidgetProvider().loadExpenses("localdata", context);
        assertEquals(1, saved.size());
        assertEquals("FOD", saved.get(0).getCategoryCode());
        assertEquals("Food and Drinks", saved.get(0).getCategoryDescr());
        assertEquals("42.5", saved.get(0).getAmount());
        assertNotNull(widgets.getViewFor(widgetId).findViewById(R.id.textView));

        // The saved-expense grid reads the same "localdata" list, so the new amount shows at
        // position 0.
        RemoteViewsService.RemoteViewsFactory savedGrid = factory(EnterExpenseRemoteViewsService.class);
        assertEquals("42.5", text(savedGrid.getViewAt(0).apply(context, null), R.id.tvSavedExpenseAmount));
    }

    @Test
    public void keypadRules() throws Exception {
        tapCategory(0);
        ExpenseAppWidgetProvider.expenseBuffer = null; // a new process since the category was tapped
        // A dot with nothing typed is ignored, and the field stays empty.
        click(R.id.btnEnterExpenseDot);
        assertEquals("", text(widgets.getViewFor(widgetId), R.id.edtEnterExpense));
        for (int i = 0; i < 3; i++) {
            click(R.id.btnEnterExpenseNine);
        }
        // Three nines give "999". The first dot is accepted, 1 gives "999.1", and the second dot
        // is ignored because one is already there. Then 0 and 7 give "999.107", and the 8 is
        // dropped because the fraction holds at most three digits.
        click(R.id.btnEnterExpenseDot);
        click(R.id.btnEnterExpenseOne);
        click(R.id.btnEnterExpenseDot);
        click(R.id.btnEnterExpenseZero);
        click(R.id.btnEnterExpenseSeven);
        click(R.id.btnEnterExpenseEight);
        assertEquals("999.107", text(widgets.getViewFor(widgetId), R.id.edtEnterExpense));
        // Backspace removes the last character: "999.107" becomes "999.10".
        click(R.id.btnEnterExpenseBackSpace);
        assertEquals("999.10", text(widgets.getViewFor(widgetId), R.id.edtEnterExpense));
    }

    @Test
    public void doneWithNothingTypedSavesNothing() throws Exception {
        tapCategory(0);
        click(R.id.tvEnterExpenseDone);
        // The toast text is compared exactly as the provider writes it.
        assertEquals("Please Eneter Expense", ShadowToast.getTextOfLatestToast());
        // "localdata" lives in the default shared preferences, and null there means nothing was
        // ever saved.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("localdata", null));
    }

    @Test
    public void attachImageToSavedPath() throws Exception {
        tapCategory(2);
        // With storage already granted, the chooser starts ACTION_PICK right away.
        ImageChooserActivity chooser = openChooser(true);
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 20 by 10 PNG is written so the chooser has an actual file to decode and copy.
        File picture = new File(context.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is static because Robolectric creates the provider instance itself.
        GalleryProvider.picturePath = picture.getPath();
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        // The chooser queries the picked URI for the DATA column, copies that file to
        // ExpenseWallet under the files directory with the same name, and then finishes.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        shadowOf(Looper.getMainLooper()).idle();

        File copy = new File(context.getFilesDir(), "ExpenseWallet/receipt.png");
        assertTrue(copy.length() > 0);
        assertTrue(chooser.isFinishing());
        ImageView attach = widgets.getViewFor(widgetId).findViewById(R.id.btnFileAttach);
        // The attach button shows the picture; the bitmap it holds is 10 pixels wide although the
        // source is 20 by 10.
        assertEquals(10, ((BitmapDrawable) attach.getDrawable()).getBitmap().getWidth());

        click(R.id.btnEnterExpenseThree);
        click(R.id.tvEnterExpenseDone);
        // The first saved entry keeps the copied file's path.
        assertEquals(copy.getPath(), new ExpenseAppWidgetProvider().loadExpenses("localdata", context).get(0).getFilePath());

        // A second expense with nothing attached is saved with a null path, so the image does not
        // carry over to the next entry.
        tapCategory(0);
        click(R.id.btnEnterExpenseSix);
        click(R.id.tvEnterExpenseDone);
        List<ExpenseEntry> saved = new ExpenseAppWidgetProvider().loadExpenses("localdata", context);
        assertEquals(copy.getPath(), saved.get(0).getFilePath());
        assertEquals("6", saved.get(1).getAmount());
        assertNull(saved.get(1).getFilePath());
    }

    @Test
    public void cancelledPickLeavesTheExpenseWithoutImage() throws Exception {
        tapCategory(2);
        ImageChooserActivity chooser = openChooser(true);
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // A cancelled pick still finishes the chooser and attaches nothing.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());

        click(R.id.btnEnterExpenseThree);
        click(R.id.tvEnterExpenseDone);
        assertNull(new ExpenseAppWidgetProvider().loadExpenses("localdata", context).get(0).getFilePath());
    }

    @Test
    public void picksWithoutAReadableImage() throws Exception {
        // A provider that keeps no file path: nothing is attached.
        tapCategory(2);
        ImageChooserActivity chooser = openChooser(true);
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // No provider is registered for this authority here, so the query gives no file path and
        // nothing is attached.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud/1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        click(R.id.btnEnterExpenseThree);
        click(R.id.tvEnterExpenseDone);
        assertNull(new ExpenseAppWidgetProvider().loadExpenses("localdata", context).get(0).getFilePath());

        // Broadcasts with no attached image, then with one that is no readable file.
        context.sendBroadcast(new Intent(context, ExpenseAppWidgetProvider.class).setAction("choose_image_action"));
        context.sendBroadcast(new Intent(context, ExpenseAppWidgetProvider.class).setAction("com.example.android.stackwidget.IMAGE_CHOOSER")
                .putExtra("AppWidgetManager.EXTRA_APPWIDGET_ID", widgetId).putExtra("images", "content://media/external/images/media/1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedStoragePermissionToasts() throws Exception {
        tapCategory(2);
        ImageChooserActivity chooser = openChooser(false);
        // Without the grant, the chooser asks for READ_EXTERNAL_STORAGE instead of starting the
        // pick.
        ShadowActivity.PermissionsRequest request = shadowOf(chooser).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission result is delivered straight to the chooser's callback with a denial.
        chooser.onRequestPermissionsResult(request.requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the image chooser through the keypad's attach button. */
    private ImageChooserActivity openChooser(boolean storageGranted) {
        if (storageGranted) {
            // The grant is made on the application's shadow, which is where the chooser's
            // permission check looks.
            shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        click(R.id.btnFileAttach);
        // The attach button starts the chooser with an intent, and building the activity from that
        // intent passes its extras on.
        Intent open = shadowOf(context).getNextStartedActivity();
        return Robolectric.buildActivity(ImageChooserActivity.class, open).setup().get();
    }

    /** Stands in for the gallery: one picture, found by its file path. */
    public static class GalleryProvider extends ContentProvider {
        static String picturePath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A single DATA column with one row, which is the file path that the chooser looks up.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picturePath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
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

    /** Taps a category as the home screen does: the item's fill-in intent sent through the grid's template. */
    private void tapCategory(int position) throws Exception {
        RemoteViews item = factory(ExpenseWidgetRemoteViewsService.class).getViewAt(position);
        // Marking the item as a collection child makes its click store a fill-in response rather
        // than a pending intent.
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        GridView grid = widgets.getViewFor(widgetId).findViewById(R.id.gvExpWidget);
        View itemView = item.apply(context, grid);
        // The framework's view-tag id under which RemoteViews keeps an item's fill-in response.
        int fillInTag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        // getLaunchOptions returns an intent and options pair, and its first element is the
        // fill-in intent.
        Intent fillIn = ((RemoteViews.RemoteResponse) itemView.getTag(fillInTag)).getLaunchOptions(itemView).first;
        ((PendingIntent) grid.getTag()).send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        widgets.getViewFor(widgetId).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service) {
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(service).onGetViewFactory(intent);
        // The host's order is onCreate first, then onDataSetChanged, so the category arrays and
        // the saved list are both loaded before getCount.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static String text(View root, int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
