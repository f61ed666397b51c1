/*
 * Shows one button per section in a RecyclerView, laid out by a column grid whose column count
 * comes from a resource. Subclasses choose the sections by overriding getSectionClassNames. The
 * adapter reads the section names and titles once, when it is constructed, and drops the entry
 * whose name equals the running activity's own simple class name. Each bound button gets a click
 * listener that acts for only one section class, which it runs through runIntent with this
 * activity.
 */
package com.obnelix.rekamansuarahantu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Base activity of screens that show the app's sections as a grid of buttons, with a content-ad
 * area below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_recycler);

      RecyclerView recyclerView = findViewById(R.id.recycler_view);
      // The column count is an integer resource, so it can vary with the device configuration.
      recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
      recyclerView.setAdapter(new SectionAdapter());
   }

   /**
    * The simple class names of the app's sections, in this package.
    */
   protected String[] getSectionClassNames()
   {
      return getResources().getStringArray(R.array.section_class_names);
   }

   /**
    * One button per section other than this screen; a tap runs that section.
    */
   private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
   {
      private final ArrayList<String> classNames = new ArrayList<>();
      private final ArrayList<String> titles = new ArrayList<>();

      SectionAdapter()
      {
         String[] sectionClassNames = getSectionClassNames();
         String[] sectionTitles = getResources().getStringArray(R.array.section_titles);

         for (int i = 0; i < sectionClassNames.length; ++i)
         {
            // Names and titles are paired by index, so section_titles must be at least as long as
            // section_class_names. The screen's own entry is skipped, so no button reopens the
            // screen that is already showing.
            if (!sectionClassNames[i].equals(AndromoRecyclerActivity.this.getClass().getSimpleName()))
            {
               classNames.add(sectionClassNames[i]);
               titles.add(sectionTitles[i]);
            }
         }
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         // Each item is a bare Button created in code. The empty anonymous subclass exists because
         // ViewHolder is abstract.
         return new RecyclerView.ViewHolder(new Button(parent.getContext())) { };
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
      {
         final String className = classNames.get(position);
         Button button = (Button)holder.itemView;
         button.setText(titles.get(position));
         button.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // className is captured at each bind, so a recycled button's old listener is
               // replaced by one for its new position.
               if (Googleplay_1581660926_14c3b92bb1.class.getSimpleName().equals(className))
               {
                  new Googleplay_1581660926_14c3b92bb1().runIntent(AndromoRecyclerActivity.this);
               }
            }
         });
      }

      @Override
      public int getItemCount()
      {
         return classNames.size();
      }
   }
}
