/*
 * Draws both teams' lineups for one chosen field number over the view's image, with the two team
 * logos faintly behind them. setGame stores the game and field, and onDraw looks up six positions
 * per team through the game. It also fetches both teams from the engine's store for their logos
 * and lays the names out on a grid derived from the view's size. The home team fills the left
 * half, and the away team uses the same layout mirrored onto the right. Until a game is set only
 * the image itself is drawn.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.Lineup;
import com.solvelin.Solvelin.model.Team;

public class PlayersOnFieldComponent extends ImageView {

    private Game game;
    /**
     * Passed to every lineup lookup to choose which lineup is drawn.
     */
    private int field;

    public PlayersOnFieldComponent(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayersOnFieldComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayersOnFieldComponent(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only stores the values; the lineup appears on the next onDraw.
     */
    public void setGame(Game game, int field) {
        this.game = game;
        this.field = field;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Black anti-aliased text with a white glow stays readable over the logos. The text size
        // grows with the width, so a width of 680 gives 20.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setShadowLayer(8, 0, 0, Color.WHITE);
        int fieldHeight = getHeight();
        int fieldWidth = getWidth();
        paint.setTextSize(fieldWidth / 34);
        paint.setFakeBoldText(true);

        // Find spacing for the team spots
        int rowSpacing = getHeight() / 9;
        
        // Find Y-coordinates for rows
        // The rows are defined as:
        // - 1 = left wing line
        // - 2 = left defender line
        // - 3 = center line, used by the goaltender; the center is offset half a row from it
        // - 4 = right defender line
        // - 5 = right wing line
        int screenCenter = fieldHeight / 2;
        // Example with a height of 900: the spacing is 100 and the rows fall at 250, 350, 450, 550
        // and 650.
        float row3Y = screenCenter;
        float row2Y = row3Y - rowSpacing;
        float row1Y = row2Y - rowSpacing;
        float row4Y = row3Y + rowSpacing;
        float row5Y = row4Y + rowSpacing;
        
        // Find X-coordinates for columns
        float colLeftX = fieldWidth / 6;
        // Example with a width of 600: the home columns sit at 100, 200 and 290, and the right
        // column stops 10 pixels short of the middle.
        float colMiddleX = fieldWidth / 3;
        float colRightX = fieldWidth / 2 - 10;
        
        // Find lineup position one by one
        if (game != null) {
            Lineup homeGoaltender = game.getLineUp(Lineup.Team.Home, 
                    Lineup.Position.Goalie, field);
            Lineup homeLeftDef = game.getLineUp(Lineup.Team.Home, 
                    Lineup.Position.LeftDefense, field);
            Lineup homeRightDef = game.getLineUp(Lineup.Team.Home, 
                    Lineup.Position.RightDefense, field);
            Lineup homeLeftForward = game.getLineUp(Lineup.Team.Home, 
                    Lineup.Position.LeftWing, field);
            Lineup homeRightForward = game.getLineUp(Lineup.Team.Home, 
                    Lineup.Position.RightWing, field);
            Lineup homeCenter = game.getLineUp(Lineup.Team.Home, 
                    Lineup.Position.Center, field);
            Lineup awayGoaltender = game.getLineUp(Lineup.Team.Away, 
                    Lineup.Position.Goalie, field);
            Lineup awayLeftDef = game.getLineUp(Lineup.Team.Away, 
                    Lineup.Position.LeftDefense, field);
            Lineup awayRightDef = game.getLineUp(Lineup.Team.Away, 
                    Lineup.Position.RightDefense, field);
            Lineup awayLeftForward = game.getLineUp(Lineup.Team.Away, 
                    Lineup.Position.LeftWing, field);
            Lineup awayRightForward = game.getLineUp(Lineup.Team.Away, 
                    Lineup.Position.RightWing, field);
            Lineup awayCenter = game.getLineUp(Lineup.Team.Away, 
                    Lineup.Position.Center, field);
            
            // Draw team logos
            Team homeTeam = SolvelinEngine.getEngine().getStore()
                    .getTeam(game.getHomeTeamId());
            Team awayTeam = SolvelinEngine.getEngine().getStore()
                    .getTeam(game.getAwayTeamId());
            // Both teams must be found in the store with a logo bitmap for the draw to go on.
            Bitmap homeLogo = homeTeam.getLogo();
            Bitmap awayLogo = awayTeam.getLogo();
            int homeLogoWidth = homeLogo.getWidth();
            int homeLogoHeight = homeLogo.getHeight();
            int awayLogoWidth =  awayLogo.getWidth();
            int awayLogoHeight = awayLogo.getHeight();

            Paint logoPaint = new Paint();
            logoPaint.setColor(Color.RED);
            // An alpha of 34 out of 255 keeps the logos faint behind the names.
            logoPaint.setAlpha(34);
            
            int teamLogoSideSpace = 25;
            // Each logo must fit in half the width and in the height less 25 pixels.
            int maxLogoWidth = getWidth() / 2 - teamLogoSideSpace;
            int maxLogoHeight = getHeight() - teamLogoSideSpace;

            float xScale = 1.0f;
            float yScale = 1.0f;
            if (maxLogoWidth < homeLogoWidth) {
                xScale = ((float) homeLogoWidth / maxLogoWidth);
            }
            if (maxLogoHeight < homeLogoHeight) {
                yScale = ((float) homeLogoHeight / maxLogoHeight);
            }
            if (maxLogoWidth < awayLogoWidth) {
                xScale = Math.max(xScale, (float) awayLogoWidth / maxLogoWidth);
            }
            if (maxLogoHeight < awayLogoHeight) {
                yScale = Math.max(yScale, (float) awayLogoHeight / maxLogoHeight);
            }
            // One factor for both logos keeps them at the same size, and the largest overflow
            // ratio wins. Example: a width of 600 gives a limit of 275, so a 550-wide logo gives 2
            // and both logos are drawn at half size.
            float scale = Math.max(xScale, yScale);

            boolean isScaled = scale != 1.0f;
            if (isScaled) {
                canvas.save();
                // Since the canvas is shrunk by 1/scale, each target point is multiplied by scale.
                // The home centre at a quarter of 600, which is 150, becomes 300 in scaled space
                // and lands back at 150 on screen.
                canvas.scale(1 / scale, 1 / scale);
                canvas.drawBitmap(homeLogo, 
                        (getWidth() / 4) * scale - homeLogo.getScaledWidth(canvas) / 2, 
                        (getHeight() / 2) * scale - homeLogo.getScaledHeight(canvas) / 2, 
                        logoPaint);
                canvas.drawBitmap(awayLogo, 
                        (getWidth() - (getWidth()/4)) * scale - awayLogo.getScaledWidth(canvas) / 2, 
                        (getHeight() / 2) * scale - awayLogo.getScaledHeight(canvas) / 2, 
                        logoPaint);
                // Undoes the scaling before any text is drawn, so names keep their normal size.
                canvas.restore();
            } else {
                canvas.drawBitmap(homeLogo, getWidth() / 4 - homeLogo.getWidth() / 2, 
                        getHeight() / 2 - homeLogo.getHeight() / 2, logoPaint);
                canvas.drawBitmap(awayLogo, 
                        getWidth() - getWidth() / 4 - awayLogo.getWidth() / 2, 
                        getHeight() / 2 - awayLogo.getHeight() / 2, logoPaint);
            }
            
            // Draw home team
            // -- Goaltender
            canvas.drawText(getLineupText(homeGoaltender), colLeftX, row3Y, paint);
            // -- Defenders and forwards in two right aligned columns
            paint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment makes each x the end of the text, so home names extend leftwards
            // from their column.
            canvas.drawText(getLineupText(homeLeftDef), colMiddleX, row2Y, paint);
            canvas.drawText(getLineupText(homeRightDef), colMiddleX, row4Y, paint);
            canvas.drawText(getLineupText(homeLeftForward), colRightX, row1Y, paint);
            // With the sample height the center's baseline is 500, midway between the goaltender's
            // row and the lower defender.
            canvas.drawText(getLineupText(homeCenter), colRightX, row3Y + (rowSpacing / 2), paint);
            canvas.drawText(getLineupText(homeRightForward), colRightX, row5Y, paint);
            
            // Draw away team
            // -- Goaltender
            colLeftX = fieldWidth - colLeftX;
            // With a width of 600 the away columns become 500, 400 and 310.
            colMiddleX = fieldWidth - colMiddleX;
            colRightX = fieldWidth - colRightX;
            // Alignment is still RIGHT here, so the away goaltender's name ends at its mirrored x.
            // This matches the home goaltender, whose name starts at its x under the paint's
            // default left alignment.
            canvas.drawText(getLineupText(awayGoaltender), colLeftX, row3Y, paint);
            // -- Left aligned and mirrored, so the right side is on top
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getLineupText(awayRightDef), colMiddleX, row2Y, paint);
            canvas.drawText(getLineupText(awayLeftDef), colMiddleX, row4Y, paint);
            canvas.drawText(getLineupText(awayRightForward), colRightX, row1Y, paint);
            // The away center sits half a row above the middle line, 400 with the sample height,
            // mirroring the home center below it.
            canvas.drawText(getLineupText(awayCenter), colRightX, row3Y - (rowSpacing / 2), paint);
            canvas.drawText(getLineupText(awayLeftForward), colRightX, row5Y, paint);
        }
    }

    private String getLineupText(Lineup player) {
        // Yields the uniform, a space and the name, so uniform 12 gives "12 " followed by the
        // name; a missing lineup gives an empty string and draws nothing.
        return player != null ? player.getUniform() + " " + player.getName() : "";
    }
}
