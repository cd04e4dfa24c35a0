/*
 * Edits the signed-in user's score prediction for one game, which comes in through the fragment
 * arguments. newInstance packs the game into those arguments and onCreate unpacks it. onCreateView
 * inflates the layout, then onActivityCreated looks up the views, fills in the logos and the
 * stored prediction, and wires the buttons by sign-in state and game state. The two score TextView
 * fields hold the scores being edited. The store callback, the +/- buttons and
 * publishOwnPrediction all use them, and publishOwnPrediction saves them when a share button is
 * tapped or the view is destroyed.
 */
package com.solvelin.Solvelin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Mestis.R;

/**
 * Shows and edits the signed-in user's score prediction for one game. All views are looked up in
 * this fragment's own layout, so another prediction screen in the activity does not get in the way.
 */
public class GamePredictionFragment extends SolvelinFragment {
    @SuppressWarnings("unused")
    private static final String TAG = GamePredictionFragment.class.getName();

    /**
     * Each instance reads and writes its own game, the one set by its onCreate.
     */
    private Game mGame = null;
    private TextView mHomePrediction;
    private TextView mAwayPrediction;

    /**
     * The game goes into the arguments Bundle under "game" rather than into a field, so it is
     * still there when the platform recreates the fragment from its saved arguments.
     */
    static GamePredictionFragment newInstance(Game game) {
        GamePredictionFragment f = new GamePredictionFragment();

        Bundle args = new Bundle();
        args.putParcelable("game", game);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mGame stays null, and onActivityCreated reads mGame directly, so this
        // fragment expects to be created through newInstance.
        mGame = (Game) ((getArguments() != null) ? getArguments().getParcelable("game") : null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so this fragment's inflated views are here.
        final FragmentActivity activity = getActivity();
        final View view = getView();

        // This user is read once, to decide whether to load a stored prediction; the sign-in
        // branch further down asks the engine again.
        final User user = SolvelinEngine.getEngine().getUser();

        // The number boxes
        mHomePrediction = (TextView) view.findViewById(R.id.number_box_home).findViewById(R.id.number);
        final View viewNumberBoxAway = view.findViewById(R.id.number_box_visitor);
        mAwayPrediction = (TextView) viewNumberBoxAway.findViewById(R.id.number);
        if (user != null) {
            // The callback writes the stored scores into the boxes and onto mGame; when noData is
            // reported the boxes keep the text the layout gave them.
            SolvelinEngine.getEngine().getStore().getGamePrediction(mGame.getId(), user.getName(), new Store.StoreCallback<Long,GamePrediction>() {
                @Override
                public void dataAvailable(Long gameId, GamePrediction prediction) {
                    mAwayPrediction.setText(Long.toString(prediction.getAwayTeamPoint()));
                    mHomePrediction.setText(Long.toString(prediction.getHomeTeamPoint()));
                    mGame.setOwnPrediction(prediction);
                }

                @Override
                public void noData(Long gameId) { }
            });
        }

        // Logos
        ImageView homeTeamLogo = (ImageView) view.findViewById(R.id.prediction_logo_home);
        ImageView awayTeamLogo = (ImageView) view.findViewById(R.id.prediction_logo_away);
        // Teams are fetched by the game's team ids and each one puts its own logo into the
        // matching ImageView.
        Team homeTeam = SolvelinEngine.getEngine().getStore().getTeam(mGame.getHomeTeamId());
        Team awayTeam = SolvelinEngine.getEngine().getStore().getTeam(mGame.getAwayTeamId());
        homeTeam.assignLogo(homeTeamLogo);
        awayTeam.assignLogo(awayTeamLogo);

        // Signed out: dimming overlays cover the boxes and only the sign-in button is wired, with
        // the sign-in request code. No edit or share listeners are attached.
        if (SolvelinEngine.getEngine().getUser() == null) {
            view.findViewById(R.id.dimmed_view_up).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dimmed_view_down).setVisibility(View.VISIBLE);

            Button signButton = (Button) view.findViewById(R.id.sign_in);
            if (signButton != null) {
                signButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent openLogin = new Intent(activity, LoginActivity.class);
                        SolvelinEngine.getEngine().startActivityForResult(openLogin, MainActivity.REQUEST_SIGN_IN, activity, LoginActivity.class);
                    }
                });
            }
        } else {
            // Signed in: the overlays are hidden and the close and share buttons are wired; the
            // score buttons are added only in editable game states.
            view.findViewById(R.id.dimmed_view_up).setVisibility(View.GONE);
            view.findViewById(R.id.dimmed_view_down).setVisibility(View.GONE);

            ImageView closePredictionButton = (ImageView) view.findViewById(R.id.close_prediction);
            if (closePredictionButton != null) {
                closePredictionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing goes through the activity's back handling rather than removing
                        // the fragment here.
                        activity.onBackPressed();
                    }
                });
            }

            ImageView shareToFacebook = (ImageView) view.findViewById(R.id.share_prediction_to_fb);
            if (shareToFacebook != null) {
                shareToFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The prediction is saved and set on mGame before the share object is
                        // built, so the shared game carries the scores currently shown.
                        publishOwnPrediction();
                        new FaceBookPublisher(v.getContext(), mGame, true);
                    }
                });
            }

            ImageView shareToTwitter = (ImageView) view.findViewById(R.id.tweet_prediction);
            if (shareToTwitter != null) {
                shareToTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishOwnPrediction();
                        new Tweeter(v.getContext(), mGame, true);
                    }
                });
            }

            // The +/- buttons get listeners only while the game is Planned or in Prediction; in
            // any other state the boxes just show the loaded values.
            if (mGame.getStateEnum() == Game.State.Planned || mGame.getStateEnum() == Game.State.Prediction) {

                // Home team (+) button
                ImageView incrementHome = (ImageView) view.findViewById(R.id.plus_button_home);
                if (incrementHome != null && mHomePrediction != null) {
                    incrementHome.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateNumberBoxValue(mHomePrediction, true);
                        }
                    });
                }

                // Home team (-) button
                ImageView decrementHome = (ImageView) view.findViewById(R.id.minus_button_home);
                if (decrementHome != null && mHomePrediction != null) {
                    decrementHome.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateNumberBoxValue(mHomePrediction, false);
                        }
                    });
                }

                // Away team (+) button
                ImageView incrementAway = (ImageView) view.findViewById(R.id.plus_button_visitor);
                if (incrementAway != null && mAwayPrediction != null) {
                    incrementAway.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateNumberBoxValue(mAwayPrediction, true);
                        }
                    });
                }

                // Away team (-) button
                ImageView decrementAway = (ImageView) view.findViewById(R.id.minus_button_visitor);
                if (decrementAway != null && mAwayPrediction != null) {
                    decrementAway.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateNumberBoxValue(mAwayPrediction, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps a box within 0 to 9. An empty box counts as -1, so + turns it into "0" and - leaves it
     * empty. For example, "3" with - gives "2", "9" with + stays "9", and "0" with - stays "0".
     * Text that is not an integer makes parseInt throw NumberFormatException.
     */
    protected void updateNumberBoxValue(TextView predictionView, boolean increment) {
        int predictionValue = -1;
        if (predictionView.getText().length() > 0) predictionValue = Integer.parseInt(predictionView.getText().toString());
        if (increment && predictionValue < 9) { predictionValue++; predictionView.setText(Integer.toString(predictionValue)); }
        else if (!increment && predictionValue > 0) { predictionValue--; predictionView.setText(Integer.toString(predictionValue)); }
    }

    /**
     * Saves only when a user is signed in, mGame exists and allows predictions, and both boxes are
     * non-empty. It builds the GamePrediction with the away id and score before the home id and
     * score, writes it to the store, and sets it on mGame as the game's own prediction.
     */
    protected void publishOwnPrediction() {
        User user = SolvelinEngine.getEngine().getUser();
        if (user != null && mGame != null && mGame.isPredictionAllowed() &&
            mAwayPrediction.getText().toString().length() > 0 && mHomePrediction.getText().toString().length() > 0) {
            GamePrediction prediction = new GamePrediction(user.getName(), mGame.getId(), mGame.getAwayTeamId(), Long.parseLong(mAwayPrediction.getText().toString()), mGame.getHomeTeamId(), Long.parseLong(mHomePrediction.getText().toString()), true);
            SolvelinEngine.getEngine().getStore().updateGamePrediction(prediction);
            mGame.setOwnPrediction(prediction);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_game_prediction, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving when the view is destroyed keeps the last edits made before leaving the screen;
        // the engine's pending network tasks are cancelled afterwards.
        publishOwnPrediction();
        SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
    }
}
