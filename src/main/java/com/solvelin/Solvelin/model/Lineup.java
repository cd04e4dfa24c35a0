/*
 * Holds one player's entry in a game lineup as plain fields with accessors, plus two enum views
 * over raw values. Team type 0 is read as Home and any other value as Away. The position text is
 * turned into a Position by exact code matching, and an unknown code throws.
 */
package com.solvelin.Solvelin.model;

public class Lineup {
    private long teamId;
    private long playerId;
    private long number;
    private long lineUpType;
    private long uniform;
    private String position;
    private String name;
    private long teamType;

    public static enum Team {Home, Away}

    public Team getTeamTypeEnum(){
        // Only 0 maps to Home; any other value, for example 1 or -1, maps to Away.
        return getTeamType() == 0 ? Team.Home : Team.Away;
    }

    public static enum  Position{
        Goalie(""),
        LeftDefense("LD"),
        RightDefense("RD"),
        LeftWing("LW"),
        RightWing("RW"),
        Center("C");

        /**
         * This is the code each constant is built with. fromString compares against string
         * literals rather than this field, so a new constant also needs its own branch there.
         */
        private String type;

        Position(String type){
            this.type = type;
        }
        public static Position fromString(String type){
            // Matching is exact and case-sensitive, so "ld" or " LD" fall through to the
            // exception. A null code matches no branch and also throws.
            if("".equals(type)){
                return Goalie;
            }else if("LD".equals(type)){
                return LeftDefense;
            }else if("RD".equals(type)){
                return RightDefense;
            }else if("LW".equals(type)){
                return LeftWing;
            }else if("RW".equals(type)){
                return RightWing;
            }else if("C".equals(type)){
                return Center;
            }
            throw new IllegalArgumentException("unknown player position: "+type);
        }
    }

    /**
     * Throws IllegalArgumentException when position is null or is not one of the six codes, so a
     * valid position must be set before calling.
     */
    public Position getPositionEnum(){
        return Position.fromString(getPosition());
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public long getPlayerId() {
        return playerId;
    }

    public void setPlayerId(long playerId) {
        this.playerId = playerId;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public long getLineUpType() {
        return lineUpType;
    }

    public void setLineUpType(long lineUpType) {
        this.lineUpType = lineUpType;
    }

    public long getUniform() {
        return uniform;
    }

    public void setUniform(long uniform) {
        this.uniform = uniform;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTeamType() {
        return teamType;
    }

    public void setTeamType(long teamType) {
        this.teamType = teamType;
    }
}
