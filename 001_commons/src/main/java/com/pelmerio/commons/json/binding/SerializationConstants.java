package com.pelmerio.commons.json.binding;

/**
 * Klasse enthällt die Konstanten für die Serialisierungsprozess
 */
public class SerializationConstants {

	/**
	 * Key used for the pojo type in JSON output and in maps built by procesPojo2Map. Changing it
	 * changes both.
	 */
	public static final String POJOTYPE = "pojoObjectType";

}
