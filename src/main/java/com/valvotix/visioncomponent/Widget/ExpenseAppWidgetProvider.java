/*
 * Runs a home-screen widget that records expenses. A grid of items is shown first; tapping an item
 * switches the widget to an entry screen with a numeric keypad, an image-attach button and a Done
 * button. Every button sends a broadcast back to this provider, and onReceive picks a handler by
 * the intent's action. Keypad presses build the amount in a static buffer. Done appends an
 * ExpenseEntry to a Gson-serialised list in default SharedPreferences and switches back to the
 * grid. The typed amount and the picked image path live in static fields, because each broadcast
 * reaches a fresh provider instance, and they last only as long as the process.
 */
package com.valvotix.visioncomponent.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvotix.ImageChooserActivity;
import com.valvotix.location.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Every override and handler here rebuilds its RemoteViews from scratch and pushes them with
 * updateAppWidget, so no view state is kept in the object between broadcasts.
 */
public class ExpenseAppWidgetProvider extends AppWidgetProvider {

    /**
     * Amount typed so far, one character per key press. It is shared by all widget instances in
     * the process. refreshWidget resets it, and handleCalculatorAction creates it if it is null.
     */
    static StringBuilder expenseBuffer;
    /**
     * Only written and read within one onUpdate or CLICK_ACTION pass. Its value does not survive
     * into the next broadcast, which gets a new provider instance.
     */
    RemoteViews widgetViews;
    /**
     * Path string of the image picked for the expense being entered. Null means no attachment.
     * refreshWidget clears it, and applyImageAttachment sets it.
     */
    static String attachedImagePath=null;

