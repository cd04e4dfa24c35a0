/*
 * Holds one advert's id, redirect link, type string and image URLs at several widths, and picks
 * the image URL that best fits the current display width. The type string is parsed on demand into
 * a Type, which splits it on underscores into a category and its qualifier parts. The games_*
 * constants build type strings for the games category with a fixed suffix.
 */
package com.solvelin.Solvelin.model;

import android.util.Log;

import com.solvelin.Solvelin.engine.SolvelinEngine;

public class Ad {
    private static final String TAG = Ad.class.getName();
    public static final String games_upcoming = Type.Types.games.name() + "_upcoming";
    public static final String games_past = Type.Types.games.name() + "_previous";
    public static final String games_current = Type.Types.games.name() + "_current";


    private long id;
    private String imageUrl;
    private String imageUrl240;
    private String imageUrl320;
    private String imageUrl360;
    private String imageUrl480;
    private String imageUrl720;
    private String redirectUrl;
    private String adType;

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Walks the sizes from smallest to largest threshold, replacing the candidate whenever the
     * display is at least that wide, so the last threshold met wins. For example, a width of 320
     * meets 200, 250 and 300 but not 400, so imageUrl360 is chosen; a width of 100 meets none and
     * keeps imageUrl240. A null URL at one step clears the candidate, and the next size is then
     * taken whatever the width. The 500 step uses the base imageUrl.
     */
    public String getImgUrl() {
        String res = null;
        final int displayWidth = SolvelinEngine.getEngine().getDisplayWidth();
        res = getBetterFit(displayWidth, res, 200, imageUrl240);
        res = getBetterFit(displayWidth, res, 250, imageUrl320);
        res = getBetterFit(displayWidth, res, 300, imageUrl360);
        res = getBetterFit(displayWidth, res, 400, imageUrl480);
        res = getBetterFit(displayWidth, res, 500, imageUrl);
        res = getBetterFit(displayWidth, res, 620, imageUrl720);

        if (res == null)
            res = imageUrl;

        return res;
    }

    /**
     * Takes newFit when there is no candidate yet or the display is at least adWidth wide;
     * otherwise it keeps the current candidate.
     */
    private String getBetterFit(int displayWidth, String res, int adWidth, String newFit) {
        return res == null || displayWidth >= adWidth ? newFit : res;
    }

    public void setImgUrl(String imgUrl) {
        this.imageUrl = imgUrl;
    }

    public String getImageUrl720() {
        return imageUrl720;
    }

    public String getImageUrl480() {
        return imageUrl480;
    }

    public String getImageUrl360() {
        return imageUrl360;
    }

    public String getImageUrl320() {
        return imageUrl320;
    }

    public String getImageUrl240() {
        return imageUrl240;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageUrl240(String imageUrl240) {
        this.imageUrl240 = imageUrl240;
    }

    public void setImageUrl320(String imageUrl320) {
        this.imageUrl320 = imageUrl320;
    }

    public void setImageUrl360(String imageUrl360) {
        this.imageUrl360 = imageUrl360;
    }

    public void setImageUrl480(String imageUrl480) {
        this.imageUrl480 = imageUrl480;
    }

    public void setImageUrl720(String imageUrl720) {
        this.imageUrl720 = imageUrl720;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public Type getTypeObj() {
        return Type.fromString(adType);
    }

    public static class Type {
        private final Types type;
        private final String value;
        private String[] qualifiers;

        private Type(Types type, String[] qualifiers, String value) {
            this.type = type;
            this.qualifiers = qualifiers;
            this.value = value;
        }

        public enum Types {
            splash,
            games,
            statistics,
            teams,
            news,
            event,
            unknown,
            team_news,
            player
        }

        /**
         * typeString must not be null, since split runs first. A team_news prefix drops the first
         * part and rewrites the new first slot, so "team_news_5" splits to [team, news, 5],
         * becomes [team_news, 5], and its value is just "team_news". Other strings match their
         * first part to Types by exact name, for example "games_upcoming" gives games with
         * qualifiers [games, upcoming] and the whole string as value. An unmatched name logs a
         * warning and gives unknown. Split returns an empty array only for strings made entirely
         * of underscores, such as "_".
         */
        public static Type fromString(String typeString) {
            final String[] split = typeString.split("_");
            if (typeString.startsWith("team_news")) {
                final String[] dest = new String[split.length - 1];
                System.arraycopy(split, 1, dest, 0, split.length - 1);
                dest[0] = "team_news";
                return new Type(Types.team_news, dest, dest[0]);
            }
            Types t;

            if (split.length > 0) {
                try {
                    t = Types.valueOf(split[0]);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "unknown ad type " + typeString, e);
                    t = Types.unknown;
                }
            } else {
                t = Types.unknown;
            }
            return new Type(t, split, typeString);
        }

        public String getAsString() {
            return value;
        }

        public String[] getQualifiers() {
            return qualifiers;
        }

        public void setQualifiers(String[] qualifiers) {
            this.qualifiers = qualifiers;
        }

        public Types getType() {
            return type;
        }
    }
}
