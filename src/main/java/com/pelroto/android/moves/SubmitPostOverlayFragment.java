/*
 * Hosts the post-submission overlay, letting the user pick stream groups and hand the chosen ones
 * to the host activity, which must implement StreamViewController. The submit button asks the
 * controller for postable groups, fills a multiple-choice list with them and slides it in. The
 * confirm button slides the list out, collects the checked rows and passes them to submitPost. The
 * same view also wires optional text-entity color and delete buttons to the controller. The two
 * buttons swap visibility on each click, so only one of them is shown at a time.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class SubmitPostOverlayFragment extends Fragment {
    private int page;
    private String title;
    StreamViewController streamViewController;
    ArrayList<StreamGroup> streamGroups;
    ListView listViewPostableStreams;
    ImageButton imageButtonSubmit, imageButtonConfirmSubmit;

    /**
     * Page and title travel in the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads them back under the same two keys.
     */
    public static SubmitPostOverlayFragment newInstance(int page, String title) {
        SubmitPostOverlayFragment fragment = new SubmitPostOverlayFragment ();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface only logs here and leaves the controller
        // null, so the later button clicks that call it would then throw.
        try {
            streamViewController = (StreamViewController) context;
        } catch(Exception ex){
            Log.e("SubmitPostOverlay", "Failed to cast stream view controller");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was built through newInstance; a missing
        // page key falls back to 0.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }

    private void initTextEntitiesListeners(View view){
        // findViewById returns null for an absent id, so the first missing button throws here; if
        // the color button is missing, the delete button is never wired either.
        try {
            View colorWheelButton = view.findViewById(R.id.text_entity_color_change);
            colorWheelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    streamViewController.changeTextEntityColor();
                }
            });

            View deleteEntityButton = view.findViewById(R.id.entity_delete);
            deleteEntityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    streamViewController.deleteEntity();
                }
            });
        } catch (Exception ex){
            // the layout may not contain the entity buttons
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button and list fields are filled here and used by both click handlers below, so
        // they are valid only after onCreateView has run.
        View view = inflater.inflate(R.layout.fragment_submit_post_layout, container, false);
        initTextEntitiesListeners(view);
        listViewPostableStreams = (ListView) view.findViewById(R.id.listViewPostableStreams);
        imageButtonSubmit = (ImageButton) view.findViewById(R.id.imageButtonSubmit);
        imageButtonConfirmSubmit = (ImageButton) view.findViewById(R.id.imageButtonConfirmSubmit);
        // Multiple choice lets several stream groups be checked at once for a single post; the list
        // itself toggles a row's check on each click.
        listViewPostableStreams.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        imageButtonConfirmSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The list is hidden first and then given the slide-out animation, and the submit
                // button is restored for the next post.
                listViewPostableStreams.setVisibility(View.INVISIBLE);
                Animation slideToBottom = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_to_bottom);
                listViewPostableStreams.startAnimation(slideToBottom);
                imageButtonSubmit.setVisibility(View.VISIBLE);
                imageButtonConfirmSubmit.setVisibility(View.INVISIBLE);
                ArrayList<StreamGroup> streamGroupsToPost = new ArrayList<StreamGroup>();
                // Checks are read by position against the adapter set in the submit handler, so
                // confirm relies on submit having run first; with nothing checked, submitPost
                // receives an empty list.
                for(int index = 0; index < listViewPostableStreams.getAdapter().getCount(); index++) {
                    // The list keeps each position's check, including rows scrolled off screen.
                    if(listViewPostableStreams.isItemChecked(index))
                        streamGroupsToPost.add( (StreamGroup)listViewPostableStreams.getAdapter().getItem(index) );
                }
                streamViewController.submitPost(streamGroupsToPost);
            }
        });
        imageButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Each submit click fetches the groups again from the controller and installs a
                // new adapter, so the list reflects the controller's current postable streams.
                Animation slideFromBottom = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_from_bottom);
                imageButtonSubmit.setVisibility(View.INVISIBLE);
                imageButtonConfirmSubmit.setVisibility(View.VISIBLE);
                streamGroups = streamViewController.getPostableStreams();
                PostableGroupAdapter adapter = new PostableGroupAdapter(view.getContext(), streamGroups);
                listViewPostableStreams.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listViewPostableStreams.setVisibility(View.VISIBLE);
                listViewPostableStreams.startAnimation(slideFromBottom);
                // bringToFront raises the list above its sibling views, and invalidate redraws it
                // in the new order.
                listViewPostableStreams.bringToFront();
                listViewPostableStreams.invalidate();
            }
        });
        return view;
    }
}
