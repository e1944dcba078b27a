/*
 * Shows the user's favourited concepts as one synthetic topic in a recycler view. onViewCreated
 * collects, from every topic, each concept whose title appears in the "favorites" string set in
 * the default shared preferences. It wraps them in a single localized Topic and hands that to a
 * TopicListAdapter. onResume re-enables the adapter's interaction each time the fragment returns.
 */
package com.lanvivo.Algemator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FavoritesListFragment extends Fragment {
	
	public TopicListAdapter topicListAdapter;
	
	public Topic topic;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorites_list, container, false);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The adapter is created in onViewCreated, which the fragment lifecycle runs before
		// onResume.
		this.topicListAdapter.unlockInteraction();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Retrieve recycler view and use linear layout
		RecyclerView recyclerView = (RecyclerView)getActivity().findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		// Create and populate topic array
		ArrayList<Topic> topics = new ArrayList<Topic>(ContentParser.sharedInstance.getTopics());
		// A missing key yields an empty set, giving a favourites topic with no concepts.
		Set<String> favorites = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("favorites", new HashSet<String>());
		ArrayList<Concept> favoritedConcepts = new ArrayList<Concept>();
		for(Topic topic : topics){
			for(Concept concept : topic.concepts){
				// Concepts are matched by title, in topic order and then concept order. Each
				// matching concept is added, including concepts with the same title under
				// different topics.
				if(favorites.contains(concept.title)){
					favoritedConcepts.add(concept);
				}
			}
		}
		
		// Create single topic that represents favorite concepts
		topics.clear();
		// The remaining constructor arguments are empty strings and zero, since this topic only
		// carries the concept list.
		topics.add(new Topic(
			AppLocalizationUtil.getString(this.getResources(), R.string.favourites),
			"", 0, "", "", favoritedConcepts
		));
		
		// Connect adapter with recycler view
		this.topicListAdapter = new TopicListAdapter(getActivity(), topics);
		recyclerView.setAdapter(this.topicListAdapter);
	}
}
