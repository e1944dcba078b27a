/*
 * Flattens a list of topics into one RecyclerView sequence in which each topic gives one header
 * row followed by one row per concept. getItemCount, getItemViewType and onBindViewHolder all walk
 * the topics in the same order, subtracting each topic's row count from the position until it
 * lands on a header (type 1) or a concept (type 2). Concept rows show a star tied to the
 * "favorites" string set in default shared preferences, and tapping it toggles that concept and
 * redraws the list. Tapping a concept card records its key in a "history" JSON array and starts
 * its controller's activity, with inInteraction blocking further taps until unlockInteraction
 * runs, which TopicsListFragment calls in onResume.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/* TOPIC LIST ADAPTER
This adapter shows a header card for every topic, followed by a card for each of its concepts
 */

public class TopicListAdapter extends RecyclerView.Adapter<TopicListAdapter.ViewHolder> {


    // INTERFACE INTERACTION

    public boolean inInteraction = false;

    /**
     * Set by a concept card's click listener before it starts an activity, so that later taps on
     * any card are ignored until the flag is cleared.
     */
    public void lockInteraction() {

        inInteraction = true;
        System.out.println("Locking interaction " + System.currentTimeMillis());
    }

    public void unlockInteraction() {

        inInteraction = false;
        System.out.println("Unlocking interaction " + System.currentTimeMillis());
    }


    // VIEW HOLDER FOR HEADERS AND CONCEPT CARDS

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView topicLabel, conceptLabel, conceptDescriptionLabel;
        public ImageView favoriteImage;
        public View view;

        /**
         * Every holder looks up all four views, but only the ones present in the inflated layout
         * resolve. The rest stay null, so header holders use only topicLabel and concept holders
         * use only the other three.
         */
        public ViewHolder(View itemView) {

            super(itemView);
            view = itemView;
            topicLabel = itemView.findViewById(R.id.topicLabel);
            conceptLabel = itemView.findViewById(R.id.conceptLabel);
            conceptDescriptionLabel = itemView.findViewById(R.id.conceptDetailLabel);
            favoriteImage = itemView.findViewById(R.id.favoriteImage);
        }
    }


    // MEMBER VARIABLES

    public List<Topic> topics;
    public LayoutInflater inflater;
    public Context context;


    // METHODS

    public TopicListAdapter(Context context, List<Topic> topics) {


        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.topics = topics;
    }

    @Override
    public int getItemViewType(int position) {

        // Example with topic A having 2 concepts and B having 1: position 0 is A's header, 1 to 2
        // are A's concepts, 3 is B's header and 4 is B's concept. Tracing position 3: for A it is
        // not 0, becomes 2, is not below 2 and becomes 0; for B it is 0, so the result is 1.
        for (Topic topic:
            topics) {

            if (position == 0)
                return 1;

            position -= 1;

            if (position < topic.concepts.size()) {


                return 2;
            }

            // Skips this topic's concepts, so the position is now counted from the next topic's
            // header.
            position -= topic.concepts.size();

        }

        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // These cases match the values returned by getItemViewType: 1 inflates the header layout
        // and 2 inflates the concept card.
        switch (viewType) {

            case 1:
                view = inflater.inflate(R.layout.topic_list_header, parent, false);
                break;

            case 2:
                view = inflater.inflate(R.layout.card_topic_list_concept, parent, false);
                break;

        }

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Favorites are read again on every bind, so each star reflects the set as it is after the
        // most recent toggle.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> favorites = sharedPreferences.getStringSet("favorites", new HashSet<String>());

        for (Topic topic:
                topics) {

            if (position == 0) {

                holder.topicLabel.setText(topic.name);
                return;
            }

            position -= 1;

            if (position < topic.concepts.size()) {

                holder.conceptLabel.setText(topic.concepts.get(position).title);
                holder.conceptDescriptionLabel.setText(topic.concepts.get(position).description);

                // Favorites are matched by concept title, not by key.
                if (favorites.contains(topic.concepts.get(position).title)) {

                    holder.favoriteImage.setImageResource(R.drawable.ic_star_24dp);
                    holder.favoriteImage.setAlpha((float)1);
                    holder.favoriteImage.setColorFilter(ContextCompat.getColor(context, R.color.themecolor), PorterDuff.Mode.SRC_IN);
                }
                else  {

                    holder.favoriteImage.setImageResource(R.drawable.ic_star_border_24dp);
                    holder.favoriteImage.setAlpha((float) 0.2);
                    holder.favoriteImage.setColorFilter(ContextCompat.getColor(context, R.color.textcolor), PorterDuff.Mode.SRC_IN);
                }

                // Position now counts within this topic's concepts. It is copied to a final
                // variable so the click listeners can capture it.
                final int index = position;
                holder.favoriteImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // The set from getStringSet is not edited in place. A copy is changed and
                        // written back instead.
                        Set<String> tempFavorites = new HashSet<>(favorites);

                        if (favorites.contains(topic.concepts.get(index).title))
                            tempFavorites.remove(topic.concepts.get(index).title);
                        else
                            tempFavorites.add(topic.concepts.get(index).title);

                        editor.putStringSet("favorites", tempFavorites);
                        editor.commit();

                        // Rebinds every row, which re-reads the preferences and redraws this star.
                        notifyDataSetChanged();
                    }
                });

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Drops the tap if an earlier one has locked interaction and the
                        // fragment's onResume has not yet unlocked it.
                        if (inInteraction)
                            return;

                        lockInteraction();

                        Intent intent = TaskController.getIntentForController(context, topic.concepts.get(index).controller);

                        intent.putExtra("key", topic.concepts.get(index).key);

                        // Save in executionHistory
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(((MainActivity) context).getBaseContext());

                        JSONArray executionHistory = null;

                        try {

                            executionHistory = new JSONArray(sharedPreferences.getString("history", "[]"));

                            // Walks backwards so that each removal does not shift entries not yet
                            // visited. Every earlier copy of this key is removed, so the key
                            // appears only once.
                            for (int i = executionHistory.length() - 1; i >= 0; i--) {

                                if (executionHistory.get(i).equals(topic.concepts.get(index).key))
                                    executionHistory.remove(i);
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        // The key goes at the end, the most recent position. Entries are then
                        // dropped from the front until at most 10 remain; for example, 10 distinct
                        // keys plus a new one makes 11, and index 0 is removed.
                        executionHistory.put(topic.concepts.get(index).key);

                        // Make sure it doesn't get too long
                        while (executionHistory.length() > 10)
                            executionHistory.remove(0);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("history", executionHistory.toString());
                        // commit writes synchronously, so the history is stored before the
                        // activity starts.
                        editor.commit();

                        context.startActivity(intent);
                    }
                });

                return;
            }

            position -= topic.concepts.size();

        }
    }

    @Override
    public int getItemCount() {

        int numConcepts = 0;

        for (Topic topic:
                topics) {

            numConcepts += topic.concepts.size();
        }

        // One header per topic plus every concept; for example, two topics with 2 and 1 concepts
        // give 2 + 3 = 5 rows.
        return topics.size() + numConcepts;
    }

}
