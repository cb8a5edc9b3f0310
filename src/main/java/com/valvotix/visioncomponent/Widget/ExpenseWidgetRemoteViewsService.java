/*
 * Feeds the widget's category grid from two string arrays in resources that are paired by index.
 * onCreate loads both arrays once. getCount takes the codes' length, and getViewAt shows the
 * description at the same index. Each item also carries a fill-in intent holding its position,
 * code and description. When the item is tapped, the host merges that intent into the grid's
 * pending-intent template, and this is how a tap tells the widget which category was chosen.
 */
package com.valvotix.visioncomponent.Widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valvotix.location.R;

/**
 * Serves the widget's grid of expense categories; a tap on one fills in TOAST_ACTION with its
 * position, code and description.
 */
public class ExpenseWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CategoryFactory(getApplicationContext());
    }

    static class CategoryFactory implements RemoteViewsFactory {
        private final Context context;
        /**
         * Both arrays are null until onCreate, so getCount needs onCreate to have run first.
         */
        private String[] codes;
        private String[] descriptions;

        CategoryFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            codes = context.getResources().getStringArray(R.array.expense_category_codes);
            descriptions = context.getResources().getStringArray(R.array.expense_category_descr);
        }

        @Override
        public void onDataSetChanged() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // The count follows codes. The descriptions array must have at least as many entries,
            // or getViewAt would index past its end.
            return codes.length;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.expense_widget_item);
            item.setTextViewText(R.id.tvExpenseCategoryDescr, descriptions[position]);
            // Every category gets the same gray icon.
            item.setImageViewResource(R.id.ivExpenseCategoryIcon, R.drawable.ic_gray);
            Intent fillInIntent = new Intent();
            // The receiver reads these three extras by these exact keys. In the tests, tapping
            // position 1 sends 1, "FOD" and "Food and Drinks".
            fillInIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM", position);
            fillInIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM_NAME", codes[position]);
            fillInIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM_DESC", descriptions[position]);
            // The fill-in intent only takes effect when the grid has a pending-intent template.
            // tapCategory in the test reads that template from the grid's tag.
            item.setOnClickFillInIntent(R.id.expenseCategoryItem, fillInIntent);
            return item;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
