/*
 * Lists a game's events newest first, turning each into a row with the time, a team logo, a
 * headline and optional secondary detail. setEvents keeps only the events visible in the UI,
 * reverses them and notifies the list. The adapter then builds rows on demand from the store's
 * teams and players. It holds its own list, so the caller's collection is read only during
 * setEvents.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Player;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Mestis.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GameEventsComponent extends ListView {
    /**
     * Created once in init and kept for the view's lifetime; setEvents refills it rather than
     * replacing it.
     */
    private EventsListAdapter mAdapter;

    public GameEventsComponent(Context context) {
        // Chains through the two-argument constructor to the three-argument one, so init runs
        // exactly once whichever constructor is used.
        this(context, null);
    }

    public GameEventsComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameEventsComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mAdapter = new EventsListAdapter(context);
        setAdapter(mAdapter);
    }

    public void setEvents(Collection<Event> events) {
        if (events == null) {
            // Null counts as no events and clears the list.
            events = Collections.emptyList();
        }
        mAdapter.setEvents(events);
    }

    private static class EventsListAdapter extends BaseAdapter {
        private List<Event> events;
        private LayoutInflater mInflater;
        private Context context;

        public EventsListAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            events = new ArrayList<Event>();
            this.context = context;
        }

        public void setEvents(Collection<Event> events) {
            // Clearing first makes each call replace the rows rather than append to them.
            this.events.clear();
            for(Event e: events) {
                if(e.isVisibleInUi()) {
                    this.events.add(e);
                }
            }
            // Puts the last given event at the top: [a, hidden b, c] becomes [c, a].
            Collections.reverse(this.events);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        private Event getEvent(int pos) {
            // An out-of-range position gives null instead of throwing.
            if (pos >= 0 && pos < events.size()) {
                return events.get(pos);
            } else {
                return null;
            }
        }

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they follow the reordering done by setEvents rather than the
            // events themselves.
            return position;
        }

        @Override
        public View getView(int position, View recycleView, ViewGroup parent) {
            Event event = getEvent(position);
            View view = null;
            if (event != null) {
                // Inflates only when no recycled row is given. populateView rewrites every field,
                // including the logo and the secondary line's visibility, so stale content does
                // not carry over.
                if (recycleView == null) {
                    recycleView = mInflater.inflate(
                            R.layout.game_details_events_list_row, parent, false);
                }
                view = populateView(recycleView, event);
            }
            return view;
        }

        private View populateView(View view, Event latestEvent) {
            SolvelinEngine engine = SolvelinEngine.getEngine();

            // Empty defaults mean a missing player or a type with nothing to show leaves blank
            // text rather than null.
            String primaryInfo = "";
            String secondaryInfo = "";
            String event = "";
            String time = "";
            int penaltyMinutes = 0;

            Event.Type eventEnum = Event.Type.Undefined;
            Team team = null;
            String description = "";

            String firstAssistant = "";
            String secondAssistant = "";
            String scores = "";


            if (latestEvent != null) {
                // Home score first, for example "3 - 2".
                scores = String.valueOf(latestEvent.getScoresHome()) + " - " +
                        String.valueOf(latestEvent.getScoresAway());
                time = latestEvent.getTime();
                team = engine.getStore().getTeam(latestEvent.getTeamId());
                Player player = engine.getStore().getPlayer(latestEvent.getPlayerId());
                // An unknown player id yields an empty name; the same variable is reused for both
                // assistants.
                primaryInfo = player != null ? player.getName() : "";

                player = engine.getStore().getPlayer(latestEvent.getFirstAssistantPlayerId());
                firstAssistant = player != null ? player.getName() : "";

                player = engine.getStore().getPlayer(latestEvent.getSecondAssistantPlayerId());
                secondAssistant = player != null ? player.getName() : "";

                eventEnum = latestEvent.getTypeEnum();
                penaltyMinutes = latestEvent.getMinutes();
                description  = latestEvent.getDescription();
            }

            switch (eventEnum) {
            case Goal:
                event = scores;
                // Assistants appear only when the first is known: "(A, B)", "(A)", or nothing at
                // all, even if only a second assistant exists.
                if (StringUtil.isEmpty(firstAssistant)) {
                    secondaryInfo = "";
                } else {
                    secondaryInfo = "(" + firstAssistant;
                    if (!StringUtil.isEmpty(secondAssistant)) {
                        secondaryInfo += ", " + secondAssistant;
                    }
                    secondaryInfo += ")";
                }
                break;
            case Penalty:
                // Example: 2 minutes gives "2 min", with the penalty's description as the
                // secondary line.
                event = penaltyMinutes + " min";
                secondaryInfo = description;
                break;
            case GameEnd:
                // Game end keeps the empty secondary text set earlier, so that line is hidden.
                event = context.getString(R.string.game_has_ended);
                break;
            default:
                event = "";
                secondaryInfo = "";
                break;
            }

            // The logo is only assigned when the team is found in the store; otherwise a recycled
            // row's logo, and any load still on its way to it, is cleared.
            ImageView logo = (ImageView)view.findViewById(R.id.event_logo);
            if (team != null) {
                team.assignSmallLogo(logo);
            } else {
                logo.setTag(null);
                logo.setImageDrawable(null);
            }

            TextView timeView  = (TextView)view.findViewById(R.id.event_time);
            timeView.setText(time);

            TextView eventView = (TextView)view.findViewById(R.id.event_description);
            eventView.setText(event);

            TextView primaryInfoView = (TextView)view.findViewById(R.id.event_primary_info);
            primaryInfoView.setText(primaryInfo);

            TextView secondaryInfoView = (TextView)view.findViewById(R.id.event_secondary_info);
            // GONE also removes the line's space. A recycled row may have hidden it, so the
            // non-empty case sets VISIBLE explicitly.
            if (StringUtil.isEmpty(secondaryInfo)) {
                secondaryInfoView.setVisibility(View.GONE);
            } else {
                secondaryInfoView.setText(secondaryInfo);
                secondaryInfoView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
}