    /**
     * Called when the last instance of this widget is removed from the home screen; it only shows
     * a short toast.
     */
    @Override
    public void onDisabled(Context context) {
        Toast.makeText(context,"onDisabled",Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when the first instance of this widget is placed; it only shows a short toast.
     */
    @Override
    public void onEnabled(Context context) {
        Toast.makeText(context,"onEnabled",Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches on the action string of each broadcast this provider receives. Keypad actions all
     * go to handleCalculatorAction, which decides by the EXTRA_ITEM_ID view id rather than by the
     * action. Standard widget broadcasts such as APPWIDGET_UPDATE match none of the custom
     * actions, log "Error", and are then handled by super.onReceive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A single manager handle is reused by every branch below.
        final AppWidgetManager mgr=AppWidgetManager.getInstance(context);
        Timber.d("ExpenseAppWidgetProvideonReceive: "+intent.getAction());
        // TOAST_ACTION comes from the grid's pending-intent template when an item is tapped. It
        // opens the entry screen for that item, with its name and description taken from the
        // intent's extras.
        if (intent.getAction().equals("com.example.android.stackwidget.TOAST_ACTION")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            // Clears any half-typed amount before the entry screen is drawn; refreshWidget clears
            // it again.
            expenseBuffer = new StringBuilder();
            refreshWidget(context,mgr, appWidgetId,intent);
            Timber.d("updateAppWidget");
        } else if (intent.getAction().equals("com.example.android.stackwidget.CLICK_ACTION")) {
            // CLICK_ACTION is sent by the entry screen's Done button. Its extras carry the item
            // name and description that refreshWidget copied in.
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            // Saving is allowed only when at least one key has been pressed. A null or empty
            // buffer shows a toast instead and leaves the entry screen up.
            if (expenseBuffer!=null && expenseBuffer.length()>0) {
                Timber.d("ExpenseAppWidgetProvideonReceive: "+expenseBuffer.toString());
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Both branches append one entry and save. This check only decides whether an
                // existing list is loaded first or a new one-element list is started.
                if (sharedPrefs.contains("localdata")) {
                    List<ExpenseEntry> localExpenseArray;
                    localExpenseArray = loadExpenses("localdata", context);
                    if (localExpenseArray == null) {
                        localExpenseArray = new ArrayList<>();
                    }
                    // The amount is stored as the raw typed text, such as "12.5", not as a number,
                    // together with the current attachment path, which may be null.
                    localExpenseArray.add(new ExpenseEntry(intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_NAME"), intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC"), expenseBuffer.toString(),attachedImagePath));
                    saveExpenses(localExpenseArray, "localdata",context);
                    Timber.d("ExpenseAppWidgetProvideonReceive: ARRAY EXIST");
                }else{
                    // With no saved list yet, the new list holds just this entry.
                    List<ExpenseEntry> localExpenseArray = new ArrayList<>();
                    localExpenseArray.add(new ExpenseEntry(intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_NAME"), intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC"), expenseBuffer.toString(),attachedImagePath));
                    saveExpenses(localExpenseArray, "localdata",context);
                    Timber.d("ExpenseAppWidgetProvideonReceive: ARRAY NOT EXIST");
                }
                // Once the entry is saved, the widget is rebuilt into the grid layout backed by
                // ExpenseWidgetRemoteViewsService, switching it back from the entry screen.
                Intent serviceIntent = new Intent(context, ExpenseWidgetRemoteViewsService.class);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                // Putting the intent's own URI form into its data makes intents that differ only
                // in extras compare as different, so the system does not reuse one adapter binding
                // for another.
                serviceIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // A fresh layout is used here because this instance does not hold the views from
                // earlier broadcasts.
                widgetViews = new RemoteViews(context.getPackageName(),
                        R.layout.expense_app_widget_provider);
                widgetViews.setRemoteAdapter(
                        R.id.gvExpWidget,
                        serviceIntent);

                // Re-arms the grid template so that tapping an item again sends TOAST_ACTION for
                // this widget id.
                Intent toastIntent = new Intent(context,ExpenseAppWidgetProvider.class);
                toastIntent.setAction("com.example.android.stackwidget.TOAST_ACTION");
                toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for this
                // action and replaces its extras with the current widget id.
                PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context,
                        0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widgetViews.setPendingIntentTemplate(R.id.gvExpWidget,
                        toastPendingIntent);
                // A full update replaces the entry-screen layout with the grid layout.
                mgr.updateAppWidget(appWidgetId,widgetViews);
            }else{
                // Reached when Done is pressed before any digit has been typed.
                Toast.makeText(context,"Please Eneter Expense",Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_ONE")) {
            // Each keypad action from here to BACKSAPCE is handled the same way; the view id in
            // EXTRA_ITEM_ID picks the key inside handleCalculatorAction.
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            // Passes the whole intent so the handler can read the view id and, for the attach
            // button, the image extra.
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_TWO")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_THREE")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_FOUR")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_FIVE")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_SIX")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_SEVEN")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_EIGHT")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_NINE")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_ZERO")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_DOT")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("com.example.android.stackwidget.CALC_ACTION_BACKSAPCE")) {
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            int idForClick= intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID",0);
            Timber.d("ExpenseAppWidgetProvideonReceive: "+idForClick);
            handleCalculatorAction(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals("choose_image_action")) {
            // This action is used by the chooser activity's intent. Here it reaches the calculator
            // handler only when attachedImagePath is an empty string; null and real paths are
            // ignored.
            int appWidgetId =intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            if("".equals(attachedImagePath)){
                handleCalculatorAction(context, mgr, appWidgetId, intent);
            }

        } else if (intent.getAction().equals("com.example.android.stackwidget.IMAGE_CHOOSER")) {
            // Reads the widget id under this literal key name, with 0 as the default if it is
            // absent.
            int appWidgetId =intent.getIntExtra("AppWidgetManager.EXTRA_APPWIDGET_ID",0);
            // A cancelled pick sends no path, and a toast without text throws.
            if (intent.getStringExtra("images") != null)
                Toast.makeText(context,intent.getStringExtra("images"),Toast.LENGTH_SHORT).show();
            // The image preview sits on the entry-screen layout, so that layout is inflated here.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.enter_expense);
            // Stores the path, grants read access and shows the circular thumbnail, but only when
            // an "images" extra is present.
            applyImageAttachment(intent, mgr, appWidgetId, remoteViews,context);
        }else {
            // Every action not handled above ends here, including the standard widget broadcasts
            // that super dispatches next.
            Timber.d("Error");
        }

        // Must run after the custom branches so AppWidgetProvider can route standard actions to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Appends one character and redraws the amount field. Callers must make sure expenseBuffer is
     * not null first.
     */
    private void appendDigit(String digit, final AppWidgetManager mgr, int appWidgetId, RemoteViews remoteViews) {
        // Caps the amount at 7 characters, for example "1234.56". An eighth press is silently
        // ignored, and the widget is not redrawn.
        if (expenseBuffer.length() < 7) {
            expenseBuffer.append(digit);
            Timber.d("ExpenseAppWidgetProvideenterInEditText: "+digit);
            remoteViews.setTextViewText(R.id.edtEnterExpense, expenseBuffer.toString());
            mgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Uses the "images" extra both as a Uri, for the permission grant, and as a file path, for
     * decoding the thumbnail.
     */
    private void applyImageAttachment(Intent intent, AppWidgetManager mgr, int appWidgetId, RemoteViews remoteViews,Context context) {

        if (intent.getStringExtra("images") != null) {
            Timber.d("ExpenseAppWidgetProvideenterInEditText: " + intent);
            // A missing extra skips all of this, so a cancelled pick leaves the earlier attachment
            // in place.
            Uri imageUri = Uri.parse(intent.getStringExtra("images"));
            // This path is what the next Done press saves with the entry.
            attachedImagePath = intent.getStringExtra("images");
            grantHomeUriAccess(context, imageUri);
            // createCircularThumbnail returns null when the file can't be read, so the button then
            // gets a null bitmap.
            remoteViews.setImageViewBitmap(R.id.btnFileAttach, createCircularThumbnail(intent.getStringExtra("images")));
            mgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Removes the last typed character and redraws. With an empty buffer nothing happens and the
     * widget is not updated.
     */
    private void removeLastDigit(final AppWidgetManager mgr, int appWidgetId, RemoteViews remoteViews) {
        if (expenseBuffer.length() != 0) {
            expenseBuffer.deleteCharAt(expenseBuffer.length() - 1);
            remoteViews.setTextViewText(R.id.edtEnterExpense, expenseBuffer.toString());
            mgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Builds the grid screen for each widget id in the batch: an adapter, a template for item
     * taps, a click on the title text and the image-attach button.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Timber.d("ExpenseAppWidgetProvideonUpdate: " );
        // Each id gets its own RemoteViews and adapter intent, so each widget binds to its own
        // widget id.
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Here we setup the intent which points to the ExpenseWidgetRemoteViewsService
            // which will  provide the views for this collection.
            Intent serviceIntent = new Intent(context, ExpenseWidgetRemoteViewsService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            // Encodes the extras into the data URI so adapters for different widget ids are not
            // treated as the same intent.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Kept in widgetViews; each later setter adds to this object, and the updates below
            // push its accumulated state.
            widgetViews = new RemoteViews(context.getPackageName(),
                    R.layout.expense_app_widget_provider);
            widgetViews.setRemoteAdapter(
                    R.id.gvExpWidget,
                    serviceIntent);
            // The first push shows the grid; the template and click handlers added below reach the
            // host through the later updates.
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);

            // This section makes it possible for items to have individualized
            // behavior. It does this by setting up a pending intent template.
            // Individuals items of a collection cannot set up their own pending
            // intents. Instead,  the collection as a whole sets up a pending
            // intent template, and the individual items set a fillInIntent
            // to create unique behavior on an item-by-item basis.
            Intent toastIntent = new Intent(context,
                    ExpenseAppWidgetProvider.class);

            // Set the action for the intent.
            // When the user touches a particular view, it will have the effect of
            // broadcasting TOAST_ACTION.
            toastIntent.setAction("com.example.android.stackwidget.TOAST_ACTION");
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one template pending intent for
            // TOAST_ACTION and refreshes its widget-id extra.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context,
                    0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setPendingIntentTemplate(R.id.gvExpWidget,
                    toastPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);
            Timber.d("Toast Action" );

            // A bare intent for this provider with no action, wrapped in an activity pending
            // intent with request code 11 and bound to the title text.
            Intent myIntent = new Intent(context, ExpenseAppWidgetProvider.class);
            PendingIntent textViewPendingIntent =
                    PendingIntent.getActivity(context, 11, myIntent, 0);

            // Makes sure the grid is showing on this layout.
            widgetViews.setViewVisibility(R.id.gvExpWidget, View.VISIBLE);
            widgetViews.setOnClickPendingIntent(R.id.textView, textViewPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i],widgetViews);

            // The attach button launches ImageChooserActivity directly, with the widget id so the
            // result can be routed back.
            Intent chooseImageIntent = new Intent(context,
                    ImageChooserActivity.class);

            chooseImageIntent.setAction("choose_image_action");
            chooseImageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            chooseImageIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM", "ChooseImage");
            // Request code 9001 with FLAG_UPDATE_CURRENT; the same code and action are used in
            // refreshWidget, so both bind the same pending intent, updated with the latest widget
            // id.
            PendingIntent chooseImagePendingIntent = PendingIntent.getActivity(context,
                    9001, chooseImageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.btnFileAttach,
                    chooseImagePendingIntent);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i],widgetViews);

        }
        // Lets the base class finish its own update handling after all ids have been processed.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Switches one widget to the entry screen for the item described by the incoming intent. It
     * resets the amount and attachment, then binds the Done, attach and keypad buttons. The
     * setters add up on one RemoteViews, so each updateAppWidget call pushes every binding made so
     * far, and the last call carries them all.
     */
    void refreshWidget(Context context, final AppWidgetManager mgr, int appWidgetId, Intent intent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.enter_expense);
        // Starts every entry with an empty amount, even if an earlier one was left unfinished.
        expenseBuffer = new StringBuilder();
        // Clears the attachment so a new entry never inherits the previous image.
        attachedImagePath = null;
        //updating Expense Grid
        Intent gridViewServiceIntent = new Intent(context, EnterExpenseRemoteViewsService.class);
        // The widget id goes into the extras, and the next line folds it into the data URI so each
        // widget gets its own adapter binding.
        gridViewServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Binds the entry screen's grid view to EnterExpenseRemoteViewsService for this widget id.
        remoteViews.setRemoteAdapter(appWidgetId, R.id.gvExpWidget, gridViewServiceIntent);
        // Asks the host to reload the grid's items, so the collection is fetched again.
        mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gvExpWidget);

        //setting action click
        Intent clickIntent = new Intent(context, ExpenseAppWidgetProvider.class);
        // Done broadcasts CLICK_ACTION back to this provider, carrying the item's name and
        // description so onReceive can build the entry.
        clickIntent.setAction("com.example.android.stackwidget.CLICK_ACTION");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Copies the item fields from the tap intent into the Done intent. FLAG_UPDATE_CURRENT
        // below replaces any extras left from an earlier item.
        clickIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM_NAME", intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_NAME"));
        clickIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC", intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC"));
        clickIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", 24552);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Request code 1 is shared by Done and every keypad intent; they stay separate pending
        // intents because each has its own action.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context,
                1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tvEnterExpenseDone,
                clickPendingIntent);
        // Pushes the entry layout with the adapter and Done binding to the widget.
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //setting Description
        remoteViews.setTextViewText(R.id.tvEnterExpenseLabel, intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC"));
        // Shows the item description as the screen's label.
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //setting Initials of words
        String initials ="";
        // Builds initials from the description by taking the first character of each
        // space-separated word. Empty pieces from repeated spaces are skipped, so "Grocery  store"
        // gives "Gs".
        String line = intent.getStringExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC");
        for(String s : line.split(" "))
            if (!s.isEmpty())
                initials+= s.charAt(0);
        // Places the initials computed above in the screen's initials view.
        remoteViews.setTextViewText(R.id.initials,initials);

        // Same attach-button binding as onUpdate, made again because this layout is a new
        // RemoteViews without it.
        Intent chooseImageIntent = new Intent(context,
                ImageChooserActivity.class);

        chooseImageIntent.setAction("choose_image_action");
        chooseImageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        chooseImageIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM", "ChooseImage");
        // Request code 9001 with FLAG_UPDATE_CURRENT, so this updates the pending intent created
        // in onUpdate rather than making a new one.
        PendingIntent chooseImagePendingIntent = PendingIntent.getActivity(context,
                9001, chooseImageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnFileAttach,
                chooseImagePendingIntent);
        mgr.updateAppWidget(appWidgetId, remoteViews);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,remoteViews);
        
        //ACTION ONE
        Intent clickIntentOne = new Intent(context, ExpenseAppWidgetProvider.class);
        // Each key from ONE to BACKSAPCE follows this pattern: its own action, the widget id, and
        // its own view id as EXTRA_ITEM_ID.
        clickIntentOne.setAction("com.example.android.stackwidget.CALC_ACTION_ONE");
        clickIntentOne.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // handleCalculatorAction chooses the digit from this view id, not from the action string.
        clickIntentOne.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseOne);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Request code 1 with a distinct action per key gives each key its own pending intent.
        PendingIntent clickPendingIntentOne = PendingIntent.getBroadcast(context,
                1, clickIntentOne, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseOne,
                clickPendingIntentOne);
        // Each key binding is pushed as soon as it is added; the final push at the end carries
        // every key.
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION TWO
        Intent clickIntentTwo = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentTwo.setAction("com.example.android.stackwidget.CALC_ACTION_TWO");
        clickIntentTwo.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentTwo.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseTwo);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentTwo = PendingIntent.getBroadcast(context,
                1, clickIntentTwo, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseTwo,
                clickPendingIntentTwo);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION THREE
        Intent clickIntentThree = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentThree.setAction("com.example.android.stackwidget.CALC_ACTION_THREE");
        clickIntentThree.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentThree.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseThree);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentThree = PendingIntent.getBroadcast(context,
                1, clickIntentThree, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseThree,
                clickPendingIntentThree);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION FOUR
        Intent clickIntentFour = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentFour.setAction("com.example.android.stackwidget.CALC_ACTION_FOUR");
        clickIntentFour.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentFour.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseFour);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentFour = PendingIntent.getBroadcast(context,
                1, clickIntentFour, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseFour,
                clickPendingIntentFour);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION FIVE
        Intent clickIntentFive = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentFive.setAction("com.example.android.stackwidget.CALC_ACTION_FIVE");
        clickIntentFive.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentFive.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseFive);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentFive = PendingIntent.getBroadcast(context,
                1, clickIntentFive, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseFive,
                clickPendingIntentFive);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION SIX
        Intent clickIntentSix = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentSix.setAction("com.example.android.stackwidget.CALC_ACTION_SIX");
        clickIntentSix.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentSix.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseSix);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentSix = PendingIntent.getBroadcast(context,
                1, clickIntentSix, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseSix,
                clickPendingIntentSix);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION SEVEN
        Intent clickIntentSeven = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentSeven.setAction("com.example.android.stackwidget.CALC_ACTION_SEVEN");
        clickIntentSeven.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentSeven.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseSeven);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentSeven = PendingIntent.getBroadcast(context,
                1, clickIntentSeven, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseSeven,
                clickPendingIntentSeven);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION EIGHT
        Intent clickIntentEight = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentEight.setAction("com.example.android.stackwidget.CALC_ACTION_EIGHT");
        clickIntentEight.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentEight.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseEight);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentEight = PendingIntent.getBroadcast(context,
                1, clickIntentEight, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseEight,
                clickPendingIntentEight);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION NINE
        Intent clickIntentNine = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentNine.setAction("com.example.android.stackwidget.CALC_ACTION_NINE");
        clickIntentNine.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentNine.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseNine);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentNine = PendingIntent.getBroadcast(context,
                1, clickIntentNine, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseNine,
                clickPendingIntentNine);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION ZERO
        Intent clickIntentZero = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentZero.setAction("com.example.android.stackwidget.CALC_ACTION_ZERO");
        clickIntentZero.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentZero.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseZero);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentZero = PendingIntent.getBroadcast(context,
                1, clickIntentZero, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseZero,
                clickPendingIntentZero);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION DOT
        Intent clickIntentDot = new Intent(context, ExpenseAppWidgetProvider.class);
        clickIntentDot.setAction("com.example.android.stackwidget.CALC_ACTION_DOT");
        clickIntentDot.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentDot.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseDot);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentDot = PendingIntent.getBroadcast(context,
                1, clickIntentDot, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseDot,
                clickPendingIntentDot);
        mgr.updateAppWidget(appWidgetId, remoteViews);

        //ACTION BACKSPACE
        Intent clickIntentBackspace = new Intent(context, ExpenseAppWidgetProvider.class);
        // The action string is spelled exactly as onReceive expects, so the two must change
        // together.
        clickIntentBackspace.setAction("com.example.android.stackwidget.CALC_ACTION_BACKSAPCE");
        clickIntentBackspace.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentBackspace.putExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", R.id.btnEnterExpenseBackSpace);
        gridViewServiceIntent.setData(Uri.parse(gridViewServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentBackspace = PendingIntent.getBroadcast(context,
                1, clickIntentBackspace, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnEnterExpenseBackSpace,
                clickPendingIntentBackspace);
        // The last push holds every binding set up in this method.
        mgr.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Maps a key's view id to an edit of expenseBuffer and redraws the amount on a fresh
     * entry-screen RemoteViews. Ids of non-key views return at once, and an id matching no branch
     * does nothing.
     */
    private void handleCalculatorAction(Context context, AppWidgetManager mgr, int appWidgetId, Intent intent) {

        // A new RemoteViews per press; only the amount text or the thumbnail is set on it before
        // it is pushed.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.enter_expense);
        // A new process holds no buffer yet: its keys start from an empty amount.
        if (expenseBuffer == null)
            expenseBuffer = new StringBuilder();

        // Defaults to 0 when the extra is missing, which matches none of the branches below.
        int idForClick = intent.getIntExtra("com.example.android.stackwidget.EXTRA_ITEM_ID", 0);
        Timber.d("ExpenseAppWidgetProvideupdateCalcWidget: " + idForClick);

        // Taps on the amount field, symbol, label or Done button are not keypad input and leave
        // the buffer untouched.
        if (idForClick == R.id.edtEnterExpense || idForClick == R.id.ivEnterExpenseSymbol ||
                idForClick==R.id.tvEnterExpenseLabel || idForClick==R.id.tvEnterExpenseDone)
            return;

        // Digits 0 to 9 append their character, subject to the 7-character cap in appendDigit.
        if (idForClick == R.id.btnEnterExpenseOne)
            appendDigit("1", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseTwo)
            appendDigit("2", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseThree)
            appendDigit("3", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseFour)
            appendDigit("4", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseFive)
            appendDigit("5", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseSix)
            appendDigit("6", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseSeven)
            appendDigit("7", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseEight)
            appendDigit("8", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseNine)
            appendDigit("9", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseZero)
            appendDigit("0", mgr, appWidgetId, remoteViews);
        else if (idForClick == R.id.btnEnterExpenseDot){
            // A dot is refused as the first character, so an amount never starts with ".".
            if (expenseBuffer.length()==0)
                return;
            // Allows only one decimal point: "12" becomes "12.", and a second dot press is
            // ignored.
            if(expenseBuffer.toString().contains("."))
                return;
            // Goes through appendDigit, so the dot also counts toward the 7-character cap.
            appendDigit(".", mgr, appWidgetId, remoteViews);
        }
        else if (idForClick == R.id.btnEnterExpenseBackSpace)
            removeLastDigit(mgr, appWidgetId, remoteViews);
        else if(idForClick == R.id.btnFileAttach)
            applyImageAttachment(intent, mgr, appWidgetId, remoteViews,context);
    }

    /**
     * Grants read permission on the URI to the package of every activity that resolves as a home
     * launcher.
     */
    protected void grantHomeUriAccess(Context context, Uri uri) {
        PackageManager pm = context.getPackageManager();

        // Find the home launcher because it needs to be allowed to read this
        // URI.
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);

        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category;
        // several launchers may be installed, and each one gets the grant.
        List<ResolveInfo> homeLaunchers = pm.queryIntentActivities(homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo launcher : homeLaunchers) {
            String packageName = launcher.activityInfo.packageName;

            // If no launcher resolves, the loop grants nothing and no error is raised.
            context.grantUriPermission(packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Serialises the whole list to JSON and overwrites the stored "localdata" string. The list
     * must be non-empty when an attachment path is set, because the last element is written to.
     */
    public void saveExpenses(List<ExpenseEntry> expenses, String key, Context context){
        // Stamps the current attachment onto the newest entry, which onReceive has just appended.
        if (attachedImagePath!=null)
            expenses.get(expenses.size()-1).setImagePath(attachedImagePath);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // Gson writes each ExpenseEntry's fields by reflection into a JSON array.
        String expensesJson = gson.toJson(expenses);
        // The list is always written under "localdata", the key onReceive checks and reads from.
        editor.putString("localdata", expensesJson);
        // apply() writes to disk in the background, so the call returns before the data is stored.
        editor.apply();
    }

    /**
     * Reads the JSON stored under key and turns it back into a list of ExpenseEntry. It returns
     * null when the key is absent, because Gson maps a null string to null; onReceive replaces
     * that with an empty list.
     */
    public List<ExpenseEntry> loadExpenses(String key,Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String expensesJson = prefs.getString(key, null);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ExpenseEntry objects instead of plain maps.
        Type type = new TypeToken<List<ExpenseEntry>>() {}.getType();
        return gson.fromJson(expensesJson, type);
    }

    /**
     * Decodes the image file at the path, crops it to a centred square and masks it to a circle
     * with a transparent outside. It returns null if the file can't be opened or decoded.
     */
    public Bitmap createCircularThumbnail(String thumbnailPath) {
        Bitmap bitmap=null;
        try {
            // The string is treated as a plain file path here, even though applyImageAttachment
            // also parses it as a Uri.
            File selectedImage = new File(thumbnailPath);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Asks for ARGB_8888 so the decoded pixels keep full colour and alpha.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream in = new FileInputStream(selectedImage)) {
                // The stream is closed by try-with-resources whether decoding succeeds or fails.
                bitmap = BitmapFactory.decodeStream(in,null,bmOptions);
            }

        } catch (Exception e) {
            // Any error, such as a missing file, is only printed; bitmap stays null and the check
            // below returns null.
            e.printStackTrace();
        }
        // An image that can't be read or decoded gives no thumbnail.
        if (bitmap == null)
            return null;
        // Centre-crops to a square whose side is the shorter edge; a 400x300 image becomes
        // 300x300.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap,minSide(bitmap), minSide(bitmap));

        // An ARGB_8888 output bitmap is needed so the corners outside the circle can be
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());


        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent before drawing the mask.
        canvas.drawARGB(0, 0, 0, 0);
        // Draws an opaque circle filling the square: for 300x300 its centre is (150,150) and its
        // radius 150.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the source image only where the circle has already been drawn, so
        // everything outside it stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rectangle is used as source and destination, so the image is copied at its own
        // size without scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The result is as large as the cropped square, which is the size the button receives.
        return output;
    }

    /**
     * Returns the shorter of the bitmap's width and height, used as the side of the square crop.
     */
    public int minSide(Bitmap bitmap){
        return Math.min(bitmap.getWidth(),bitmap.getHeight());
    }
}
