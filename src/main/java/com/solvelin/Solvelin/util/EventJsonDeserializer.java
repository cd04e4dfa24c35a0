/*
 * Turns one JSON object into an Event for Gson by copying fields one by one into a fresh Event
 * through its setters. Input that is not an object is rejected with a JsonParseException. id, type
 * and timestamp are read without a presence check, and every other field is read only when
 * present. The deserializer keeps no state between calls, so one instance can be registered and
 * reused.
 */
package com.solvelin.Solvelin.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.solvelin.Solvelin.model.Event;

import java.lang.reflect.Type;

public class EventJsonDeserializer implements JsonDeserializer<Event> {
	
	@SuppressWarnings("unused")
	private static final String TAG = EventJsonDeserializer.class.getName();

	@Override
	public Event deserialize(JsonElement jsonElement, Type type,
			JsonDeserializationContext jsonDeserializationContext)
			throws JsonParseException {
		
		if (!jsonElement.isJsonObject()) {
			throw new JsonParseException("Event is not a JsonObject");
		}
		
		JsonObject object = jsonElement.getAsJsonObject();
		
		Event event = new Event();
		
		// id, type and timestamp are read without a has check, so the JSON must carry them for
		// parsing to succeed.
		event.setId(object.get("id").getAsInt());
		event.setType(object.get("type").getAsInt());
		
		if (object.has("description")) {
			event.setDescription(object.get("description").getAsString());
		}
		
		if (object.has("time")) {
			event.setTime(object.get("time").getAsString());
		}
		
		event.setTimestamp(object.get("timestamp").getAsLong());
		
		// A team_id given as JSON null is skipped, leaving the team id unset.
		if (object.has("team_id") && !object.get("team_id").isJsonNull()) {
			event.setTeamId(object.get("team_id").getAsLong());
		}
		
		// Player ids arrive as text. An empty string is skipped; otherwise Integer.parseInt
		// converts it, so "17" becomes 17 and non-digit text throws NumberFormatException.
		if (object.has("primary_player_id")) {
			String playerIdText = object.get("primary_player_id").getAsString();

			if (!StringUtil.isEmpty(playerIdText)) {
				int playerId = Integer.parseInt(playerIdText);
				event.setPlayerId(playerId);
			}
		}

		// The secondary player maps to the first assistant and the tertiary player to the second
		// assistant.
		if (object.has("secondary_player_id")) {
			String playerIdText = object.get("secondary_player_id").getAsString();

			if (!StringUtil.isEmpty(playerIdText)) {
				int playerId = Integer.parseInt(playerIdText);
				event.setFirstAssistantPlayerId(playerId);
			}
		}
		
		if (object.has("tertiary_player_id")) {
			String playerIdText = object.get("tertiary_player_id").getAsString();
			
			if (!StringUtil.isEmpty(playerIdText)) {
				int playerId = Integer.parseInt(playerIdText);
				event.setSecondAssistantPlayerId(playerId);
			}
		}
		
		if (object.has("scores_home")) {
			event.setScoresHome(object.get("scores_home").getAsLong());
		}
		
		if (object.has("scores_away")) {
			event.setScoresAway(object.get("scores_away").getAsLong());
		}
		
		if (object.has("updated_at")) {
			event.setUpdatedAt(object.get("updated_at").getAsLong());
		}
		
		if (object.has("period")) {
			event.setPeriod(object.get("period").getAsInt());
		}
		
		if (object.has("minutes")) {
			event.setMinutes(object.get("minutes").getAsInt());
		}
		
		return event;
	}

}
