/*
 * Serializable holder of a module name, a default value and VenScore entries keyed by score name.
 * The map is created lazily on the first addScore.
 */
package com.zaldator.erp.trdg.share.meta.venscore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ModuleScore implements Serializable {
	private static final long serialVersionUID = 4580397913927248262L;
	String name;
	String defValue;
	/**
	 * Typed as HashMap but filled with a LinkedHashMap, so scores keep insertion order; it stays
	 * null until addScore runs, so getScoresMap can return null.
	 */
	HashMap<String, VenScore> scoresMap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public HashMap<String, VenScore> getScoresMap() {
		return scoresMap;
	}

	/**
	 * The null guard lets a module with no scores answer false instead of throwing.
	 */
	public boolean containsKey(String score) {
		if (scoresMap == null)
			return false;

		return scoresMap.containsKey(score);
	}

	/**
	 * A score whose name is already present replaces the earlier one but keeps that earlier
	 * position in the order.
	 */
	public void addScore(VenScore score) {
		if (scoresMap == null)
			scoresMap = new LinkedHashMap<>();

		scoresMap.put(score.getName(), score);
	}
}
