/*
 * Identifies editor objects by an id plus a chain of parent keys, with value equality over the
 * whole chain. Because it is Serializable, a key can travel in intent extras, as the app key does
 * in CampaignsService.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * Key of an editor object: its id and the key of the object it belongs to (placemark -> map ->
 * app). Two keys are equal when their ids and parent chains are equal.
 */
public class EditorKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final EditorKey parent;

	public EditorKey(String id, EditorKey parent) {
		this.id = id;
		this.parent = parent;
	}

	public static EditorKey forApp(String appId) {
		return new EditorKey(appId, null);
	}

	public static EditorKey forMap(String mapId, EditorKey appKey) {
		return new EditorKey(mapId, appKey);
	}

	public static EditorKey forMap(String mapId, String appId) {
		return forMap(mapId, forApp(appId));
	}

	public static EditorKey forPlacemark(String placemarkId, EditorKey mapKey) {
		return new EditorKey(placemarkId, mapKey);
	}

	public static EditorKey forPlacemark(String placemarkId, String mapId, String appId) {
		return forPlacemark(placemarkId, forMap(mapId, appId));
	}

	public String getId() {
		return id;
	}

	public EditorKey getParent() {
		return parent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EditorKey)) return false;
		EditorKey other = (EditorKey) o;
		if (id == null ? other.id != null : !id.equals(other.id)) return false;
		// Recurses up the parents: forMap("m", "a") equals another forMap("m", "a") but not
		// forMap("m", "b").
		return parent == null ? other.parent == null : parent.equals(other.parent);
	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		// Mixes in the parent's hash, so equal keys, whose chains are equal, always hash alike.
		return 31 * result + (parent != null ? parent.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Joins the chain from the top down: forPlacemark("p", "m", "a") prints "a/m/p", and a
		// null id prints "null".
		return parent != null ? parent + "/" + id : String.valueOf(id);
	}
}
