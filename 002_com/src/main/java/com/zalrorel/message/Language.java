package com.zalrorel.message;

import java.util.Locale;

/**
 * The program languages. The numeric id is what ftp.properties stores as "language"; the code is
 * the same number.
 */
public enum Language {
	ENGLISH(0, new Locale("en", "US"), "English"),
	GERMAN(1, new Locale("de", "DE"), "Deutsch"),
	FRENCH(2, new Locale("fr", "FR"), "Fran\u00e7ais"),
	HUNGARIAN(3, new Locale("hu", "HU"), "Magyar"),
	SLOVAK(4, new Locale("sk", "SK"), "Sloven\u010dina"),
	SPANISH(5, new Locale("es", "ES"), "Espa\u00f1ol"),
	POLISH(6, new Locale("pl", "PL"), "Polski");

	private final int id;
	private final Locale locale;
	private final String displayName;

	Language(int id, Locale locale, String displayName) {
		this.id = id;
		this.locale = locale;
		this.displayName = displayName;
	}

	public int getId() {
		return id;
	}

	public int getCode() {
		return id;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static Language fromId(int id) {
		for (Language l : values()) {
			if (l.id == id)
				return l;
		}
		return null;
	}

	public static Language fromCode(int code) {
		return fromId(code);
	}

	/**
	 * Looks up an ISO language code such as "de"; null if no language has it.
	 */
	public static Language fromCode(String iso) {
		for (Language l : values()) {
			if (l.locale.getLanguage().equals(iso))
				return l;
		}
		return null;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
