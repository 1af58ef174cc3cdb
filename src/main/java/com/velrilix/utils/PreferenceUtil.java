/*
 * Persists app settings and per-user notification state in Android SharedPreferences, committing
 * each write synchronously. The two map flags each live in a preferences file named after their
 * own key, while everything else shares the NAME_PREFS file. Notification keys join a prefix, the
 * id from getUserIdLogged and, for per-item flags, a cargo or proposal id. Entries therefore stay
 * apart per user only after setUserLoggedId has stored an id; before that the user part is empty.
 * Counters are changed by reading through their getter, adjusting the value and writing it back.
 */
package com.velrilix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	/**
	 * Preferences file shared by every method except the two map flags.
	 */
	private static final String NAME_PREFS = "mycargaapp";
	/**
	 * Used both as the preferences file name and as the key inside it; EDITE_MAP below works the
	 * same way.
	 */
	private static final String SHOW_MAP_HELP = "showMapHelp";
	private static final String EDITE_MAP = "editedMap";

	private static final String KEY_USER_ID = "userloggedid";
	private static final String KEY_USER_TYPE = "typeUser";
	private static final String KEY_ID_NOTIFICATION = "idNotification";
	/**
	 * Singular prefixes such as this one start per-item boolean flag keys, while the plural ones
	 * start per-user counter keys.
	 */
	private static final String KEY_CARGO_SHIPPER_NOTIFICATION = "cargoShipperNotification";
	private static final String KEY_CARGOS_SHIPPER_NOTIFICATION = "cargosShipperNotification";
	private static final String KEY_PROPOSAL_SHIPPER_NOTIFICATION = "proposalShipperNotification";
	private static final String KEY_PROPOSALS_SHIPPER_NOTIFICATION = "proposalsShipperNotification";
	private static final String KEY_CARGO_CLIENT_NOTIFICATION = "cargoClientNotification";
	private static final String KEY_PROPOSAL_CLIENT_NOTIFICATION = "proposalClientNotification";
	private static final String KEY_CARGOS_CLIENT_NOTIFICATION = "cargosClientNotification";
	private static final String KEY_COOKIE_STORE = "cookieStore";

	/**
	 * commit writes to storage before returning; its boolean result is ignored here and in every
	 * other setter.
	 */
	public static void setEditedMap(boolean edit, Context context) {
		SharedPreferences sp = context.getSharedPreferences(EDITE_MAP,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean(EDITE_MAP, edit).commit();
	}

	/**
	 * Returns true until a false has been stored.
	 */
	public static boolean isEditedMap(Context context) {
		return context.getSharedPreferences(EDITE_MAP, Context.MODE_PRIVATE)
				.getBoolean(EDITE_MAP, true);
	}

	public static void setShowMapHelp(boolean show, Context context) {
		SharedPreferences sp = context.getSharedPreferences(SHOW_MAP_HELP,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean(SHOW_MAP_HELP, show).commit();
	}

	/**
	 * Defaults to true, so the value reads true until setShowMapHelp stores false.
	 */
	public static boolean getShowMapHelpt(Context context) {
		return context.getSharedPreferences(SHOW_MAP_HELP, Context.MODE_PRIVATE)
				.getBoolean(SHOW_MAP_HELP, true);
	}

	/**
	 * The stored id becomes part of every notification key built afterwards, so changing it
	 * switches which counters and flags are read.
	 */
	public static void setUserLoggedId(String id, Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS,
				Context.MODE_PRIVATE);
		sp.edit().putString(KEY_USER_ID, id).commit();
	}

	/**
	 * Returns an empty string when no id has been stored.
	 */
	public static String getUserIdLogged(Context context) {
		return context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE)
				.getString(KEY_USER_ID, "");
	}

	public static void setTypeUser(String type, Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS,
				Context.MODE_PRIVATE);
		sp.edit().putString(KEY_USER_TYPE, type).commit();
	}

	/**
	 * Returns "client" when no type has been stored.
	 */
	public static String getTypeUser(Context context) {
		return context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE).getString(
				KEY_USER_TYPE, "client");
	}

	public static void setIdNotification(String idNotification,
			Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS,
				Context.MODE_PRIVATE);
		sp.edit().putString(KEY_ID_NOTIFICATION, idNotification).commit();
	}

	public static String getIdNotification(Context context) {
		return context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE)
				.getString(KEY_ID_NOTIFICATION, "");
	}

	/**
	 * Stores the given JSON text unchanged; getCookieStore returns an empty string if nothing was
	 * saved.
	 */
	public static void setCookieStore(String cookieStoreJson, Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS,
				Context.MODE_PRIVATE);
		sp.edit().putString(KEY_COOKIE_STORE, cookieStoreJson).commit();
	}

	public static String getCookieStore(Context context) {
		return context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE)
				.getString(KEY_COOKIE_STORE, "");
	}

	/**
	 * The key is prefix, user id and cargo joined with no separator, so user "7" and cargo "42"
	 * give "cargoShipperNotification742". A null cargo is joined as the text "null".
	 */
	public static void setCargoShipperNotification(Context context,
			String cargo, boolean active) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_CARGO_SHIPPER_NOTIFICATION + getUserIdLogged(context) + cargo, active).commit();
	}

	/**
	 * Reads the same key that setCargoShipperNotification writes, returning false when it was
	 * never set.
	 */
	public static boolean isCargoShipperNotification(Context context,
			String cargo) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_CARGO_SHIPPER_NOTIFICATION +  getUserIdLogged(context) + cargo, false);
	}

	/**
	 * Reads the current count through the getter (0 if unset), adds one and writes it back under
	 * the same user-scoped key, so 0 becomes 1.
	 */
	public static void addCargosShipperNotification(Context context) {
		int currentCargoNotification = getCargosShipperNotification(context);
		currentCargoNotification += 1;
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_CARGOS_SHIPPER_NOTIFICATION + getUserIdLogged(context), currentCargoNotification).commit();
	}
	
	/**
	 * Never goes below zero: 3 becomes 2, while 0 is written back as 0.
	 */
	public static void lessCargosShipperNotification(Context context) {
		int currentCargoNotification = getCargosShipperNotification(context);
		currentCargoNotification = currentCargoNotification > 0 ? currentCargoNotification - 1 : currentCargoNotification;
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_CARGOS_SHIPPER_NOTIFICATION + getUserIdLogged(context), currentCargoNotification).commit();
	}

	/**
	 * Counter read and written by addCargosShipperNotification, lessCargosShipperNotification and
	 * clearCargosShipperNotification, defaulting to 0.
	 */
	public static int getCargosShipperNotification(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getInt(KEY_CARGOS_SHIPPER_NOTIFICATION + getUserIdLogged(context), 0);
	}

	/**
	 * Stores 0 under the key rather than removing the entry, so later reads return 0 either way.
	 */
	public static void clearCargosShipperNotification(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_CARGOS_SHIPPER_NOTIFICATION + getUserIdLogged(context), 0).commit();
	}

	/**
	 * Same read, increment and write-back pattern as the cargo counter, on the proposals key for
	 * the logged-in user.
	 */
	public static void addProposalsShipperNotification(Context context) {
		int currentProposalNotification = getProposalsShipperNotification(context);
		currentProposalNotification += 1;
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_PROPOSALS_SHIPPER_NOTIFICATION + getUserIdLogged(context), currentProposalNotification).commit();
	}
	
	/**
	 * Floors at zero like lessCargosShipperNotification.
	 */
	public static void lessProposalsShipperNotification(Context context) {
		int currentProposalNotification = getProposalsShipperNotification(context);
		currentProposalNotification = currentProposalNotification > 0 ? currentProposalNotification - 1 : currentProposalNotification;
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_PROPOSALS_SHIPPER_NOTIFICATION + getUserIdLogged(context), currentProposalNotification).commit();
	}

	public static int getProposalsShipperNotification(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getInt(KEY_PROPOSALS_SHIPPER_NOTIFICATION + getUserIdLogged(context), 0);
	}

	public static void clearProposalsShipperNotification(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_PROPOSALS_SHIPPER_NOTIFICATION + getUserIdLogged(context), 0).commit();
	}

	/**
	 * Builds its key like setCargoShipperNotification, with the proposal id in place of the cargo
	 * id.
	 */
	public static void setProposalShipperNotification(Context context, String proposal, boolean active) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_PROPOSAL_SHIPPER_NOTIFICATION + getUserIdLogged(context) + proposal, active).commit();
	}

	/**
	 * Returns false when the flag was never set.
	 */
	public static boolean isProposalShipperNotification(Context context, String proposal) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_PROPOSAL_SHIPPER_NOTIFICATION + getUserIdLogged(context) + proposal, false);
	}

	/**
	 * Client cargo counter, kept apart from the shipper counter because its key prefix differs,
	 * even for the same user id.
	 */
	public static void addCargosClientNotification(Context context) {
		int currentCargoNotification = getCargosClientNotification(context);
		currentCargoNotification += 1;
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_CARGOS_CLIENT_NOTIFICATION + getUserIdLogged(context), currentCargoNotification).commit();
	}
	
	/**
	 * Floors at zero: 1 becomes 0 and 0 stays 0.
	 */
	public static void lessCargosClientNotification(Context context) {
		int currentCargoNotification = getCargosClientNotification(context);
		currentCargoNotification = currentCargoNotification > 0 ? currentCargoNotification - 1 : currentCargoNotification;
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_CARGOS_CLIENT_NOTIFICATION + getUserIdLogged(context), currentCargoNotification).commit();
	}

	public static int getCargosClientNotification(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getInt(KEY_CARGOS_CLIENT_NOTIFICATION + getUserIdLogged(context), 0);
	}

	/**
	 * Resets to 0 by writing the value, not by removing the key.
	 */
	public static void clearCargosClientNotification(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		sp.edit().putInt(KEY_CARGOS_CLIENT_NOTIFICATION + getUserIdLogged(context), 0).commit();
	}

	/**
	 * With user "7" and cargo "42", the key is "cargoClientNotification742".
	 */
	public static void setCargoClientNotification(Context context, String cargo, boolean active) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_CARGO_CLIENT_NOTIFICATION + getUserIdLogged(context) + cargo, active).commit();
	}

	public static boolean isCargoClientNotification(Context context, String cargo) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_CARGO_CLIENT_NOTIFICATION + getUserIdLogged(context) + cargo, false);
	}

	public static void setProposalClientNotification(Context context, String proposal, boolean active) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_PROPOSAL_CLIENT_NOTIFICATION + getUserIdLogged(context) + proposal, active).commit();
	}

	/**
	 * Returns false for a proposal whose flag was never set for the current user.
	 */
	public static boolean isProposalClientNotification(Context context, String proposal) {
		SharedPreferences sp = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_PROPOSAL_CLIENT_NOTIFICATION + getUserIdLogged(context) + proposal, false);
	}
}
