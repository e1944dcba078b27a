/*
 * Shows topics and their concepts as cards in a RecyclerView through TopicListAdapter. The list
 * holds either all topics from ContentParser or only the topic passed to the constructor. When a
 * search string is set, only concepts whose title or search terms contain it are kept. A topic
 * with no match is dropped, and a matching topic is rebuilt holding only its matched concepts.
 */
package com.lanvivo.Algemator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/* TOPICS LIST FRAGMENT
This fragment manages the list of cards shown from reading topics and concepts from ContentParser
 */

public class TopicsListFragment extends Fragment {


    // MEMBER VARIABLES

    public Topic topic;
    public String search;
    public TopicListAdapter topicListAdapter;


    // METHODS

    public TopicsListFragment() {

    }

    public TopicsListFragment(Topic topic) {

        this.topic = topic;
    }

    public TopicsListFragment(String search) {

        this.search = search;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_topics_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The RecyclerView is looked up in the activity's view hierarchy, not in the view this
        // fragment inflated.
        RecyclerView recyclerView = getActivity().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<Topic> topics = new ArrayList<>();
        if (this.topic == null)
            topics = ContentParser.sharedInstance.getTopics();
        else
            topics.add(this.topic);

        if (this.search != null) {

            ArrayList<Topic> kept = new ArrayList<>();

            for (Topic topic:
                 topics) {

                ArrayList<Concept> foundConcepts = new ArrayList<>();

                for (Concept concept:
                     topic.concepts) {

                    // Labelled block: break means the concept matched and falls through to
                    // foundConcepts.add, while continue skips the concept. The test is a
                    // case-insensitive substring match, so searching "tri" matches a title
                    // "Triangle".
                    searchBlock:
                    {

                        if (concept.title.toLowerCase().contains(this.search.toLowerCase())) {

                            break searchBlock;
                        }

                        for (String term:
                                concept.search) {

                            if (term.toLowerCase().contains(this.search.toLowerCase())) {

                                break searchBlock;
                            }
                        }

                        continue;
                    }

                    foundConcepts.add(concept);
                }

                // The rebuilt Topic keeps the name, identifier, image, product identifier and
                // type, but holds only the matched concepts.
                if (!foundConcepts.isEmpty())
                    kept.add(new Topic(topic.name, topic.identifier, topic.image, topic.productIdentifier, topic.type, foundConcepts));
            }

            topics = kept;

        }

        topicListAdapter = new TopicListAdapter(getActivity(), topics);
        recyclerView.setAdapter(topicListAdapter);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Clears the lock set when a concept card was tapped, so cards respond again once this
        // fragment resumes after the launched activity. The adapter already exists here because
        // onViewCreated runs before onResume.
        topicListAdapter.unlockInteraction();
    }
}
