/*
 * Fills list rows from a cursor using the layout given to the constructor. Each row's title view
 * shows the "title" column.
 */
package com.pelrero.omniid.omnitel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class CityAdapter extends CursorAdapter {
   public static final String TAG = "CityAdapter";
   private   int		 layout;
   protected Context mContext;

   /**
    * The layout id is kept for newView, which inflates it for every new row.
    */
   public CityAdapter (Context context, int layout, Cursor c) {
      super(context, c);

      this.layout = layout;
      this.mContext = context;
   }

   public void changeCursor (Cursor c) {
      super.changeCursor(c);
   }

   public void bindView(View view, Context context, Cursor cursor) {
      bindFieldString(view, cursor, "title", R.id.title);
   }

   /**
    * A null column hides the view with INVISIBLE, which still keeps its space, so rows stay the
    * same height. If the layout lacks the view id, the field is skipped.
    */
   private void bindFieldString (View view, Cursor cursor, String fieldColumn, int fieldViewId) {
      View fieldView = view.findViewById(fieldViewId);
      if (fieldView != null) {
         if (cursor.isNull(cursor.getColumnIndex(fieldColumn))) {
            fieldView.setVisibility(View.INVISIBLE);
         } else {
            fieldView.setVisibility(View.VISIBLE);

            ((TextView)fieldView).setText(Utils.getCursorString(cursor, fieldColumn));
         }
      }

   }


   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(context);
      View current = inflater.inflate(layout, parent, false);
      // Applied to the parent list each time a row is created, so no descendant of the list takes
      // focus.
      parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      return current;
   }
}
