/*
 * Keeps the app's local SQLite store of leagues, seasons, teams, players, games, events,
 * predictions and data timestamps through ORMLite's Android helper. The helper makes every table
 * from one entity list. It migrates older schema versions either by adding columns or by dropping
 * and recreating all tables, and it hands out one cached DAO per entity class. Read methods build
 * ORMLite queries on column names; most turn SQL errors into a null or empty result, and a few let
 * SQLException through. Save methods upsert a whole array or list in one batch call and return the
 * largest updatedAt they saw, or 0 when the input is empty or the batch fails.
 */
package com.solvelin.Solvelin.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solvelin.Solvelin.model.DataTimestamp;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.League;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.Player;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Database extends OrmLiteSqliteOpenHelper {
	private static final String TAG = Database.class.getName();

	/**
	 * Every entity this helper manages. createTables and dropTables both walk this array, so an
	 * entity left out of it gets no table on create or reset.
	 */
	private static final Class<?>[] tables = new Class[] {
        League.class, LeagueSeason.class,
        Game.class, GamePrediction.class,
		Team.class, TeamSeason.class,
		Player.class, PlayerSeason.class,
        Event.class, DataTimestamp.class
	};

	/**
	 * One DAO per entity class, filled lazily by getDaoObj and kept across close(), which only
	 * clears each DAO's object cache.
	 */
	private final Map<Class<?>, Dao> daoPool = new HashMap<Class<?>, Dao>();
    Context context = null;

	public Database(Context context) {
		// The database file is named "solvelin" at schema version 19. Raising this number makes
		// the helper call onUpgrade with the stored version on the next open, so onUpgrade needs a
		// branch for the new value.
		super(context, "solvelin", null, 19);
        this.context = context;
	}

	/**
	 * Creates database tables.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
		// Runs only when the database file has no schema yet. A failure is rethrown unchecked, so
		// opening the database fails instead of going on without tables.
		try {
			createTables(connectionSource);
		} catch (final SQLException e) {
			Log.e(Database.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	private void createTables(final ConnectionSource connectionSource) throws SQLException {
		// Tables are created in array order.
		for (final Class<?> table : tables) {
			TableUtils.createTable(connectionSource, table);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any downgrade drops and recreates every table, losing all stored rows. This overload
		// receives no connection source; one is made on the database being opened, because the
		// helper's own would open it again from within its opening.
		ConnectionSource connectionSource = new AndroidConnectionSource(db);
		resetTables(connectionSource);
	}
	
	/**
	 * Database upgrade
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource,
			final int oldVersion, final int newVersion) {
		// Steps run in ascending version order and add up. An upgrade from 13 adds the event,
		// player and team columns, then the 18 and 19 branches each reset every table. An upgrade
		// from 18 runs only the 19 reset, and anything below 12 is reset at once.
		try {
            if (oldVersion < 12) {
                //drop any tables
                resetTables(connectionSource);
            } else {
                if (oldVersion < 13) {
                    // The ALTER statements run through DAOs from the pool, and the table names are
                    // read from each entity's DatabaseTable annotation, so they follow any rename
                    // there.
                    Dao<Game, Long> gameDao = getGameDao();
                    // Existing rows get 0 in downloaded_on and NULL in last_event through the
                    // column defaults.
                    gameDao.executeRaw("ALTER TABLE " + Game.class.getAnnotation(DatabaseTable.class).tableName()
                            + " ADD COLUMN downloaded_on INTEGER DEFAULT 0;");
                    gameDao.executeRaw("ALTER TABLE " + Game.class.getAnnotation(DatabaseTable.class).tableName()
                            + " ADD COLUMN last_event VARCHAR DEFAULT NULL;");
                }
                if (oldVersion < 14) {
                    Dao<Event, Long> eventDao = getEventDao();
                    eventDao.executeRaw("ALTER TABLE " + Event.class.getAnnotation(DatabaseTable.class).tableName()
                        + " ADD COLUMN description VARCHAR DEFAULT NULL");
                }
                if (oldVersion < 16) {
                    Dao<Player, Long> playerDao = getPlayerDao();
                    playerDao.executeRaw("ALTER TABLE " + Player.class.getAnnotation(DatabaseTable.class).tableName()
                        + " ADD COLUMN player_description VARCHAR DEFAULT NULL");
                    playerDao.executeRaw("ALTER TABLE " + Player.class.getAnnotation(DatabaseTable.class).tableName()
                        + " ADD COLUMN contract_status VARCHAR DEFAULT NULL");
                }
                if (oldVersion < 17) {
                    Dao<Team, Long> teamDao = getTeamDao();
                    teamDao.executeRaw("ALTER TABLE " + Team.class.getAnnotation(DatabaseTable.class).tableName()
                        + " ADD COLUMN fans INTEGER DEFAULT 0;");
                }
                // Both this branch and the next one fire for any version below 18, so such an
                // upgrade drops and recreates the tables twice.
                if (oldVersion < 18) {
                    resetTables(connectionSource);
                }
                if (oldVersion < 19) {
                    resetTables(connectionSource);
                }
            }
		} catch (final SQLException e) {
			// resetTables logs and swallows its own SQLException, so the exception rethrown below
			// is always the one from the failed migration step.
			Log.e(Database.class.getName(), "Can't update schema. cleaning...", e);
            resetTables(connectionSource);
			throw new RuntimeException(e);
		}
	}

    /**
     * Drops and then recreates every entity table, which deletes all stored rows. A failure is
     * logged and not rethrown, so the caller goes on even if some tables are left missing or
     * partly rebuilt.
     */
    private void resetTables(ConnectionSource connectionSource) {
        try {
            dropTables(connectionSource);
            createTables(connectionSource);
        } catch (final SQLException e) {
            Log.e(Database.class.getName(), "Can't drop-create databases", e);
        }
    }

    private void dropTables(final ConnectionSource connectionSource) throws SQLException {
        // The engine's first-start flag is set before any table is dropped, so it stays set even
        // if a later drop fails.
        SolvelinEngine.getEngine().setFirstStart(true);
        for (final Class<?> table : tables) {
            // The true argument makes ORMLite ignore errors from tables that do not exist, so a
            // reset also works on a partial schema.
            TableUtils.dropTable(connectionSource, table, true);
        }
    }

	Dao<Game, Long> getGameDao() {
		return getDaoObj(Game.class);
	}

    public Dao<GamePrediction, Long> getGamePredictionDao() { return getDaoObj(GamePrediction.class); }

	Dao<Event, Long> getEventDao() {
		return getDaoObj(Event.class);
    }

    private Dao<League, Long> getLeagueDao() {
		return getDaoObj(League.class);
    }

	private Dao<LeagueSeason, Long> getLeagueSeasonDao() {
		return getDaoObj(LeagueSeason.class);
	}

    private Dao<Team, Long> getTeamDao() {
		return getDaoObj(Team.class);
	}

	private Dao<TeamSeason, Long> getTeamSeasonDao() {
		return getDaoObj(TeamSeason.class);
	}

	private Dao<PlayerSeason, Long> getPlayerSeasonDao() {
		return getDaoObj(PlayerSeason.class);
	}

	private Dao<Player, Long> getPlayerDao() {
		return getDaoObj(Player.class);
	}

	/**
	 * Looks up the pooled DAO for the class and creates and stores one on the first request. A
	 * class then always maps to the same instance until the helper object is discarded. The
	 * checked SQLException from creation is wrapped in an unchecked IllegalStateException, so none
	 * of the typed getters have to declare it.
	 */
	private Dao getDaoObj(Class clazz) throws IllegalStateException {
		try {
			Dao dao = daoPool.get(clazz);
			if (dao == null) {
				dao = getDao(clazz);
				daoPool.put(clazz, dao);
			}
			return dao;
		} catch (SQLException e) {
			throw new IllegalStateException("Couldn't create DAO for " + clazz, e);
		}
	}

	@Override
	public void close() {
		// The helper closes its connection first, then every pooled DAO drops its cached objects,
		// so rows read later come fresh from the database. The pool itself is not emptied.
		super.close();
		for (Map.Entry<Class<?>, Dao> entry : daoPool.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().clearObjectCache();
            }
		}
    }

    public LeagueSeason getDefaultSeason(League l) throws SQLException {
        QueryBuilder<LeagueSeason, Long> query = getLeagueSeasonDao().queryBuilder();
        // Matches seasons of the given league flagged as default. The query has no ordering, so
        // when several rows match, which one comes first is up to SQLite.
        query.where().eq("is_default", Boolean.TRUE).and().eq("league_id", l.getId());
        List<LeagueSeason> seasons = getLeagueSeasonDao().query(query.prepare());
        // More than one default is logged as a warning with every match, and the first row is
        // still returned. When there is no match the result is null.
        if (seasons.size() > 1) {
            Log.w(TAG, "unexpected amount of default seasons for league");
            for (LeagueSeason season:seasons) {
                Log.w(TAG, season.toString());
            }
        }
        return seasons.isEmpty()?null:seasons.get(0);
    }

    public League getDefaultLeague() throws SQLException {
        QueryBuilder<League, Long> query = getLeagueDao().queryBuilder();
        // With no ordering, the first of several default leagues is whichever SQLite returns
        // first. When no league is flagged the result is null, and SQL errors propagate.
        query.where().eq("is_default", Boolean.TRUE);
        List<League> leagues = getLeagueDao().query(query.prepare());
        return leagues.isEmpty()?null:leagues.get(0);
    }

    public List<TeamSeason> getTeamSeasons(LeagueSeason s) {
        Dao<TeamSeason, Long> teamSeasonDao = getTeamSeasonDao();
        List<TeamSeason> teams = null;
        try {
            // If the query fails the method returns null, not an empty list, so callers must check
            // for null.
            PreparedQuery<TeamSeason> q = teamSeasonDao.queryBuilder().where().eq("league_season_id", s.getId()).prepare();
            teams = teamSeasonDao.query(q);

        } catch (SQLException e) {
            //ignore
        }
        return teams;
    }

    public List<PlayerSeason> getTeamPlayers(TeamSeason teamSeason) throws SQLException {
        Dao<PlayerSeason, Long> playerSeasonDao = getPlayerSeasonDao();
        QueryBuilder<PlayerSeason, Long> query = playerSeasonDao.queryBuilder();
        // Errors propagate to the caller here, unlike in getTeamSeasons.
        PreparedQuery<PlayerSeason> pq = query.where().eq("team_season_id", teamSeason.getId()).prepare();
        return playerSeasonDao.query(pq);
    }

    public Team getTeam(long id) throws SQLException {
        // Looks up by primary key; ORMLite gives null when no team has this id.
        return getTeamDao().queryForId(id);
    }

    public List<Team> getTeamsForTeamSeasons(List<TeamSeason> teamSeasons) {
        // The team ids of all given seasons are gathered for a single IN query, so a duplicate id
        // still yields that team only once. Failure is logged and gives null.
        List<Long> teamIds = new ArrayList<Long>();
        for (TeamSeason season:teamSeasons) {
            teamIds.add(season.getTeamId());
        }

        List<Team> teams = null;
        try {
            PreparedQuery<Team> teamSeasonsQuery = getTeamDao().queryBuilder().where().in("id", teamIds).prepare();
            teams = getTeamDao().query(teamSeasonsQuery);
        } catch (SQLException e) {
            Log.e(TAG, "Error in query", e);
        }
        return teams;
    }

    public Player getPlayer(long playerId) {
        try {
            // The id is a primary key, so limit(1) only stops the scan early. A missing row and a
            // query error both give null.
            PreparedQuery<Player> query = getPlayerDao().queryBuilder().limit(1L).where().eq("id", playerId).prepare();
            List<Player> players = getPlayerDao().query(query);
            if (!players.isEmpty()) {
                return players.get(0);
            }
        } catch (SQLException e) {
            //ignore
        }
        return null;
    }

    public List<PlayerSeason> getMvpsForTeam(final TeamSeason team, final long limit) {
        QueryBuilder<PlayerSeason, Long> qb = getPlayerSeasonDao().queryBuilder();
        List<PlayerSeason> players = Collections.emptyList();
        try {
            // Sorts the team season's players by total_points, highest first, and keeps at most
            // limit rows. With limit 3 and points 40, 25, 31, 12 the result is 40, 31, 25. On
            // error the result is the immutable empty list.
            PreparedQuery<PlayerSeason> query = qb.limit(limit).orderBy("total_points", false).where().eq("team_season_id", team.getId()).prepare();
            players = getPlayerSeasonDao().query(query);
        } catch (SQLException e) {
            //skip
        }
        return players;
    }

    public TeamSeason getTeamSeason(long teamSeasonId) {
        Dao<TeamSeason, Long> dao = getTeamSeasonDao();
        try {
            // Matches on the id column, so at most one row comes back. A missing id and a query
            // error both give null.
            PreparedQuery<TeamSeason> query = dao.queryBuilder().where().eq("id", teamSeasonId).prepare();
            List<TeamSeason> teams = dao.query(query);
            if (!teams.isEmpty()) {
                return teams.get(0);
            }
        } catch (SQLException ignored) {
        }
        return null;
    }

    public Game getNextGame(final TeamSeason teamSeason) {
        try {
            // The lower bound is today's date written as yyyy-MM-dd text in the device's default
            // time zone. Its zero padding makes text order match date order when game_date is
            // stored in the same form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Team t = getTeam(teamSeason.getTeamId());
            QueryBuilder<Game, Long> qb = getGameDao().queryBuilder();
            // Picks games in which the team plays at home or away, dated today or later and with
            // time_played 0, and the two lines below keep only the earliest by game_date. A query
            // error or no such game gives null.
            qb.where().eq("home_team_id", t.getId()).or().eq("away_team_id", t.getId()).and().ge("game_date", sdf.format(new Date())).and().eq("time_played", 0);
            qb.orderBy("game_date", true);
            qb.limit(1L);
            List<Game> games = getGameDao().query(qb.prepare());
            if (!games.isEmpty()) {
                return games.get(0);
            }

        } catch (SQLException e) {
            //ignore
        }
        return null;
    }

    public List<Game> getGamesForDay(String daystamp, LeagueSeason ls) throws SQLException {
        Dao<Game, Long> gameDao = getGameDao();
        QueryBuilder<Game, Long> query = gameDao.queryBuilder();
        // daystamp is compared with game_date as an exact value, so it must use the same format as
        // the stored dates. SQL errors propagate.
        return gameDao.query(query.where().eq("game_date", daystamp).and().eq("league_season_id", ls.getId()).prepare());
    }

    public Player getNewestPlayer(Team t) {
        Dao<Player, Long> dao = getPlayerDao();
        try {
            // updated_at descending with limit 1 picks the team's most recently updated player. An
            // empty result and a logged query error both give null.
            List<Player> players = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).where().eq("team_id", t.getId()).prepare());
            if (players != null && !players.isEmpty()) {
                return players.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "query error", e);
        }
        return null;
    }

    public PlayerSeason getNewestPlayerSeason(TeamSeason teamSeason) {
        Dao<PlayerSeason, Long> dao = getPlayerSeasonDao();
        try {
            // The most recently updated player season of this team season, or null on no rows or a
            // logged error.
            List<PlayerSeason> players = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).where().eq("team_season_id", teamSeason.getId()).prepare());
            if (players != null && !players.isEmpty()) {
                return players.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "query error", e);
        }
        return null;
    }

    public TeamSeason getNewestTeamSeason(LeagueSeason season) {
        Dao<TeamSeason, Long> dao = getTeamSeasonDao();
        try {
            // The most recently updated team season within the league season, or null.
            List<TeamSeason> teams = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).where().eq("league_season_id", season.getId()).prepare());
            if (teams != null && !teams.isEmpty()) {
                return teams.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "error in query", e);
        }
        return null;
    }

    public Team getNewestTeam() {
        Dao<Team, Long> dao = getTeamDao();
        try {
            // Only teams with more than 0 fans are considered, and the one updated last is
            // returned. Teams added by the version 17 migration start with fans 0, so they are
            // skipped until that column is set.
            List<Team> teams = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).where().gt("fans", 0).prepare());
            if (teams != null && !teams.isEmpty()) {
                return teams.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "error in query", e);
        }
        return null;
    }

    public Game getNewestGame(LeagueSeason season) {
        Dao<Game, Long> dao = getGameDao();
        try {
            // The most recently updated game of the league season, or null.
            List<Game> games = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).where().eq("league_season_id", season.getId()).prepare());
            if (games != null && !games.isEmpty()) {
                return games.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "error in query", e);
        }
        return null;
    }

    public LeagueSeason getNewestSeason(League l) {
        Dao<LeagueSeason, Long> dao = getLeagueSeasonDao();
        try {
            // The most recently updated season of the league, or null.
            List<LeagueSeason> seasons = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).where().eq("league_id", l.getId()).prepare());
            if (seasons != null && !seasons.isEmpty()) {
                return seasons.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "query error", e);
        }
        return null;
    }

    public League getNewestLeague() {
        Dao<League, Long> dao = getLeagueDao();
        try {
            // Has no filter, so it picks the most recently updated league of all.
            List<League> leagues = dao.query(dao.queryBuilder().orderBy("updated_at", false).limit(1L).prepare());
            if (leagues != null && !leagues.isEmpty()) {
                return leagues.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "query error", e);
        }
        return null;
    }

    public GamePrediction getGamePrediction(long gameId, String uid) {
        Dao<GamePrediction, Long> dao = getGamePredictionDao();
        try {
            // A prediction is found by the external game id and the uid together. If several rows
            // match, the first one SQLite returns is used, and null stands for no match or a
            // logged error.
            PreparedQuery<GamePrediction> q = dao.queryBuilder().where().eq("ext_game_id", gameId).and().eq("uid", uid).prepare();
            List<GamePrediction> predictions = dao.query(q);
            if (predictions != null && !predictions.isEmpty()) {
                return predictions.get(0);
            }
        } catch (SQLException e) {
            Log.w(TAG, "query error", e);
        }
        return null;
    }

    public long savePlayerSeasons(final List<PlayerSeason> players) {
        long newest = 0L;
        try {
            final Dao<PlayerSeason, Long> playerDao = getPlayerSeasonDao();
            // callBatchTasks runs the whole loop as one ORMLite batch. Each player season is
            // inserted or updated by its id, and the largest updatedAt is carried out. With values
            // 5, 9 and 7 the result is 9. Any exception, including one from a single row, makes
            // the method return 0 instead of propagating.
            newest = playerDao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0;
                    for (PlayerSeason player:players) {
                        playerDao.createOrUpdate(player);
                        newest = Math.max(newest, player.getUpdatedAt());
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long saveTeams(final Team[] teams) throws SQLException {
        long newest = 0L;
        try {
            final Dao<Team, Long> teamDao = getTeamDao();
            // Same batch upsert as savePlayerSeasons. Although the method declares SQLException,
            // every failure is caught and returns 0, as does an empty array.
            newest = teamDao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0L;
                    for (Team team : teams) {
                        teamDao.createOrUpdate(team);
                        newest = Math.max(newest, team.getUpdatedAt());
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long saveTeamSeasons(final List<TeamSeason> teams) throws SQLException {
        long newest = 0L;
        try {
            final Dao<TeamSeason, Long> dao = getTeamSeasonDao();
            newest = dao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0L;
                    for (TeamSeason teamSeason : teams) {
                        // The DAO is fetched again from the pool on every pass; it is the same
                        // pooled instance as dao.
                        getTeamSeasonDao().createOrUpdate(teamSeason);
                        newest = Math.max(newest, teamSeason.getUpdatedAt());
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long saveLeagueSeasons(final LeagueSeason[] newSeasons) throws SQLException {
        long newest = 0L;
        try {
            final Dao<LeagueSeason, Long> dao = getLeagueSeasonDao();
            newest = dao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0L;
                    for (LeagueSeason ls : newSeasons) {
                        // The maximum is updated before the row is written, but a failing write
                        // aborts the whole call, so the returned value is still 0 then.
                        newest = Math.max(ls.getUpdatedAt(), newest);
                        dao.createOrUpdate(ls);
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long saveLeagues(final League[] newLeagues) throws SQLException {
        long newest = 0L;
        try {
            final Dao<League, Long> dao = getLeagueDao();
            newest = dao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0L;
                    // Upserts every league in one batch; with updatedAt values 3, 8 and 8 the
                    // result is 8.
                    for (League l : newLeagues) {
                        dao.createOrUpdate(l);
                        newest = Math.max(newest, l.getUpdatedAt());
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long savePlayers(final List<Player> players) {
        long newest = 0L;
        try {
            final Dao<Player, Long> playerDao = getPlayerDao();
            newest = playerDao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0L;
                    // Fetches the same pooled player DAO as playerDao.
                    Dao<Player, Long> dao = getPlayerDao();
                    for (Player player:players) {
                        dao.createOrUpdate(player);
                        newest = Math.max(newest, player.getUpdatedAt());
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long saveGames(final Game[] games) {
        long newest = 0L;
        try {
            final Dao<Game, Long> dao = getGameDao();
            // Upserts every game in one batch and returns the largest updatedAt, or 0 on empty
            // input or any failure.
            newest = dao.callBatchTasks(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    long newest = 0L;
                    for (Game game:games) {
                        dao.createOrUpdate(game);
                        newest = Math.max(newest, game.getUpdatedAt());
                    }
                    return newest;
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return newest;
    }

    public long saveGamePrediction(final GamePrediction prediction) {
        long updatedAt = 0L;
        try {
            final Dao<GamePrediction, Long> dao = getGamePredictionDao();
            // A single prediction needs no batch. createOrUpdate inserts it or updates the row
            // with the same id, and any failure is silently dropped.
            dao.createOrUpdate(prediction);
        } catch (Exception e) {
            //ignore
        }
        return updatedAt;
    }
}
