package com.pelmerio.commons.json.binding;

/**
 * Das Interface stellt ein POJO bereit das bestimmte Standard Eigenschaften
 * bereith stellt, diese Eigenschaften sind genau dann von Bedeutung wenn das
 * POJO in einem Datastore hinterlegt werden soll.
 * 
 */
public interface PojoBase {

	/**
	 * Gibt die eindeutige ID des POJO Objektes zurück
	 * 
	 * @return String mit der Eindeutigen ID (UUID)
	 */
	String getUnid();

	/**
	 * Setzt die eindeutige ID des POJO Objektes
	 * 
	 * @param unid
	 *            Die eindeutige ID
	 */
	void setUnid(String unid);

	/**
	 * Initialisiert die Eindeutig ID des POJO Objektes mit einer UUID
	 */
	void initUnid();

}
