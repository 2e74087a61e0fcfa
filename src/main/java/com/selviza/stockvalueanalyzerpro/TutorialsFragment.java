/*
 * Lists tutorial videos by group and opens the tapped one in TutorialViewFragment. The groups come
 * from the application-level saved state when the field is initialized, or else from
 * TutorialsHelper; onSaveInstanceState stores them again. The adapter flattens the groups into
 * rows. With one group the rows are only its links; with several groups each group contributes a
 * header row followed by its links. getMyObject maps a row position back to a group or a link, and
 * the item id, view type and view all depend on it.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.VideoLink;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.VideoLinkGroup;

import java.util.ArrayList;

public class TutorialsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         View view = inflater.inflate(R.layout.fragment_tutorials, container, false);

         ListView tutorial_list = (ListView)view.findViewById(R.id.tutorial_list);

        Activity activity = this.getActivity();
        activity.setTitle(getString(R.string.title_activity_tutorials));
        setHasOptionsMenu(true);

        // load the content when there is no saved state
        if(videoLinkGroups == null) {
            videoLinkGroups = TutorialsHelper.getTutorialContent();
        }

        final TutorialAdapter adapter = new TutorialAdapter();
        tutorial_list.setAdapter(adapter);

        tutorial_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are not clickable targets and return at once.
                Object object = adapter.getMyObject(position);

                if(object instanceof VideoLinkGroup)
                    return;

                Gson gson = new Gson();

                Bundle bdl = new Bundle();
                // The link travels as JSON, which TutorialViewFragment parses back into a
                // VideoLink.
                bdl.putString("EXTRA_START_DATA", gson.toJson(object));

                // clear last saved state
                MyApplication.getMyApplication().setFragmentSavedState(TutorialViewFragment.class.getSimpleName(), null);

                Fragment frg = new TutorialViewFragment();
                frg.setArguments(bdl);

                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                // This will replace whatever fragment is in R.id.main_content_container with an instance
                ft.replace(R.id.main_content_container, frg);

                // This is so we can navigate back to this fragment
                ft.addToBackStack(null);

                // Tell the FragmentManager to commit these changes
                ft.commit();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tutorials_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), videoLinkGroups);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs at construction and reads the shared slot keyed by this class's simple name; null there
     * makes onCreateView load the content afresh.
     */
    ArrayList<VideoLinkGroup> videoLinkGroups = (ArrayList<VideoLinkGroup>)MyApplication.getMyApplication().getFragmentSavedState(
            this.getClass().getSimpleName());

    private class TutorialAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            // For example, groups of 2 and 3 links give (2+1)+(3+1) = 7 rows, while a single group
            // of 4 links gives 4, since a lone group has no header.
            if(videoLinkGroups.size() < 1)
                return 0;

            if(videoLinkGroups.size() == 1)
                return videoLinkGroups.get(0).VideoLinks.size();

            int count = 0;
            for(VideoLinkGroup group : videoLinkGroups)
                count += (group.VideoLinks.size() + 1); // add 1 to include section header

            return count;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; row data is fetched through getMyObject.
            return  i;
        }

        /**
         * Walks the groups while lastIndex holds the row of the current group's header. For sizes
         * 2 and 3, rows 0 and 3 are headers; for position 5 the first group fails 5 < 3, so
         * lastIndex becomes 3, then 5 < 7 holds, diff is 2, and the second group's link at index 1
         * is returned.
         */
        public Object getMyObject(int position) {

            if(videoLinkGroups.size() == 1)
                return videoLinkGroups.get(0).VideoLinks.get(position);

            int lastIndex = 0;

            for(int i = 0; i < videoLinkGroups.size(); i++) {
                int size = videoLinkGroups.get(i).VideoLinks.size();

                if (position < ( lastIndex + size + 1)) {

                    int diff = position - lastIndex;

                    // A diff of 0 is the group's header row.
                    if(diff == 0)
                        return videoLinkGroups.get(i);

                    if((diff -1) < size)
                        return videoLinkGroups.get(i).VideoLinks.get(diff - 1);

                    return videoLinkGroups.get(0).VideoLinks.get(position);
                }

                lastIndex = lastIndex + size + 1;
            }

            return videoLinkGroups.get(0).VideoLinks.get(position);
        }


        @Override
        public long getItemId(int i) {

            // The layout resource id doubles as the item id, and getView uses it both to inflate
            // and to tag a view for reuse.
            if(getMyObject(i) instanceof VideoLinkGroup)
                return R.layout.tutorial_section_header;

            return R.layout.tutorial_link_cell;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns, SECTION_HEADER and USUAL_LINE.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            if(getMyObject(position) instanceof VideoLinkGroup)
                return SECTION_HEADER;

            return USUAL_LINE;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final int TYPE = getItemViewType(i);
            final int ID = (int)getItemId(i);

            // Each inflated view has its id set to its layout id, so a recycled view built from
            // the other layout is dropped and inflated again.
            if(view != null && view.getId() != ID)
                view = null;

            if(view == null) {
                view = getActivity().getLayoutInflater().inflate(ID, null);
                view.setId(ID);
            }

            if(TYPE == SECTION_HEADER) {
                TextView header = (TextView) view.findViewById(R.id.header);
                header.setText(((VideoLinkGroup)getMyObject(i)).Name);
            } else {
                VideoLink videoLink = (VideoLink)getMyObject(i);

                TextView header = (TextView) view.findViewById(R.id.header);
                header.setText(videoLink.Title);

                TextView description = (TextView) view.findViewById(R.id.description);
                description.setText(videoLink.Description);

                TextView playTime = (TextView) view.findViewById(R.id.play_time);
                // The play time is inserted into the tutorial_format_play_time string resource.
                playTime.setText(String.format(getString(R.string.tutorial_format_play_time), videoLink.PlayTime));
            }

            return view;
        }

        private static final int SECTION_HEADER = 0;
        private static final int USUAL_LINE = 1;
    }
}
