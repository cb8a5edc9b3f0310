/*
 * Feeds the keypad screen's saved-expense list to the widget host. Each onGetViewFactory call
 * builds a factory on the application context. The host's onDataSetChanged reloads the list
 * through ExpenseAppWidgetProvider.loadExpenses, and getCount and getViewAt then serve the list as
 * it stood after that reload.
 */
package com.valvotix.visioncomponent.Widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valvotix.location.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the keypad screen's grid: the expenses saved so far in "localdata".
 */
public class EnterExpenseRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SavedExpenseFactory(getApplicationContext());
    }

    static class SavedExpenseFactory implements RemoteViewsFactory {
        private final Context context;
        /**
         * Starts empty, so getCount is 0 if the host asks before the first onDataSetChanged.
         */
        private List<ExpenseEntry> expenses = new ArrayList<>();

        SavedExpenseFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // A provider instance is created only to read the list. A null result becomes an empty
            // list, so getCount and getViewAt need no null checks.
            List<ExpenseEntry> saved = new ExpenseAppWidgetProvider().loadExpenses("localdata", context);
            expenses = saved != null ? saved : new ArrayList<ExpenseEntry>();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return expenses.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // The host asks only for positions from 0 to getCount() - 1 of the list loaded by the
            // last reload.
            ExpenseEntry expense = expenses.get(position);
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.enter_expense_item);
            item.setTextViewText(R.id.tvSavedExpenseDescr, expense.getCategoryDescr());
            item.setTextViewText(R.id.tvSavedExpenseAmount, expense.getAmount());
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
            // The id is the position itself, so the entry at 0 always has id 0.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
